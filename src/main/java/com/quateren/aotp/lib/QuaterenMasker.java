package com.quateren.aotp.lib;

import com.aa.foundation.lib.base.crypto.Hex;
import com.aa.foundation.lib.base.crypto.Masker;

import java.io.UnsupportedEncodingException;

/**
 * Keeps a PIN masked while it is held in memory: camouflage gives the hex of the masked UTF-8
 * bytes, decamouflage gives the PIN back.
 */
public class QuaterenMasker {

	public static String camouflage(final String pin, final String key) {
		return Hex.encode(Masker.mask(utf8(pin), utf8(key)));
	}

	public static String decamouflage(final String masked, final String key) {
		try {
			return new String(Masker.mask(Hex.decode(masked), utf8(key)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] utf8(final String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
