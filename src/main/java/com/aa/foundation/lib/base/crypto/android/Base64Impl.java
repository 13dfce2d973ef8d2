package com.aa.foundation.lib.base.crypto.android;

import android.util.Base64;

/**
 * Base64 decoding on the platform's android.util.Base64.
 */
public class Base64Impl {

	public byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
