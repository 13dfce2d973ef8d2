/*
 * Tests the content provider through the app's ContentResolver, with the caller's package name
 * passed as query's last (sortOrder) argument. A query returns null until a package with that name
 * is installed, and also for any other name; for the installed one it returns one row holding the
 * provisioned account's id and its serialized data. The call methods read and set a migration
 * flag, and a set from a different calling uid returns null and leaves the flag unchanged.
 */
package com.quateren.otp1.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.aa.foundation.lib.Account;
import com.quateren.aotp.lib.AccountFormatOtp;
import com.quateren.otp1.AppTestSupport;
import com.quateren.server.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The provider that hands the OTP accounts and the migration flag to the sister app.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomContentProviderTest {

	/**
	 * The only package name the provider answers; each query below passes it, or another name, as
	 * the sortOrder argument.
	 */
	private static final String SISTER = "com.ca.sec.aa.authenticator";
	private final Uri uri = Uri.parse(CustomContentProvider.URL);
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void queryExportsTheAccountsToTheSisterAppOnly() throws Exception {
		ProvisioningServer server = new ProvisioningServer(0, "alice:1234:totp:4").start();
		Account alice;
		// The server is needed only to provision the account, so it is stopped in finally even if
		// provisioning fails.
		try {
			alice = AppTestSupport.provision(server, "alice", "1234", "4321");
		} finally {
			server.stop();
		}
		// No package of that name is installed yet, so the name alone is not enough.
		assertNull(resolver.query(uri, null, null, null, SISTER));

		PackageInfo sister = new PackageInfo();
		sister.packageName = SISTER;
		sister.versionCode = 16;
		sister.applicationInfo = new ApplicationInfo();
		sister.applicationInfo.packageName = SISTER;
		// Registers the package with the shadow package manager so the provider finds it
		// installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sister);
		assertNull(resolver.query(uri, null, null, null, "com.example.other"));

		Cursor c = resolver.query(uri, null, null, null, SISTER);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(alice.getId(), c.getString(c.getColumnIndex("id")));
		// The data column is the account in the text form that AccountFormatOtp.parse reads, so
		// equal ids and strings show a full round trip.
		Account back = AccountFormatOtp.parse(c.getString(c.getColumnIndex("data")));
		assertEquals(alice.getId(), back.getId());
		assertEquals(alice.getString(), back.getString());
		c.close();
	}

	@Test
	public void callSetsAndReadsTheMigrationFlag() {
		// A fresh app starts with the flag false, and each reply bundle uses the method name as
		// its key.
		assertEquals(false, resolver.call(uri, "MigrationSuccessful", null, null).getBoolean("MigrationSuccessful"));
		assertTrue(resolver.call(uri, "SetMigrationSuccessful", "true", null).getBoolean("SetMigrationSuccessful"));
		assertTrue(resolver.call(uri, "MigrationSuccessful", null, null).getBoolean("MigrationSuccessful"));
		// another app may not set it
		ShadowBinder.setCallingUid(Process.myUid() + 1);
		// The null reply is followed by a read that still gives true, proving the set was refused
		// rather than ignored silently.
		assertNull(resolver.call(uri, "SetMigrationSuccessful", "false", null));
		assertTrue(resolver.call(uri, "MigrationSuccessful", null, null).getBoolean("MigrationSuccessful"));
	}
}
