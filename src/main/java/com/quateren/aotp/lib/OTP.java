package com.quateren.aotp.lib;

import android.content.Context;

import com.aa.foundation.lib.APIOtp;
import com.aa.foundation.lib.base.crypto.Crypto;
import com.aa.foundation.lib.base.crypto.android.CryptoProviderImpl;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.log.LogProviderImpl;
import com.aa.foundation.lib.network.CACommException;
import com.aa.foundation.lib.network.IQuaterenAppCallback;
import com.aa.foundation.lib.network.OTPCommunicationProvider;
import com.quateren.aotp.lib.store.SystemDeviceLock;

import java.util.Hashtable;

/**
 * The OTP library on Android: APIOtp with the platform's log and crypto providers, keys locked to
 * this device, and server requests through OTPCommunicationProvider. The caller sets the store.
 */
public class OTP extends APIOtp {

	private OTPCommunicationProvider comm;

	public OTP(final Context context) {
		super();
		Log.setProvider(new LogProviderImpl("OTP"));
		Crypto.setProvider(new CryptoProviderImpl());
		setDeviceLock(new SystemDeviceLock(context));
		comm = new OTPCommunicationProvider(this);
	}

	public void provisionRequest(final Hashtable params) throws CACommException {
		comm.provisionRequest(params);
	}

	public void syncRequest(final Hashtable params) throws CACommException {
		comm.syncRequest(params);
	}

	public void setCallback(final IQuaterenAppCallback callback) {
		comm.setCallback(callback);
	}
}
