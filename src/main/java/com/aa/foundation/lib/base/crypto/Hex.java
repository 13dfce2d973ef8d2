/*
 * Converts byte arrays to and from two-character hex text, high nibble first.
 */
package com.aa.foundation.lib.base.crypto;

/**
 * Hexadecimal encoding of byte arrays. Encodes in upper case, decodes either case.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encode(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift removes sign extension, so byte -1 (0xFF) gives 'F' then
			// 'F'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}

	public static byte[] decode(String data) {
		// The length halves with rounding down, so an odd final character is never read; "0a"
		// gives {10}.
		byte[] out = new byte[data.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(data.charAt(2 * i), 16);
			int lo = Character.digit(data.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + data);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
