package com.aa.foundation.lib.base.log;

/**
 * Abstraction for Log into any platform specific logging framework.
 * @see Log
 */
public interface LogProvider {
    /**
     * Write object to the log.
     * @param o Object to write to the log.
     */
    public void log(Object o);
    /**
     * Write throwable to the log.
     * @param t Throwable to write to the log.
     */
    public void log(Throwable t);
}
