/*
 * Checks the pages behind the sliding menu's list with bob stored from a local ProvisioningServer
 * and StartActivity already running. setUp provisions bob before the activity starts, so the pages
 * act on a real stored account. openPage taps a list row and lets the looper run. The tests then
 * act on the Settings fields (rename, resync, mailed logs) or read the asset URL that the help or
 * EULA WebView loaded. idle() advances the main looper clock by 50 ms, so delayed posts from the
 * menu also run.
 */
package com.quateren.otp1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.quateren.otp1.util.OTPNew;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The pages of the sliding menu's list: Settings (rename, resync, e-mail logs), Help and EULA.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private ProvisioningServer server;
	private OTPNew lib;
	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "bob:77:totp").start();
		lib = AppTestSupport.lib();
		AppTestSupport.provision(server, "bob", "77", "7356278");
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Taps a row of the menu's list (0 Generator, 1 Settings, 2 EULA, 3 Help). */
	private void openPage(int row) {
		// The arguments are view, position and id; a null view is enough for the list's click
		// handling.
		activity.mListMenuFragment.getListView().performItemClick(null, row, row);
		idle();
	}

	@Test
	public void settingsRenamesResyncsAndMailsTheLogs() throws Exception {
		openPage(1);
		EditText name = (EditText) activity.findViewById(R.id.account_name);
		// Each setText reaches the name watcher at once, so the stored name changes without a save
		// step. An empty name only sets the field error and keeps "Work".
		name.setText("Work");
		assertEquals("Work", lib.getAllAccounts()[0].name);
		name.setText("");
		assertEquals(activity.getString(R.string.ERR_TXT_EMPTY_DISP_NAME), name.getError().toString());
		assertEquals("Work", lib.getAllAccounts()[0].name);

		// The server clock runs 3600 s ahead, so resync should store DLTA near 3,600,000 ms. The
		// 3000 ms slack covers request time, and the await is there because the resync finishes on
		// another thread.
		server.setClockOffset(3600);
		activity.findViewById(R.id.reset_btn).performClick();
		AppTestSupport.await(() -> {
			String delta = lib.getAllAccounts()[0].getAttribute("DLTA");
			return delta != null && Math.abs(Long.parseLong(delta) - 3600000) < 3000;
		});

		AppTestSupport.wifiOnly();
		((EditText) activity.findViewById(R.id.editText_email)).setText("Ops@Example.com ");
		activity.findViewById(R.id.sendlog_button).performClick();
		Intent send = AppTestSupport.sentMail(activity);
		assertArrayEquals(new String[] { "ops@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Connected over WIFI"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void helpFollowsTheDeviceLanguageWithEnglishFallback() {
		openPage(3);
		WebView help = (WebView) activity.findViewById(R.id.help_webview);
		assertEquals("file:///android_asset/OTPhelp_fr.html", shadowOf(help).getLastLoadedUrl());

		// With the "zh" qualifier the help page falls back to the English file.
		RuntimeEnvironment.setQualifiers("zh");
		openPage(3);
		help = (WebView) activity.findViewById(R.id.help_webview);
		assertEquals("file:///android_asset/OTPhelp_en.html", shadowOf(help).getLastLoadedUrl());

		openPage(2);
		WebView eula = (WebView) activity.findViewById(R.id.eula_webview);
		assertEquals("file:///android_asset/Mobile-EULA.html", shadowOf(eula).getLastLoadedUrl());
	}
}
