package com.aa.foundation.lib.base.crypto;

/**
 * A message digest: feed the data with update, then take the hash with digest.
 */
public interface Digester {

	public void update(byte[] data);

	public byte[] digest();
}
