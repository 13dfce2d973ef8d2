/*
 * Drives StartActivity under Robolectric to check demo mode against a local ProvisioningServer
 * that holds bob's account. Each test first takes the library through AppTestSupport.lib(), may
 * store bob with provision, and only then starts the screen, so the screen sees what the test
 * prepared. The helpers reach Settings through the menu button and the menu list, and read the
 * header name. The tests check which account is selected, what the generator intent carries, the
 * order of the coach-mark overlays and where a rename goes. idle() runs posted main-looper work
 * after each click, because a screen change the click posts has not happened until then.
 */
package com.quateren.otp1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.account.SelectOptionScreen;
import com.quateren.otp1.generator.GeneratorSimple;
import com.quateren.otp1.util.DemoAccount;
import com.quateren.otp1.util.OTPNew;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Demo mode: the Settings toggle, the demo account in place of the stored ones, and the coach-mark overlays. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
	/**
	 * Built with port argument 0; the tests reach it only through getUrl, and tearDown stops it.
	 */
	private ProvisioningServer server;
	private QuaterenOTP app;
	private OTPNew lib;

	/**
	 * lib() comes before any provision call so that OTPNew.lib points at this test's application
	 * and not at one left from an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "bob:77:totp").start();
		app = (QuaterenOTP) RuntimeEnvironment.getApplication();
		lib = AppTestSupport.lib();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu button, then row 1 ("Settings") of the menu list, as a user reaches the settings page. */
	private static ToggleButton openSettings(StartActivity a) {
		// The first click opens the sliding menu; idle lets it open before the list is looked up,
		// and the second idle lets the Settings page come up so the toggle can be found.
		a.findViewById(R.id.menu_button).performClick();
		idle();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(1);
		idle();
		return (ToggleButton) a.findViewById(R.id.demo_toggle);
	}

	private static StartActivity start() {
		// setup() runs create, start and resume; idle then runs what those steps posted, such as
		// the menu toggle.
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
		return a;
	}

	/** With an account stored: the main screen, Settings, and a tap on the demo toggle. */
	private static StartActivity demoOnOverStoredAccount() {
		// Precondition: an account is already stored. Demo mode is off at that point, so the
		// single tap turns it on, as the callers assert or rely on.
		StartActivity a = start();
		openSettings(a).performClick();
		idle();
		return a;
	}

	private static String header(StartActivity a) {
		return ((TextView) a.findViewById(R.id.sm_ab_username)).getText().toString();
	}

	@Test
	public void demoWithoutStoredAccountGivesCodeThenOffGoesToAddAccount() throws Exception {
		// No screen turns demo on without a stored account; the flag is kept in preferences across starts.
		app.enableDemoMode();
		// The flag is set before start(), so StartActivity reads demo mode when it is created.
		StartActivity a = start();
		assertEquals("Demo account", header(a));
		// The demo account needs at least four PIN digits, which is why "1234" below is accepted.
		assertEquals(4, lib.getSelectedAccount().getMinPINLength());
		((EditText) a.findViewById(R.id.generator_mode1_page1_pin_only_EditTextPin)).setText("1234");
		a.findViewById(R.id.mode1_page1_done_button).performClick();
		Intent gen = shadowOf(a).getNextStartedActivity();
		assertEquals(GeneratorSimple.class.getName(), gen.getComponent().getClassName());
		// The code is passed as the message so a failing match shows the value; it must be exactly
		// six digits.
		assertTrue(gen.getStringExtra("code"), gen.getStringExtra("code").matches("[0-9]{6}"));
		assertEquals("30", gen.getStringExtra("timeLeft"));

		ToggleButton toggle = openSettings(a);
		assertTrue(toggle.isChecked());
		// With no stored account, turning demo off starts SelectOptionScreen rather than showing
		// an account.
		toggle.performClick();
		assertFalse(app.isDemoMode());
		assertEquals(SelectOptionScreen.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void demoOnThenOffBringsStoredAccountBack() throws Exception {
		Account bob = AppTestSupport.provision(server, "bob", "77", "7356278");
		StartActivity a = demoOnOverStoredAccount();
		assertTrue(app.isDemoMode());
		assertTrue(lib.getSelectedAccount() instanceof DemoAccount);
		assertEquals("Demo account", header(a));

		((ToggleButton) a.findViewById(R.id.demo_toggle)).performClick();
		idle();
		assertEquals(bob.getId(), lib.getSelectedAccount().getId());
		assertEquals(bob.name, header(a));
	}

	@Test
	public void overlaysRunInOrder() throws Exception {
		AppTestSupport.provision(server, "bob", "77", "7356278");
		StartActivity a = demoOnOverStoredAccount();
		// The first overlay opens with the Settings page; the same top button first moves it to
		// the demo-account line and then, on the second tap, closes it.
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		assertNotNull(overlay.findViewById(R.id.overlay_settings_line));
		overlay.findViewById(R.id.overlay_settings_top_btn).performClick();
		assertNotNull(overlay.findViewById(R.id.demo_account_line));
		overlay.findViewById(R.id.overlay_settings_top_btn).performClick();
		assertFalse(overlay.isShowing());

		// Menu list row 0 ("Generator") opens the PIN screen with its overlay.
		shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(0);
		idle();
		// getLatestDialog now gives the PIN screen's overlay, a different dialog from the one
		// closed above.
		Dialog pinOverlay = ShadowDialog.getLatestDialog();
		assertTrue(pinOverlay.isShowing());
		pinOverlay.findViewById(R.id.overlay_pin_close).performClick();
		assertFalse(pinOverlay.isShowing());

		((EditText) a.findViewById(R.id.generator_mode1_page1_pin_only_EditTextPin)).setText("1234");
		a.findViewById(R.id.mode1_page1_done_button).performClick();
		Intent gen = shadowOf(a).getNextStartedActivity();
		// The PIN screen asks the generator to show its own overlay; building GeneratorSimple from
		// that same intent shows the third overlay.
		assertTrue(gen.getBooleanExtra("need_show_generator_overlay", false));
		Robolectric.buildActivity(GeneratorSimple.class, gen).setup();
		Dialog genOverlay = ShadowDialog.getLatestDialog();
		assertTrue(genOverlay.isShowing());
		genOverlay.findViewById(R.id.overlay_generator_close).performClick();
		assertFalse(genOverlay.isShowing());
	}

	@Test
	public void demoRenameGoesToDemoName() throws Exception {
		Account bob = AppTestSupport.provision(server, "bob", "77", "7356278");
		app.enableDemoMode();
		StartActivity a = start();
		// The name field is found from the toggle's root view, which holds the Settings page.
		EditText name = (EditText) openSettings(a).getRootView().findViewById(R.id.account_name);
		// The page disables the field in demo mode, so a new name reaches its watcher only as set text.
		assertFalse(name.isEnabled());
		name.setText("Trial");
		assertEquals("Trial", header(a));
		assertEquals("Trial", app.getDemoAccountName());
		// The rename touches only the demo name: one stored account remains and bob's name is
		// unchanged.
		Account[] stored = lib.getAllAccounts();
		assertEquals(1, stored.length);
		assertEquals(bob.name, stored[0].name);
	}
}
