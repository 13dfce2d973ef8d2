package com.aa.foundation.lib.network;

import java.util.Hashtable;

/**
 * Receives the results of server requests. status is "success" or "fail"; params carries
 * REQUESTTYPE, CALLBACK_STATE and the request's values, or ERR_CODE, ERR_MSG and INTERNAL_ERROR.
 */
public interface IQuaterenAppCallback {

	public void callback(String status, Hashtable params);
}
