/*
 * Checks where the app goes after launch against a local ProvisioningServer holding alice. route()
 * starts SplashScreen from the launcher intent, advances the looper 1.5 s, and follows the intent
 * it started into QuaterenApplication. It then returns whatever that router starts next. The tests
 * set up the state route() sees: a first run, an accepted EULA, a stored account, or an installed
 * sister package together with the provider's migration flag. They then check the target or, for
 * migration, which text views the screen shows.
 */
package com.quateren.otp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quateren.otp1.account.SelectOptionScreen;
import com.quateren.otp1.storage.CustomContentProvider;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start route: SplashScreen from the launcher, QuaterenApplication's routing, the EULA gate and the migration gate.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {

	private ProvisioningServer server;

	@Before
	public void setUp() throws Exception {
		// lib() runs before any provision call, so the library points at this test's application.
		AppTestSupport.lib();
		server = new ProvisioningServer(0, "alice:1234:totp").start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts SplashScreen from the launcher intent, waits out the splash and returns the router's started intent. */
	private Intent route() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// Advances the clock 1.5 s so the splash screen's delayed start runs and the splash
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(QuaterenApplication.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Activity router = Robolectric.buildActivity(QuaterenApplication.class, next).setup().get();
		return shadowOf(router).getNextStartedActivity();
	}

	private QuaterenApplication migrationScreen() {
		// An explicit intent to QuaterenApplication that does not go through the splash screen.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), QuaterenApplication.class);
		return Robolectric.buildActivity(QuaterenApplication.class, launch).setup().get();
	}

	@Test
	public void firstRunGoesFromSplashToEula() {
		assertEquals(EULAActivity.class.getName(), route().getComponent().getClassName());
	}

	@Test
	public void acceptingEulaOpensSelectOptionScreenAndIsNotAskedAgain() {
		// Built directly; tapping approve clears the first-time flag, so the later route() call
		// goes to SelectOptionScreen instead of the EULA.
		EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
		eula.findViewById(R.id.approve_button).performClick();
		assertFalse(((QuaterenOTP) eula.getApplication()).isFirstTime());
		assertTrue(eula.isFinishing());
		Intent next = shadowOf(eula).getNextStartedActivity();
		assertEquals(SelectOptionScreen.class.getName(), next.getComponent().getClassName());
		SelectOptionScreen select = Robolectric.buildActivity(SelectOptionScreen.class, next).setup().get();
		assertNotNull(select.findViewById(R.id.button_manual_entry));

		assertEquals(SelectOptionScreen.class.getName(), route().getComponent().getClassName());
	}

	@Test
	public void storedAccountGoesToStartActivity() throws Exception {
		AppTestSupport.provision(server, "alice", "1234", "7356278");
		assertEquals(StartActivity.class.getName(), route().getComponent().getClassName());
	}

	@Test
	public void sisterAppShowsMigrationScreenByProviderFlag() throws Exception {
		AppTestSupport.provision(server, "alice", "1234", "7356278");
		// Installs a package under the sister app's name with version code 16, which makes
		// QuaterenApplication show its migration screen.
		PackageInfo sister = new PackageInfo();
		sister.packageName = "com.ca.sec.aa.authenticator";
		sister.versionCode = 16;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sister);

		// While the provider flag is unset, the screen starts nothing, hides the header and shows
		// the request text.
		QuaterenApplication notYet = migrationScreen();
		assertNull(shadowOf(notYet).getNextStartedActivity());
		assertEquals(View.GONE, notYet.findViewById(R.id.tv_migration_header).getVisibility());
		assertEquals(View.VISIBLE, notYet.findViewById(R.id.tv_migration_request).getVisibility());

		// Sets the migration status through the content provider's call method; the next screen
		// then shows the header and hides the request.
		RuntimeEnvironment.getApplication().getContentResolver().call(Uri.parse(CustomContentProvider.URL),
				CustomContentProvider.KEY_SET_MIGRATION_STATUS, "true", null);
		QuaterenApplication migrated = migrationScreen();
		assertEquals(View.VISIBLE, migrated.findViewById(R.id.tv_migration_header).getVisibility());
		assertEquals(View.GONE, migrated.findViewById(R.id.tv_migration_request).getVisibility());
	}
}
