package com.aa.foundation.lib.base.crypto;

/**
 * Supplies the primitives behind the Crypto facade on a platform.
 */
public interface CryptoProvider {

	/**
	 * @param type 1 for SHA-1
	 */
	public Digester digester(int type);

	public Crypto.BlockCipher desEde();

	public Crypto.Mac hmacSha1();

	public Crypto.DualKeyMac x919Digester();
}
