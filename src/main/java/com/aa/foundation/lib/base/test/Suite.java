/*
 * Named, ordered group of Test objects; getTests hands back the same Vector that addTest fills, so
 * changes made through it affect later runs.
 */
package com.aa.foundation.lib.base.test;

import java.util.Vector;

public class Suite {

    private Vector tests;
    private String name;

    public Suite(String name) {
        this.name = name;
        this.tests = new Vector();
    }

    public String getName() {
        return name;
    }

    public Vector getTests() {
        return tests;
    }

    public void addTest(Test test) {
        tests.addElement(test);
    }
}
