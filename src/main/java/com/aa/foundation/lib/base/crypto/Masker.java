package com.aa.foundation.lib.base.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Masks data with a key stream made from the key: block i of the stream is SHA-1(key || i as 4 big-endian bytes).
 * The data is XORed with the stream, so masking twice with the same key gives the data back.
 */
public class Masker {

	public static byte[] mask(byte[] data, byte[] key) {
		MessageDigest prf;
		try {
			prf = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] out = new byte[data.length];
		byte[] block = new byte[0];
		for (int j = 0, i = 0; j < data.length; j++) {
			int pos = j % 20;
			if (pos == 0) {
				prf.reset();
				prf.update(key);
				prf.update(new byte[] { (byte) (i >>> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i });
				block = prf.digest();
				i++;
			}
			out[j] = (byte) (data[j] ^ block[pos]);
		}
		return out;
	}
}
