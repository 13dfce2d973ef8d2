/*
 * Unchecked exception carrying an integer code and an optional cause, the cause kept in its own
 * field and returned by getCause.
 */
package com.aa.foundation.lib.base;

public class Exception extends java.lang.RuntimeException {
	private int code = 0;
	private Throwable cause = null;
	public Exception  (int code, String message, Throwable cause) {
		super(message);
		this.code = code;
		this.cause = cause;
	}
	
	public int getCode () {
		return code;
	}
	public Throwable getCause () {
		return cause;
	}
}
