/*
 * Stores accounts as text rows in the shared accounts table, one row per id and credential type,
 * turning each account to and from text with the OTP or push format chosen by its type. The
 * constructor opens storage through LegacyDbHelper, whose getWritableDatabase first opens the
 * older database so its create or upgrade hook can copy old rows into the shared table, then
 * returns the shared database. Each public operation runs its body through execute, which calls
 * perform directly on the calling thread. save relies on load to choose between insert and update.
 */
package com.aa.foundation.lib.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.Store;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.store.CommonDBHelper.CredentialType;
import com.quateren.aotp.lib.AccountFormatOtp;
import com.ca.sec.aa.mobileAuth.lib.AccountFormatPush;

import unnamed.StoreOperation;

/**
 * Account store on the "Accounts" database. Opening it first migrates rows from the old "QuaterenOTP"
 * database.
 */
public class DbStore implements Store {
	/**
	 * Only id and data are read; the type is already fixed by each query's where clause.
	 */
	private static final String COLS[] = { "id", "data" };
	/**
	 * These two strings fill the type column in queries and in rows copied during migration.
	 */
	private String authenticatorType = CommonDBHelper.CredentialType.Authenticator.dbValue;
	private String otpType = CommonDBHelper.CredentialType.OTP.dbValue;

	private LegacyDbHelper dbHelper;
	private SQLiteDatabase db;
	
	public DbStore(Context context) {
		dbHelper = new LegacyDbHelper(context);
		// Because LegacyDbHelper overrides this method, db is the shared accounts database, not
		// the older one.
		db = dbHelper.getWritableDatabase();
		Log.log("TRACE : " + db.getPath() + "::" + db.getVersion());
	}

	@Override
	public void remove(final String id, final CredentialType type) throws Exception
	{
		// Deletes only the row matching both id and type, so an account with the same id under the
		// other type stays.
		int count = ((Integer)execute (new StoreOperation() {
			@Override
			public Object perform() {
			Log.log("TRACE : " + "remove:" + id);
			int count = db.delete (CommonDBHelper.NEW_TBL, "id=? AND type=?", new String[] { id, type.dbValue });
			Log.log("TRACE : " + "remove: removed rows:" + count);
			return Integer.valueOf (count);
		}}));
		// Zero deleted rows means no such account existed, reported as a checked Exception.
		if (count == 0)
			throw new Exception ("Unable to find the specified account");
	}
	
	@Override
	public Account load (final String id, final CredentialType type) 
	{
		return (Account)execute (new StoreOperation() {
			@Override
			public Object perform() {
				Account acc = null;
				Cursor c = null;
				
				try {
					// A type other than Authenticator or OTP runs no query and the method returns
					// null.
					if (CredentialType.Authenticator == type) {
						c = db.query (CommonDBHelper.NEW_TBL, COLS, "id=? AND type=?", new String[] { id, authenticatorType }, null, null, null);
						Log.log("TRACE : " + "load: count:" + c.getCount());
						// The unique id and type pair allows at most one matching row, so only the
						// first is parsed.
						if (c.moveToFirst()) {
							String data = c.getString (c.getColumnIndexOrThrow (COLS[1]));
							acc = AccountFormatPush.parse (data);
						}
					} else if (CredentialType.OTP == type) {
						c = db.query (CommonDBHelper.NEW_TBL, COLS, "id=? AND type=?", new String[] { id, otpType }, null, null, null);
						Log.log("TRACE : " + "load: count:" + c.getCount());
						if (c.moveToFirst()) {
							acc = AccountFormatOtp.parse (c.getString (c.getColumnIndexOrThrow (COLS[1])));
						}
					}
					
					log ("Exiting load()");
				} finally {
					// Closing in finally releases the cursor even when parsing throws.
					if (c != null)
						c.close();
				}
				
				return acc;
			}
		});
	}
	
	@Override
	public Account[] loadAll(final CredentialType type) 
	{
		return (Account[])execute (new StoreOperation() {
			@Override
			public Object perform() {
				Cursor c = null;
				Account[] accounts = null;

				try {
					// The array is sized from the row count before reading, e.g. 3 OTP rows give a
					// length-3 array filled in cursor order.
					c = db.query (CommonDBHelper.NEW_TBL, COLS, "type=?", new String[] { type.dbValue }, null, null, null);
					int count = c.getCount();
	
					accounts = new Account[count];
					Log.log ("acc count:" + accounts.length);
					count = 0;
					
					while (c.getCount() > count) {
						c.moveToNext();
						String data = c.getString (c.getColumnIndexOrThrow (CommonDBHelper.NEW_COLS[1]));
						// Each row is parsed with the format of the requested type; for any other
						// type the slot stays null.
						if (CredentialType.OTP == type) 
							accounts[ count ] = AccountFormatOtp.parse (data);
						else if (CredentialType.Authenticator == type)
							accounts[ count ] = AccountFormatPush.parse (data);
						Log.log("TRACE : " + "loadAll:" + count);
						count++;
					}
				} finally {
					if (c != null)
						c.close();
				}
				
				return accounts;
			} // perform()
		});
	}

