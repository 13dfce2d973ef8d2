/*
 * Sits between callers and a replaceable Store backend, which is a ProxyStore until setStore is
 * called. Before a load or delete, ids are lowercased. Any exception from the backend is rethrown
 * as an AccountException carrying a read, write or delete code. After a load or save, each
 * account's storeId is set to its current id, so a later save can tell that the id changed and
 * remove the old record first. AuthAccount results merge OTP and Authenticator records that share
 * an id into one object.
 */
package com.aa.foundation.lib;

import com.aa.foundation.lib.store.CommonDBHelper;
import com.aa.foundation.lib.store.ProxyStore;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is an abstracted layer on top of a storage API for storing
 * accounts. Store is implemented by classes that write and retrieve
 * accounts.
 */
public class Storage {
    /**
     * One backend serves every operation, and swapping it affects only calls made afterwards.
     */
    private Store store = new ProxyStore();

    public void setStore(Store newStore) {
        this.store = newStore;

    }

    /**
     * If the store returns null, null is returned because assignStoreId skips null. Any exception,
     * checked or unchecked, becomes E_STORE_READ with the original as its cause.
     */
    public Account load(String creName, CommonDBHelper.CredentialType credType) throws AccountException {
        try {
            Account account = store.load(normalizeId(creName), credType);

            assignStoreId(account);

            return account;
        } catch (Exception e) {
            throw Err.create(Err.E_STORE_READ, e);
        }
    }

    /**
     * With neither record present, null is returned. With only a push record, that record is
     * wrapped. Otherwise the OTP record is the base and the push credential is added to it, for
     * example OTP plus push for "Bob" gives one AuthAccount holding both credentials.
     */
    public AuthAccount load(String creName) throws AccountException {
        try {
            Account otpAccount = store.load(normalizeId(creName), CommonDBHelper.CredentialType.OTP);
            Account pushAccount = store.load(normalizeId(creName), CommonDBHelper.CredentialType.Authenticator);

            AuthAccount aAccount = null;

            if (otpAccount == null && pushAccount == null) {
                return aAccount;
            } else if (otpAccount == null) {
                aAccount = new AuthAccount(pushAccount);
            } else {
                aAccount = new AuthAccount(otpAccount);
                if (pushAccount != null) {
                    // The push record is wrapped only so its push credential can be extracted.
                    aAccount.addCredential(new AuthAccount(pushAccount).getPushAuthCredential());
                }
            }

            assignAuthStoreId(aAccount);
            return aAccount;
        } catch (Exception e) {
            throw Err.create(Err.E_STORE_READ, e);
        }
    }

    /**
     * OTP accounts come first, in store order. Each push account then merges into the first OTP
     * entry with an equal id, which receives its device fields and push credential. Otherwise the
     * push account is appended. Read failures propagate as the AccountException from
     * loadAll(type).
     */
    public AuthAccount[] loadAll() throws AccountException {

        Account[] otps = loadAll(CommonDBHelper.CredentialType.OTP);
        Account[] auths = loadAll(CommonDBHelper.CredentialType.Authenticator);

        ArrayList aaccounts = new ArrayList();

        Account account = null;
        AuthAccount aAuth = null;

        for (int i = 0; i < otps.length; i++) {

            account = otps[i];
            aAuth = new AuthAccount(account);

            aaccounts.add(aAuth);
        }

        // merge push accounts into the OTP account with the same id
        for (int i = 0; i < auths.length; i++) {

            account = auths[i];
            aAuth = new AuthAccount(account);

            AuthAccount match = findMatch(aaccounts, aAuth);

            if (match == null) {
                aaccounts.add(aAuth);
            } else {
                match.setDeviceId(aAuth.getDeviceId());
                match.setDeviceName(aAuth.getDeviceName());
                match.setDeviceOS(aAuth.getDeviceOS());
                match.setDeviceType(aAuth.getDeviceType());
                match.setDeviceToken(aAuth.getDeviceToken());
                match.addCredential(aAuth.getPushAuthCredential());
            }

        }

        return (AuthAccount[]) aaccounts.toArray(new AuthAccount[aaccounts.size()]);
    }

    /**
     * This is a linear scan comparing ids with case-sensitive equals. Each listed entry must have
     * a non-null id, or getId().equals throws.
     */
    private AuthAccount findMatch(ArrayList accounts, AuthAccount aAccount) {

        Iterator iterator = accounts.iterator();

        AuthAccount next = null;

        while (iterator.hasNext()) {
            next = (AuthAccount) iterator.next();
            if (next.getId().equals(aAccount.getId()))
                return next;
        }

        return null;

    }

    /**
     * The store must return an array rather than null, because assignStoreIds walks it outside the
     * try.
     */
    public Account[] loadAll(CommonDBHelper.CredentialType credType) throws AccountException {
        Account[] accounts;
        try {
            accounts = store.loadAll(credType);
        } catch (Exception e) {
            throw Err.create(Err.E_STORE_READ, e);
        }
        assignStoreIds(accounts);
        return accounts;
    }

    /**
     * An account whose id changed since it was loaded, for example from "bob" to "rob", first has
     * "bob" deleted under its current credential type. A delete failure throws E_STORE_DELETE, and
     * then nothing is written.
     */
    public void save(Account account) throws AccountException {
        if (account.storeId != null && !account.storeId.equals(account.getId()))
            this.delete(account.storeId, account.getCredentialType());

        assignStoreId(account);

        try {
            store.save(account);
        } catch (Exception e) {
            throw Err.create(Err.E_STORE_WRITE, e);
        }
    }

    public void delete(String creName, CommonDBHelper.CredentialType credType) throws AccountException {
        try {
            store.remove(normalizeId(creName), credType);
        } catch (Exception e) {
            throw Err.create(Err.E_STORE_DELETE, e);
        }
    }

    /**
     * Lowercasing uses the default locale, and null passes through unchanged.
     */
    private static String normalizeId(String creName) {
        return creName == null ? null : creName.toLowerCase();
    }

    private static void assignStoreId(Account account) {
        if (account != null) account.storeId = account.getId();
    }

    private static void assignAuthStoreId(AuthAccount account) {
        if (account != null) account.setStoreId(account.getId());
    }

    /**
     * Null elements are skipped by assignStoreId.
     */
    private static void assignStoreIds(Account[] accounts) {
        for (int i = 0; i < accounts.length; i++) assignStoreId(accounts[i]);
    }

}
