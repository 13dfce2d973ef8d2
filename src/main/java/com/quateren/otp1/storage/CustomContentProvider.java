package com.quateren.otp1.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.aa.foundation.lib.Account;
import com.quateren.aotp.lib.AccountFormatOtp;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

/**
 * This class will handle the request of our content provider
 */

public class CustomContentProvider extends ContentProvider {

    // URL and authority for accessing the CustomContentProvider
    public static final String URL = "content://com.quateren.otp1.storage.CustomContentProvider/arcotcp";
    static final Uri contentUri = Uri.parse(URL);
    static final UriMatcher uriMatcher;
    private String logTag = CustomContentProvider.class.getName();


    // constants to call ContentProvider.call() api
    public static final String KEY_GET_MIGRATION_STATUS = "MigrationSuccessful";
    public static final String KEY_SET_MIGRATION_STATUS = "SetMigrationSuccessful";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.quateren.otp1.storage.CustomContentProvider", "arcotcp", 1);
    }

    public CustomContentProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }


    /**
     * Override return the queried account info in SQLite Cursor Format
     *
     * @param uri           parse the request
     * @param projection    not used
     * @param selection     not used
     * @param selectionArgs Not used
     * @param sortOrder     contains unique key for verifying the pushapp authentication
     * @return returns a cursor object with list of records
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        MatrixCursor cursor = null;
        if (uriMatcher.match(uri) == 1
                && Util.isLatestPushAppExists(getContext().getPackageManager()) && Util.isValidRequestParam(sortOrder)) {
            String[] columns = new String[]{"id", "data"};
            cursor = new MatrixCursor(columns);
            QuaterenOTP app = (QuaterenOTP) getContext().getApplicationContext();
            OTPNew lib = (OTPNew) app.getLibrary();

            try {
                Account[] arr = lib.getAllAccounts();
                for (Account obj : arr) {
                    String id = obj.getId();
                    String formattedAcc = AccountFormatOtp.format(obj);
                    cursor.addRow(new String[]{id, formattedAcc});
                }
                Log.d(logTag, "accounts length:" + arr.length);

            } catch (Exception e) {

                Log.d(logTag, "Exception:" + e.getMessage());
                e.printStackTrace();
            }
        }

        return cursor;
    }


    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }


    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Overriding call method to provide for a fast-lookup key-value lookup.
     *
     * @param method used to differentiate setting and getting the migration status
     * @param arg    migration status to set
     * @param extras not used
     * @return bundle holding the migration status, or null
     */
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle bundle;
        if (method.equals(KEY_SET_MIGRATION_STATUS)) {
            // only this app itself, or the sister app that the query path lets in, may set the status
            if (arg != null && (Binder.getCallingUid() == Process.myUid()
                    || Util.isLatestPushAppExists(getContext().getPackageManager()) && Util.isValidRequestParam(getCallingPackage()))) {
                boolean migrationSuccessful = Boolean.parseBoolean(arg);

                // Store it in Shared Prefs
                SharedPreferences prefs = getContext().getSharedPreferences("migration", Context.MODE_PRIVATE);
                prefs.edit().putBoolean(KEY_GET_MIGRATION_STATUS, migrationSuccessful).commit();
                Log.d(logTag, "set Migration successful :: " + arg);
                // return acknowledgement bundle
                bundle = new Bundle();
                bundle.putBoolean(method, migrationSuccessful);
                return bundle;
            }
        } else if (method.equals(KEY_GET_MIGRATION_STATUS)) {
            // Get migration status from Shared Prefs
            SharedPreferences prefs = getContext().getSharedPreferences("migration", Context.MODE_PRIVATE);
            boolean isSuccessful = prefs.getBoolean(KEY_GET_MIGRATION_STATUS, false);

            Log.d(logTag, "get migration successful :: " + isSuccessful);
            // Pass status as bundle
            bundle = new Bundle();
            bundle.putBoolean(method, isSuccessful);

            return bundle;
        }
        return null;
    }



}
