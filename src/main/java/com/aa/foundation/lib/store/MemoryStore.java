/*
 * Keeps accounts in a Hashtable keyed by id alone, so the type argument is ignored and saving
 * replaces any earlier account with the same id whatever its type.
 */
package com.aa.foundation.lib.store;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.Store;
import com.aa.foundation.lib.store.CommonDBHelper.CredentialType;

import java.util.Enumeration;
import java.util.Hashtable;

public class MemoryStore implements Store {
	private Hashtable<String,Account> accounts = new Hashtable<String,Account>();
	
	@Override
	public Account[] loadAll(CredentialType type)
	{
		// Returns every stored account of all types, in the Hashtable's enumeration order.
		Account[] accs = new Account[ accounts.size() ];
		
		Enumeration<Account> en = accounts.elements();
		int count = 0;
		
		while (en.hasMoreElements()) {
			accs[ count ] = en.nextElement();
			count++;
		}
		
		return accs;
	}
	
	
	@Override
	public Account load(String id, CredentialType type)
	{
		return accounts.get(id);
	}
	
	@Override
	public void save (Account account)
	{
		String id = account.getId();
		accounts.put(id, account);
	}


	@Override
	public void remove(String id, CredentialType type) {
		accounts.remove(id);
	}
	
}
