/*
 * Carries an error code, message and cause for account operations, passing them to the base
 * exception.
 */
package com.aa.foundation.lib;

public class AccountException extends com.aa.foundation.lib.base.Exception
{

	private static final long serialVersionUID = 1L;

	public AccountException(int errcode, String errmsg, Throwable t)
	{
		super(errcode, errmsg, t);
	}
	
	@Override
	public int getCode() {
		return super.getCode();
	}
}
