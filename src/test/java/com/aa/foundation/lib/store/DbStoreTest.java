/*
 * Checks that DbStore saves, reloads and removes accounts by id and credential type. It also
 * checks that a database left in the legacy single-table layout is split into OTP and
 * Authenticator accounts when DbStore opens it.
 */
package com.aa.foundation.lib.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AuthAccount;
import com.aa.foundation.lib.store.CommonDBHelper.CredentialType;
import com.ca.sec.aa.mobileAuth.lib.AccountFormatPush;
import com.quateren.aotp.lib.AccountFormatOtp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Accounts kept in SQLite in the OTP row format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbStoreTest {

	/**
	 * Builds a TOTP account with every field the save-and-load test compares, including a DLTA
	 * attribute and the reset flag.
	 */
	private static Account otpAccount() {
		Account acc = new Account("::TYPE=totp::USER=alice::ORG_=bank::UDK_=00FF::DIGS=6::TVAR=0::TSTP=30::");
		acc.ns = "otp.bank.com";
		acc.name = "Bank & Co";
		acc.provUrl = "https://otp.bank.com/otp/cprov";
		acc.logoUrl = "https://otp.bank.com/logo";
		acc.expiryTime = 1900000000000L;
		acc.uses = 3;
		acc.setAttribute("DLTA", "-1500");
		acc.setResetSupported(true);
		return acc;
	}

	@Test
	public void savesLoadsAndDeletesAnOtpAccount() throws Exception {
		DbStore store = new DbStore(RuntimeEnvironment.getApplication());
		Account acc = otpAccount();
		// Saving the same account twice must update it, not add it: loadAll then counts one OTP
		// account, and uses reads back as 4.
		store.save(acc);
		acc.uses = 4;
		store.save(acc);

		assertEquals(1, store.loadAll(CredentialType.OTP).length);
		// Loads by the id made of user, org and namespace joined with "::". A load under the
		// Authenticator type must find nothing.
		Account back = store.load("alice::bank::otp.bank.com", CredentialType.OTP);
		assertEquals("totp", back.algo);
		assertEquals("00FF", back.getAttribute("UDK_"));
		assertEquals("-1500", back.getAttribute("DLTA"));
		assertEquals("Bank & Co", back.name);
		assertEquals(acc.provUrl, back.provUrl);
		assertEquals(acc.logoUrl, back.logoUrl);
		assertEquals(1900000000000L, back.expiryTime);
		assertEquals(4, back.uses);
		assertEquals(true, back.isResetSupported());
		assertNull(store.load("alice::bank::otp.bank.com", CredentialType.Authenticator));

		store.remove("alice::bank::otp.bank.com", CredentialType.OTP);
		assertNull(store.load("alice::bank::otp.bank.com", CredentialType.OTP));
		// Removing an id that is already gone must throw; any exception passes.
		try {
			store.remove("alice::bank::otp.bank.com", CredentialType.OTP);
			fail("removed a missing account");
		} catch (Exception expected) {
		}
	}

	@Test
	public void legacyRowsAreSortedIntoOtpAndAuthenticator() {
		Account push = new Account(CredentialType.Authenticator);
		push.accountId = "bob";
		push.org = "defaultorg";
		push.ns = "push.bank.com";
		push.authUrl = "https://push.bank.com/auth";
		// Creates a database under the legacy name at version 5, with one accounts table of id and
		// data text, for DbStore to convert.
		SQLiteOpenHelper legacy = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "QuaterenOTP", null, 5) {
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (id TEXT UNIQUE, data TEXT)");
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		SQLiteDatabase db = legacy.getWritableDatabase();
		// One ContentValues serves both rows; the second puts of id and data replace the first
		// row's values.
		ContentValues row = new ContentValues();
		row.put("id", otpAccount().getId());
		row.put("data", AccountFormatOtp.format(otpAccount()));
		db.insert("accounts", null, row);
		row.put("id", push.getId());
		row.put("data", AccountFormatPush.format(push));
		db.insert("accounts", null, row);
		// The helper is closed before DbStore opens the same file, so DbStore holds the only open
		// connection.
		legacy.close();

		DbStore store = new DbStore(RuntimeEnvironment.getApplication());
		// The OTP row must come back as OTP, and the push row only as Authenticator, with its auth
		// URL intact.
		assertNotNull(store.load(otpAccount().getId(), CredentialType.OTP));
		assertEquals("https://push.bank.com/auth", store.load(push.getId(), CredentialType.Authenticator).authUrl);
		assertNull(store.load(push.getId(), CredentialType.OTP));
	}

	@Test
	public void pushAccountConvertsBackAsAuthenticator() {
		Account push = new Account(CredentialType.Authenticator);
		push.accountId = "bob";
		// Wrapping a push account in AuthAccount must keep the Authenticator type on the first
		// account it gives back.
		assertEquals(CredentialType.Authenticator, new AuthAccount(push).getAccounts()[0].getCredentialType());
	}
}
