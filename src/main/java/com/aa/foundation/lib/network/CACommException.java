package com.aa.foundation.lib.network;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;

/**
 * Error of a server exchange: a code from the Err table, a message, and the raw detail (e.g. the
 * error code sent by the server).
 */
public class CACommException extends AccountException
{
	private static final long serialVersionUID = 1L;

	private String rawMessage = "";

	public CACommException(int aErrorCode, String aErrorMessage, String rawMessage, Throwable aCause)
	{
		super(aErrorCode, aErrorMessage, aCause);
		this.rawMessage = (rawMessage == null) ? "" : rawMessage;
	}

	/**
	 * This form leaves rawMessage as "".
	 */
	public CACommException(int aErrorCode, String aErrorMessage, Throwable aCause)
	{
		super(aErrorCode, aErrorMessage, aCause);
	}

	/**
	 * Code and message come from the Err table.
	 */
	public static CACommException create(int aErrorCode)
	{
		AccountException err = Err.create(aErrorCode);
		return new CACommException(err.getCode(), err.getMessage(), null);
	}

	public String getRawMessage()
	{
		return rawMessage;
	}
}
