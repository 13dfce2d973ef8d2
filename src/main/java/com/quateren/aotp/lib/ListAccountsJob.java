/*
 * Returns the stored accounts that admit the given host, as decided by each account's allowHost,
 * which checks its cross-domain list or falls back to its namespace.
 */
package com.quateren.aotp.lib;

import java.util.Vector;

final class ListAccountsJob extends Job {

    private API api;
    private String host;

    ListAccountsJob(API api, String host) {
        this.api = api;
        this.host = host;
    }

    @Override
    public final Object run() throws Exception {
        if (!API.validStr(host))
            throw Err.error(31);

        Account[] list1 = api.storage.list();
        Vector accList1 = new Vector();
        boolean addAccount;
        for (int i = 0; i < list1.length; i++) {

            addAccount = (host == null) ||  list1[i].allowHost(host);

            if (addAccount) {
                accList1.addElement(list1[i]);
            }
        }

        // Vector.toArray yields an Object[], so the elements are copied one by one into a typed
        // Account array.
        Object[] os = accList1.toArray();
        Account[] ret = new Account[os.length];

        for (int i = 0; i < ret.length; i++)
            ret[i] = (Account) os[i];

        return ret;
    }
}
