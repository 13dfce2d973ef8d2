/*
 * Checks two cipher primitives against fixed known answers, hex-encoding each output so it
 * compares as a string.
 */
package com.aa.foundation.lib.base.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Known answers of the primitives under the card algorithms (FIPS DES example; ISO/IEC 9797-1
 * MAC algorithm 3 examples).
 */
public class CryptoTest {

	/**
	 * Eight ASCII characters make exactly one 8-byte block, the input the single-block test needs.
	 */
	private static byte[] ascii(String s) throws Exception {
		return s.getBytes("US-ASCII");
	}

	@Test
	public void desEdeWithOneKeyThriceIsDes() throws Exception {
		// The 24-byte key is one 8-byte key repeated three times, so encrypt-decrypt-encrypt
		// reduces to single DES.
		byte[] k = Hex.decode("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF");
		assertEquals("3FA40E8A984D4815", Hex.encode(Crypto.desEde().encrypt(k, ascii("Now is t"))));
	}

	@Test
	public void x919MacMatchesIso9797Examples() throws Exception {
		byte[] k1 = Hex.decode("0123456789ABCDEF");
		byte[] k2 = Hex.decode("FEDCBA9876543210");
		assertEquals("A1C72E74EA3FA9B6",
			Hex.encode(Crypto.x919Digester().digest(k1, k2, ascii("Now is the time for all "))));
		assertEquals("2E2B1428CC78254F",
			Hex.encode(Crypto.x919Digester().digest(k1, k2, ascii("Now is the time for it\0\0"))));
	}
}
