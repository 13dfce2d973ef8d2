/*
 * Backend contract that Storage delegates to. Only remove declares a checked exception, and
 * Storage wraps failures from every method.
 */
package com.aa.foundation.lib;

import com.aa.foundation.lib.store.CommonDBHelper;

public interface Store {

	public Account load(String accountId, CommonDBHelper.CredentialType credType);
	public Account[] loadAll(CommonDBHelper.CredentialType credType);
	public void save(Account account);
	public void remove(String accountId, CommonDBHelper.CredentialType credType) throws Exception;
	
}
