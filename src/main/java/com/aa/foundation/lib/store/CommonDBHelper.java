/*
 * Defines the shared accounts table, where the pair of id and type is unique, so one id may appear
 * once per credential type; CredentialType.dbValue is the text stored in the type column.
 */
package com.aa.foundation.lib.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CommonDBHelper extends SQLiteOpenHelper { 

	public static final String NEW_TBL = "accounts"; 
	public static final String NEW_COLS[] = { "id", "data", "type" };
	
	public enum CredentialType { 
		OTP ("OTP"),
		AuthID ("AuthID"),
		Authenticator ("Authenticator");
		
		public final String dbValue;
		
		private CredentialType(String value) {
			dbValue = value;
		}
	};

	public CommonDBHelper(Context context) {
		super (context, "Accounts", null, 6);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL ("CREATE TABLE accounts (id TEXT, data TEXT, type TEXT, UNIQUE(id, type) )");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored row and recreates the table empty.
		db.execSQL ("DROP TABLE IF EXISTS accounts");
		onCreate (db);
	}
}
