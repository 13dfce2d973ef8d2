/*
 * Unchecked failure thrown by Test's assertions; Runner catches it and counts a failed test.
 */
package com.aa.foundation.lib.base.test;

public class TestException extends RuntimeException {

    public TestException(String message) {
        super(message);
    }

    public TestException(String message, Throwable cause) {
        super(message, cause);
    }

}
