package com.quateren.aotp.lib.store;

public class ProxyDeviceLock implements DeviceLock {

    public static String ERR_MSG="ProxyDeviceLock: Unsupported method";

    /**
     * Returns a protected form of the masking key.
     */
    @Override
    public String getKey() {
        throw unsupportedError();
    }

    private static RuntimeException unsupportedError() {
        return new RuntimeException(ERR_MSG);
    }
}