	@Override
	public void save (final Account account) {
		log ("Entering save()");

		execute (new StoreOperation() {
			@Override
			public Object perform() {
				String id = account.getId();
				String data = null;
				// data stays null for an account of any type other than these two.
				if (CredentialType.Authenticator == account.getCredentialType()) {
					data = AccountFormatPush.format (account);
				} else if (CredentialType.OTP == account.getCredentialType()) {
					data = AccountFormatOtp.format (account);
				}
				ContentValues cv = new ContentValues(CommonDBHelper.NEW_COLS.length);
				cv.put (CommonDBHelper.NEW_COLS[0], id);
				cv.put (CommonDBHelper.NEW_COLS[1], data);				
				cv.put (CommonDBHelper.NEW_COLS[2], account.getCredentialType().dbValue);
				// An existing row with the same id and type is updated in place, otherwise a new
				// row is inserted, so repeated saves keep one row per pair.
				if (load (id, account.getCredentialType()) == null) {
					Log.log ("save acc ...");
					db.insert (CommonDBHelper.NEW_TBL, null, cv);
					Log.log("TRACE : " + "Saving Account:" + account.getCredentialType().dbValue + ":: Inserted");
				} else {
					Log.log ("update acc ...");
					db.update (CommonDBHelper.NEW_TBL, cv, "id=? AND type=?", new String[] { id, account.getCredentialType().dbValue });
				}
				
				return null;
			} // perform()
		}); // execute
	}

	/**
	 * Closes the open handle first, then the helpers and their databases.
	 */
	public void close () {
		db.close();
		dbHelper.close();
	}
	
	/**
	 * Runs the operation synchronously and returns its result unchanged; callers cast it to the
	 * type they expect.
	 */
	private Object execute (StoreOperation operation) {
		return operation.perform();
	}
	
	public static void log(String msg) {
		Log.log("Lib:DBStore - " + msg);
	}

	/**
	 * LegacyDbHelper:
	 * 
	 * As backward compatibility for older OTP app
	 */
	@Deprecated
	class LegacyDbHelper extends SQLiteOpenHelper {
		/**
		 * Opens the old "QuaterenOTP" database only to run its create and upgrade hooks; all reads
		 * and writes go to the CommonDBHelper database.
		 */
		Context context;
		/**
		 * Created on first need by onCreate, onUpgrade or either database getter, whichever runs
		 * first.
		 */
		private SQLiteOpenHelper newHelper = null;

		public LegacyDbHelper(Context context) {
			// Opening this database at version 6 runs onCreate on a fresh device or onUpgrade when
			// an older version exists.
			super(context, "QuaterenOTP", null, 6);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A freshly created older database is empty, so nothing needs copying.
			db.execSQL("CREATE TABLE accounts (id TEXT UNIQUE, data TEXT)");
			newHelper = new CommonDBHelper(context);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Versions below 5 are dropped without copying; from version 5 the rows are moved to
			// the shared table.
			if (oldVersion < 5) {
				db.execSQL("DROP TABLE IF EXISTS accounts");
				onCreate(db);
			} else {
				// Move data from existing OLD accounts table to new accounts table
				if (newHelper == null) newHelper = new CommonDBHelper(context);
				SQLiteDatabase ndb = newHelper.getWritableDatabase();
				Log.log ("TRACE : onUpgrade: newDB path:" + ndb.getPath());

				Cursor c = db.query("accounts", COLS, null, null, null, null, null);
				Log.log("TRACE : " + "onUpgrade: accounts count:" + c.getCount());
				if (c.moveToFirst()) {
					do {
						// Each old row keeps its id and data; its type is decided by whether the
						// OTP format can parse the data.
						String id = c.getString (c.getColumnIndex(COLS[0]));
						String data = c.getString(c.getColumnIndex(COLS[1]));
						ContentValues cv = new ContentValues(CommonDBHelper.NEW_COLS.length);
						cv.put (CommonDBHelper.NEW_COLS[0], id);
						cv.put (CommonDBHelper.NEW_COLS[1], data);
						Account acc = null;
						try { 
							acc = AccountFormatOtp.parse(data); 
						} catch (Exception e) {
							// Its not used here. It could be a authenticator account
						}
						// A null or throwing OTP parse marks the row as Authenticator.
						if (acc == null) {
							// it is authenticator account
							cv.put (CommonDBHelper.NEW_COLS[2], authenticatorType);
						} else {
							cv.put (CommonDBHelper.NEW_COLS[2], otpType);
						} 
						// insert returns -1 rather than throwing when the id and type pair already
						// exists, so the loop carries on.
						ndb.insert (CommonDBHelper.NEW_TBL, null, cv);
						Log.log("TRACE : " + "onUpgrade: Inserted Account");
					} while (c.moveToNext());
					// Once all the accounts are moved to new db table, delete 
					// all accounts in existing db table.
					db.delete(CommonDBHelper.NEW_TBL, null, null);
				}
				// The cursor is closed whether or not any rows were found.
				c.close();
			}
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {
			if (newHelper == null) newHelper = new CommonDBHelper(context);
			// Opening the older database first runs its create or upgrade hook, which copies its
			// rows before the shared database is returned.
			super.getWritableDatabase();
			return newHelper.getWritableDatabase();
		}
		
		@Override 
		public SQLiteDatabase getReadableDatabase() {
			if (newHelper == null) newHelper = new CommonDBHelper(context);
			// The older database is opened writable here too, so migration runs before any read.
			super.getWritableDatabase();
			return newHelper.getReadableDatabase();
		}
		
		@Override
		public synchronized void close() {
			// Closes the shared helper, then the older one.
			newHelper.close();
			super.close();
		}
	}
} // END class
