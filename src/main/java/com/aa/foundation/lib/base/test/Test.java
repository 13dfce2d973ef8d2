/*
 * Base class for one test: subclasses implement run and call the assert methods, each of which
 * throws a TestException with an Expected/Obtained message when its check fails. Runner treats
 * that throw as a failure and reads the name and additional info for its log.
 */
package com.aa.foundation.lib.base.test;

public abstract class Test {

    private String name;
    private String additionalInfo;

    public Test(String name) {
        this.name = name;
        // Starts empty rather than null, so Runner's blank check skips it until a test sets
        // something.
        additionalInfo = "";
    }

    public String getName() {
        return name;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public abstract void run();

    public void assertNotEq(String expected, String obtained) {
        // Fails only when expected is non-null and equal to obtained, comparing with equals rather
        // than identity.
        if (expected != null && expected.equals(obtained)) {
            RuntimeException exception = createException("Not expected: " + expected + ", Obtained: " + obtained);
            throw exception;
        }
    }

    public void assertEq(String expected, String obtained) {
        // A null on one side but not the other is a mismatch; two nulls pass, and otherwise equals
        // decides.
        if ((expected == null && obtained != null) ||
        (expected != null && obtained == null)) {
            throw createMismatchException(expected, obtained);
        }

        if (expected != null && !expected.equals(obtained)) {
            throw createMismatchException(expected, obtained);
        }
    }

    public void assertEq(int expected, int obtained) {
        if (expected != obtained) {
            // Boxing lets the shared message builder print both numbers, e.g. assertEq(3, 4)
            // reports "Expected: 3, Obtained: 4".
            throw createMismatchException(new Integer(expected), new Integer(obtained));
        }
    }

    public void assertEq(long expected, long obtained) {
        if (expected != obtained) {
            throw createMismatchException(new Long(expected), new Long(obtained));
        }
    }

    public void assertNull(Object obj) {
        if (obj != null) {
            throw createException("Expected Null object");
        }
    }

    public void assertNotNull(Object obj) {
        if (obj == null) {
            throw createException("Expected Not-Null object");
        }
    }

    public void assertTrue(boolean value) {
        if (!value) {
            throw createException("Expected True");
        }
    }

    public void assertFalse(boolean value) {
        if (value) {
            throw createException("Expected False");
        }
    }

    /**
     * Always throws, so code after a fail call in run is never reached.
     */
    public void fail(String message, Throwable cause) {
        TestException exception = new TestException(message, cause);
        throw exception;
    }

    private static TestException createMismatchException(Object expected, Object obtained) {
        return createException("Expected: " + expected + ", Obtained: " + obtained);
    }

    private static TestException createException(String message) {
        TestException exception = new TestException(message);
        return exception;
    }
}
