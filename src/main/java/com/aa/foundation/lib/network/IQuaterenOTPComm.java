package com.aa.foundation.lib.network;

import java.util.Hashtable;

/**
 * Server requests of an OTP client: provisioning and soft sync. Results reach the callback.
 */
public interface IQuaterenOTPComm {

	public void provisionRequest(Hashtable params) throws CACommException;

	public void syncRequest(Hashtable params) throws CACommException;

	public void setCallback(IQuaterenAppCallback callback);
}
