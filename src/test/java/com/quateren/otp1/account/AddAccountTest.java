/*
 * Drives the add-account wizard end to end under Robolectric against a local ProvisioningServer
 * that knows bob (activation code 77) and alice (activation code 1234). Tests either type the
 * server URL, user ID and activation code by hand through fillByHand, or open the wizard from a
 * quaterenotp link routed by QuaterenApplication. They then check the StartActivity intent, the
 * toasts and dialogs, and the accounts the app library stored. The type and next helpers idle the
 * main looper so page changes settle before a view is looked up, and awaitStarted polls because
 * provisioning finishes asynchronously.
 */
package com.quateren.otp1.account;

import static com.quateren.aotp.lib.ProvisioningServerTest.rfcTotp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.AppTestSupport;
import com.quateren.otp1.QuaterenApplication;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.network.NetworkCallback;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;


/**
 * The add-account wizard, typed in by hand or filled from a provisioning link, against the
 * provisioning server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

	private ProvisioningServer server;
	/**
	 * The wizard activity of the current test, replaced on every call to open().
	 */
	private AddAccountFragActivity wizard;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "bob:77:totp", "alice:1234:totp:4").start();
		// Tests assume the library starts with no accounts: they read index 0 as the new account
		// and expect length 0 after a failure.
		AppTestSupport.lib();
		// NetworkCallback keeps static state, so results and any custom callback left by an
		// earlier test are cleared here.
		NetworkCallback.returnParams = null;
		NetworkCallback.setCustomCallback(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void totpWithoutPinIsSavedAndGivesTheRfcCode() throws Exception {
		Intent started = provisionByHand("bob", "77");
		assertTrue(started.getBooleanExtra("provisioned", false));
		assertTrue(started.getBooleanExtra("isAccountCreated", false));
		Account account = AppTestSupport.lib().getAllAccounts()[0];
		// At 1111111095 s the 30 s counter is 37037036 with remainder 15, the same instant code()
		// passes as 1111111095000 ms, so the app's code must equal the RFC TOTP of bob's server
		// secret.
		assertEquals(rfcTotp(server.getSecret("bob"), 1111111095L / 30), code(account, null));
	}

	@Test
	public void pinAccountAsksStep4AndSavesWithTheMatchingPin() throws Exception {
		fillByHand("alice", "1234");
		// alice's account needs a PIN, so after the activation code the wizard moves on to item 3,
		// the PIN page, instead of finishing.
		AppTestSupport.await(() -> wizard.addAccountViewPager.getCurrentItem() == 3);
		type(R.id.EditText_pin_txt, "2468");
		type(R.id.EditText_confirmpin_txt, "2469");
		// 2468 against 2469 must be refused with the mismatch toast; the confirm field is then
		// corrected and Next pressed again.
		next();
		assertEquals(wizard.getString(R.string.ERR_PINCONF_MISMATCH), ShadowToast.getTextOfLatestToast());
		type(R.id.EditText_confirmpin_txt, "2468");
		next();
		Intent started = awaitStarted();
		assertTrue(started.getBooleanExtra("isAccountCreated", false));
		Account account = AppTestSupport.lib().getAllAccounts()[0];
		assertEquals(rfcTotp(server.getSecret("alice"), 1111111095L / 30), code(account, "2468"));
	}

	@Test
	public void emptyUserIdIsRefusedAndNothingIsSent() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), AddAccountFragActivity.class));
		type(R.id.EditText_server_txt, server.getUrl());
		next();
		// Accepting the alert raised after the server page moves on to the user ID page, which is
		// left empty here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(wizard.getString(R.string.ERR_USER_ID_EMPTY), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The pager must still be on item 1, and the server must hold no secret for bob, showing
		// no activation request was made.
		assertEquals(1, wizard.addAccountViewPager.getCurrentItem());
		assertNull(server.getSecret("bob"));
	}

	@Test
	public void wrongActivationCodeShowsTheServersError() throws Exception {
		fillByHand("bob", "78");
		// The server's error text arrives as a toast only after the request returns, hence the
		// wait.
		AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error: wrong activation code", ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppTestSupport.lib().getAllAccounts().length);
	}

	@Test
	public void provisioningLinkFillsTheWizardAndProvisions() throws Exception {
		// The link carries server URL u, user name n, activation code c and a Base64 cookie ck;
		// the URL is encoded so it stays one query value.
		Uri link = Uri.parse("quaterenotp://p?u=" + Uri.encode(server.getUrl()) + "&n=bob&c=77&ck="
				+ Base64.encodeToString("session=1".getBytes(), Base64.NO_WRAP));
		QuaterenApplication router = Robolectric.buildActivity(QuaterenApplication.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		open(shadowOf(router).getNextStartedActivity());
		assertEquals(server.getUrl(), text(R.id.EditText_server_txt));
		assertEquals("bob", text(R.id.EditText_userid_txt));
		// The activation code field is read only after paging to item 2 and idling, once that page
		// is in place.
		wizard.addAccountViewPager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("77", text(R.id.EditText_activationcode_txt));
		next();
		awaitStarted();
		assertEquals(1, AppTestSupport.lib().getAllAccounts().length);
	}

	@Test
	public void linkWithAMistypedPortShowsTheErrorAndClosesTheWaitDialog() {
		// The port 8O80 contains a letter O, so provisioning fails and must end in the generic
		// error toast with the wait dialog dismissed.
		Uri link = Uri.parse("quaterenotp://p?u=127.0.0.1:8O80&n=bob&c=77&ck="
				+ Base64.encodeToString("session=1".getBytes(), Base64.NO_WRAP));
		QuaterenApplication router = Robolectric.buildActivity(QuaterenApplication.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		open(shadowOf(router).getNextStartedActivity());
		wizard.addAccountViewPager.setCurrentItem(2);
		next();
		assertEquals(wizard.getString(R.string.ERROR_PROVISIONING), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private Intent provisionByHand(String user, String code) throws Exception {
		fillByHand(user, code);
		return awaitStarted();
	}

	/** Types the server URL, user ID and activation code into the wizard, pressing Next after each. */
	private void fillByHand(String user, String code) {
		open(new Intent(RuntimeEnvironment.getApplication(), AddAccountFragActivity.class));
		type(R.id.EditText_server_txt, server.getUrl());
		next();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(R.id.EditText_userid_txt, user);
		next();
		type(R.id.EditText_activationcode_txt, code);
		next();
	}

	private void open(Intent intent) {
		wizard = Robolectric.buildActivity(AddAccountFragActivity.class, intent).setup().get();
	}

	private void type(int id, String value) {
		// Idling first lets pending page changes finish, so findViewById sees the page the
		// previous Next moved to.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) wizard.findViewById(id)).setText(value);
	}

	private String text(int id) {
		return ((TextView) wizard.findViewById(id)).getText().toString();
	}

	private void next() {
		wizard.nextButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent awaitStarted() throws Exception {
		// Polls until the wizard has started an activity, then requires it to be StartActivity.
		AppTestSupport.await(() -> shadowOf(wizard).peekNextStartedActivity() != null);
		Intent started = shadowOf(wizard).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The app library's code for the account at a fixed time, 15 s into a 30 s step. */
	private static String code(Account account, String pin) throws Exception {
		// The library takes a raw Hashtable whose time entry is in milliseconds.
		Hashtable params = new Hashtable();
		params.put("time", "1111111095000");
		return AppTestSupport.lib().generateOTP(account.getId(), pin, params);
	}
}
