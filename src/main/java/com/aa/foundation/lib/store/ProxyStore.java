/*
 * Implements Store with methods that each throw a RuntimeException carrying ERR_MSG, so any load,
 * save or remove through it fails at once.
 */
package com.aa.foundation.lib.store;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.Store;
import com.aa.foundation.lib.store.CommonDBHelper.CredentialType;

/*
 * A proxy implementation of account store; every method throws
 */
public class ProxyStore implements Store {
	public static String ERR_MSG = "ProxyStore: Unsupported method";
	
	@Override
	public void remove(String id, CredentialType type) {
		throw unsupported();
		
	}

	@Override
	public Account load(String id, CredentialType type) {
		throw unsupported();
		
	}

	@Override
	public Account[] loadAll(CredentialType type) {
		throw unsupported();

	}

	@Override
	public void save(Account account) {
		throw unsupported();
		
	}
	
	/**
	 * Builds a new exception on each call; callers throw it, keeping each method a single throw
	 * statement.
	 */
	private static RuntimeException unsupported() {
		return new RuntimeException(ERR_MSG);
	}
}
