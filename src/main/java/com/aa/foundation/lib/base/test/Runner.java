/*
 * Runs every added Suite in order, executes each Test and logs its name, result and any run info
 * through Log, then logs total, passed and failed counts. A test passes when run returns normally
 * and fails when it throws any Exception, including the TestException raised by Test's assertions.
 * A failure is logged and the loop goes on with the next test.
 */
package com.aa.foundation.lib.base.test;

import com.aa.foundation.lib.base.log.Log;

import java.util.Vector;

public class Runner {
    /**
     * Suites in the order addSuite received them; run reads them by index.
     */
    private Vector suites;

    public Runner() {
        suites = new Vector();
    }

    public void run() {

        int totalTests = 0;
        int totalPassed = 0;
        int totalFailed = 0;

        for (int i = 0; i < suites.size(); i++) {

            Suite testSuite = (Suite)suites.elementAt(i);
            // Labels combine the zero-based position and the name, e.g. a first suite named "io"
            // logs as "Suite0 (io)"; a null name leaves the parentheses empty.
            String suiteName = "Suite" + i + " (" + (testSuite.getName() == null ? "" : testSuite.getName()) + ")";
            logMessage("");
            logMessage(suiteName);
            logMessage("-----------------------");

            Vector tests = testSuite.getTests();
            for (int j = 0; j < tests.size(); j++) {

                totalTests++;
                Test test = (Test)tests.elementAt(j);
                String testName = "Test" + j + " (" + (test.getName() == null ? "" : test.getName()) + ")";

                try {
                    logMessage("\n" + ">>>" + testName);
                    test.run();
                    // Info is logged only when it is not blank, so the empty string Test starts
                    // with stays silent.
                    if (test.getAdditionalInfo() != null && test.getAdditionalInfo().trim().length() > 0) {
                        logMessage("Run info: " + test.getAdditionalInfo());
                    }
                    totalPassed++;
                    logMessage("Result: " + "Passed");
                }

                catch (Exception e) {
                    // Only Exception is caught, so an Error thrown by a test ends run before the
                    // summary is logged.
                    logMessage("Result: " + "************** FAILED **************");
                    logMessage("Detailed msg: " + e);
                    e.printStackTrace();
                    totalFailed++;
                }
            }
        }

        logMessage("");
        logMessage("\n" + "********** TEST SUMMARY **********");
        logMessage("Total: " + totalTests);
        logMessage("Passed: " + totalPassed);
        logMessage("Failed: " + totalFailed);
    }

    public void addSuite(Suite suite) {
        suites.addElement(suite);
    }

    private void logMessage(String message) {
        Log.log(message);
    }
}
