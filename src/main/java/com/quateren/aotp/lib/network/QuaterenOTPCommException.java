/*
 * Carries communication failures to the application callback as a numeric code, a message and an
 * optional raw detail string. Its factories borrow the code and text of a library OTPException.
 */
package com.quateren.aotp.lib.network;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;

public class QuaterenOTPCommException extends Exception
{
	private int code = 0;
	private String rawMessage = ""; // additional detail, e.g. the error code sent by the server
	/**
	 * Kept in its own field and returned by getCause instead of the superclass cause.
	 */
	private Throwable cause;

	public QuaterenOTPCommException(int aErrorCode, String aErrorMessage, String rawMessage, Throwable aCause)
	{
		super(aErrorMessage);
		this.code = aErrorCode;
		this.cause = aCause;
		this.rawMessage = (rawMessage == null) ? "" : rawMessage;
	}

	public QuaterenOTPCommException(int aErrorCode, String aErrorMessage, Throwable aCause)
	{
		super(aErrorMessage);
		this.code = aErrorCode;
		// rawMessage keeps its empty default here.
		this.cause = aCause;
	}
	
	/** 
	 * Creates an instance of QuaterenOTPCommException
	 * @param aErrorCode the id of error
	 * @return Instance of QuaterenOTPCommException
	 */
	public static QuaterenOTPCommException create(int aErrorCode)
	{
		OTPException err = Err.getException(aErrorCode);
		return new QuaterenOTPCommException(err.getCode(), err.getMessage(), null);
	}
	
	/**
	 * Always uses code 1; the given text becomes the message and the raw message stays empty.
	 */
	public static QuaterenOTPCommException create(Exception exp, String rawMessage)
	{
		return new QuaterenOTPCommException(1, rawMessage, exp);
	}
	
	@Override
	public Throwable getCause()
	{
		return cause;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public String getRawMessage()
	{
		return (rawMessage == null) ? "" : rawMessage ;
	}
}
