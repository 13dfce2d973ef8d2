/*
 * Looks up one account by id in the accounts table and returns it parsed by OtpUtils.parseAccount
 * from the second entry of DbStore.columns, or null when no row matches; the cursor is closed even
 * when parsing throws.
 */
package com.quateren.aotp.lib.store;

import android.database.Cursor;

import com.quateren.aotp.lib.OtpUtils;

final class AccountQuery implements DBCall {
    private DbStore store;
    private String accountId;

    AccountQuery(DbStore store, String accountId) {
        this.store = store;
        this.accountId = accountId;
    }

    @Override
    public final Object run() {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = accountId;
            cursor = store.database.query("accounts", DbStore.columns, "id=?", selectionArgs,
                    null,
                    null,
                    null);

            final boolean moveToFirst = cursor.moveToFirst();

            return moveToFirst ? OtpUtils.parseAccount(cursor.getString(cursor
                    .getColumnIndexOrThrow(DbStore.columns[1]))) : null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
