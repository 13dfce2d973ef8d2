package com.aa.foundation.lib.base.crypto;

import com.aa.foundation.lib.base.crypto.android.CryptoProviderImpl;

/**
 * Facade over the platform's crypto primitives. The provider is set once at start (setProvider);
 * until then the JCA based CryptoProviderImpl is used.
 */
public class Crypto {

	/** Single-block cipher without padding, e.g. 3DES in ECB mode. */
	public interface BlockCipher {
		public byte[] encrypt(byte[] key, byte[] data);
	}

	/** Keyed hash, e.g. HMAC-SHA1. */
	public interface Mac {
		public byte[] process(byte[] key, byte[] data);
	}

	/** MAC with a left and a right key, e.g. ANSI X9.19 (ISO/IEC 9797-1 MAC algorithm 3). */
	public interface DualKeyMac {
		public byte[] digest(byte[] key1, byte[] key2, byte[] data);
	}

	private static CryptoProvider provider = new CryptoProviderImpl();

	public static void setProvider(CryptoProvider p) {
		provider = p;
	}

	public static Digester digester(int type) {
		return provider.digester(type);
	}

	public static BlockCipher desEde() {
		return provider.desEde();
	}

	public static Mac hmacSha1() {
		return provider.hmacSha1();
	}

	public static DualKeyMac x919Digester() {
		return provider.x919Digester();
	}
}
