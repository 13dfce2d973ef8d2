/*
 * Implements each CryptoProvider primitive as an anonymous class over JCA objects, with the
 * private ecb helper doing every raw DES and DESede block operation for both the triple-DES cipher
 * and the X9.19 MAC.
 */
package com.aa.foundation.lib.base.crypto.android;

import com.aa.foundation.lib.base.crypto.Crypto;
import com.aa.foundation.lib.base.crypto.CryptoProvider;
import com.aa.foundation.lib.base.crypto.Digester;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto provider on the platform's JCA (javax.crypto, java.security). Failures of the platform
 * become IllegalStateException, since callers expect no checked exception.
 */
public class CryptoProviderImpl implements CryptoProvider {

	/**
	 * Only type 1 is accepted; each call gets its own SHA-1 MessageDigest, so digesters share no
	 * state, and digest() resets it for reuse.
	 */
	public Digester digester(int type) {
		if (type != 1)
			throw new IllegalArgumentException("Unknown digest type " + type);
		final MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return new Digester() {
			public void update(byte[] data) {
				md.update(data);
			}

			public byte[] digest() {
				return md.digest();
			}
		};
	}

	public Crypto.BlockCipher desEde() {
		return new Crypto.BlockCipher() {
			public byte[] encrypt(byte[] key, byte[] data) {
				return ecb("DESede", Cipher.ENCRYPT_MODE, key, data);
			}
		};
	}

	public Crypto.Mac hmacSha1() {
		return new Crypto.Mac() {
			public byte[] process(byte[] key, byte[] data) {
				try {
					// A new Mac is made and keyed on every call, so no state carries over between
					// calls.
					javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
					mac.init(new SecretKeySpec(key, "HmacSHA1"));
					return mac.doFinal(data);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * DES-CBC with key1 and a zero IV over the (already padded) data, then the last block is
	 * DES-decrypted with key2 and DES-encrypted with key1.
	 */
	public Crypto.DualKeyMac x919Digester() {
		return new Crypto.DualKeyMac() {
			public byte[] digest(byte[] key1, byte[] key2, byte[] data) {
				// The all-zero start block acts as the CBC IV; a short last chunk leaves its tail
				// bytes XORed with nothing, which equals zero padding, and empty data MACs the
				// zero block.
				byte[] block = new byte[8];
				for (int off = 0; off < data.length; off += 8) {
					for (int i = 0; i < 8 && off + i < data.length; i++)
						block[i] ^= data[off + i];
					block = ecb("DES", Cipher.ENCRYPT_MODE, key1, block);
				}
				block = ecb("DES", Cipher.DECRYPT_MODE, key2, block);
				return ecb("DES", Cipher.ENCRYPT_MODE, key1, block);
			}
		};
	}

	/**
	 * With no padding, data must be a whole number of 8-byte blocks; a new Cipher is created on
	 * each call.
	 */
	private static byte[] ecb(String algorithm, int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
