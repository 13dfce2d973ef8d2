/*
 * Keeps accounts in a pluggable Store, a DefaultStore until setStore replaces it, and turns any
 * store failure into an OTPException: code 12 for loads, 11 for saves and 13 for removals. Loaded
 * and saved accounts get storeId set to their current id, which lets saveAccount notice a changed
 * id.
 */
package com.quateren.aotp.lib;

import com.quateren.aotp.lib.store.DefaultStore;
import com.quateren.aotp.lib.store.Store;

public final class AccountManager {

	private Store store = new DefaultStore();

	public final Account[] getAccounts() throws OTPException {
		Account[] ret;
		try {
			ret = store.loadAll();
		} catch (Exception e) {
			throw Err.create(12, e);
		}

		for (int i = 0; i < ret.length; i++)
			syncStoreId(ret[i]);

		return ret;
	}

	private static void syncStoreId(Account a) {
		if (a != null)
			a.storeId = a.getId();
	}

	/**
	 * Lookups and removals use the lower-cased id, and a null id is passed to the store unchanged.
	 */
	private static String normalizeId(String accountId) {
		return (accountId == null) ? null : accountId.toLowerCase();
	}

	public final Account getAccount(String accountId) throws OTPException {
		accountId = normalizeId(accountId);
		Account ret;
		try {
			ret = store.load(accountId);
		} catch (Exception e) {
			throw Err.create(12, e);

		}

		syncStoreId(ret);
		return ret;
	}

	public final void saveAccount(Account a) throws OTPException {
		// When the id has changed since the account was loaded or last saved, the entry under the
		// old storeId is deleted before saving under the new id.
		if ((a.storeId != null) && !a.storeId.equals(a.getId()))
			deleteAccount(a.storeId);

		syncStoreId(a);

		try {
			store.save(a);
		} catch (Exception e) {
			throw Err.create(11, e);
		}
	}

	public final void setStore(Store store) {
		this.store = store;
	}

	public final void deleteAccount(String accountId) throws OTPException {
		accountId = normalizeId(accountId);

		try {
			store.remove(accountId);
		} catch (Exception e) {
			throw Err.create(13, e);
		}
	}

}
