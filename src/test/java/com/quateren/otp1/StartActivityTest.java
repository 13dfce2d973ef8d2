/*
 * Exercises StartActivity with accounts taken from a local ProvisioningServer that holds four
 * users, three of type totp and carol of type mc. Per the user:code:type:pinlength form, alice and
 * carol have a PIN length of 4. Each test provisions the accounts it needs and then calls start(),
 * which keeps the controller so the same activity can be paused and resumed. The helpers read the
 * fragment in the main container, the account grid in the sliding menu and the next started
 * GeneratorSimple intent. rfcCodesNow computes the server secret's codes so a shown code can be
 * checked against an independent RFC computation.
 */
package com.quateren.otp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.quateren.aotp.lib.ProvisioningServerTest;
import com.quateren.otp1.account.SelectOptionScreen;
import com.quateren.otp1.generator.GeneratorSimple;
import com.quateren.otp1.generator.Mode1_identity;
import com.quateren.otp1.generator.Mode2ViewPager;
import com.quateren.otp1.util.OTPNew;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;


/**
 * The main screen with accounts from the provisioning server stand-in: identify mode, the sliding menu's account grid,
 * and the mode popup.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private ProvisioningServer server;
	private OTPNew lib;
	/**
	 * Kept so the expiry test can run pause and resume on the same activity.
	 */
	private ActivityController<StartActivity> controller;
	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "bob:77:totp", "dave:88:totp", "alice:1234:totp:4", "carol:1111:mc:4").start();
		lib = AppTestSupport.lib();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void start() {
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** Runs the main looper, including StartActivity's 10 ms delayed menu toggle. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private Object content() {
		// The fragment in this container shows which mode screen is active, for example
		// Mode1_identity or Mode2ViewPager.
		return activity.getSupportFragmentManager().findFragmentById(R.id.generator_main_container);
	}

	private GridView grid() {
		// The grid's positions follow the stored account order, so position 1 is the second
		// account provisioned.
		return (GridView) activity.mPager.getIconMenuFragment().getView().findViewById(R.id.gridview);
	}

	/** The codes the server's secret gives around now (a period boundary may pass during the test). */
	private Set<String> rfcCodesNow(String user) throws Exception {
		// Samples now-3 s, now and now+3 s and divides each by 30,000. At 60,001 ms this gives
		// counters 1, 2 and 2, so the set holds the codes of both periods around a boundary.
		Set<String> codes = new HashSet<>();
		long now = System.currentTimeMillis();
		for (long t = now - 3000; t <= now + 3000; t += 3000) {
			long counter = t / 30000;
			codes.add(ProvisioningServerTest.rfcTotp(server.getSecret(user), counter));
		}
		return codes;
	}

	private Intent nextGenerator() {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GeneratorSimple.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void identifyShowsTheServersTotpCode() throws Exception {
		// bob has no PIN length, so the screen opens in identify mode with the generate button.
		AppTestSupport.provision(server, "bob", "77", "7356278");
		start();
		assertTrue(content() instanceof Mode1_identity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.generate_button).getVisibility());

		activity.findViewById(R.id.generate_button).performClick();
		// On a device the extras are parcelled, which turns the params Hashtable into the HashMap the screen reads.
		Parcel parcel = Parcel.obtain();
		nextGenerator().writeToParcel(parcel, 0);
		// Rewinds the parcel, so createFromParcel reads from the start of what was written.
		parcel.setDataPosition(0);
		ActivityController<GeneratorSimple> gen = Robolectric.buildActivity(GeneratorSimple.class,
				Intent.CREATOR.createFromParcel(parcel)).setup();
		idle();
		String shown = ((TextView) gen.get().findViewById(R.id.TextViewOTP)).getText().toString();
		assertTrue(shown, rfcCodesNow("bob").contains(shown));

		// Taps the code and then calls clickTapCopy, which must leave the same code on the
		// clipboard.
		gen.get().findViewById(R.id.TextViewOTP).performClick();
		idle();
		gen.get().clickTapCopy(null);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(shown, clipboard.getText().toString());
		// Takes the generator through its remaining lifecycle steps so it does not stay resumed
		// after the test.
		gen.pause().stop().destroy();
	}

	@Test
	public void pinAccountRefusesAnEmptyPinAndGeneratesWithOne() throws Exception {
		AppTestSupport.provision(server, "alice", "1234", "4321");
		start();
		EditText pin = (EditText) activity.findViewById(R.id.generator_mode1_page1_pin_only_EditTextPin);
		// With the PIN field empty, Done shows ERR_PIN_EMPTY and starts nothing.
		activity.findViewById(R.id.mode1_page1_done_button).performClick();
		assertEquals(activity.getString(R.string.ERR_PIN_EMPTY), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		pin.setText("4321");
		activity.findViewById(R.id.mode1_page1_done_button).performClick();
		String code = nextGenerator().getStringExtra("code");
		assertTrue(code, rfcCodesNow("alice").contains(code));
	}

	@Test
	public void menuOpensClosesAndSelectsTheSecondAccount() throws Exception {
		AppTestSupport.provision(server, "bob", "77", "7356278");
		AppTestSupport.provision(server, "dave", "88", "7356278");
		start();
		activity.findViewById(R.id.menu_button).performClick();
		idle();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		activity.findViewById(R.id.menu_button).performClick();
		idle();
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		// Position 1 and id 1 are dave. The selected index and id must follow, and the generated
		// code must match dave's secret.
		grid().performItemClick(null, 1, 1);
		idle();
		assertEquals(1, lib.getCurrentSelectedIndex());
		assertEquals(lib.getAllAccounts()[1].getId(), lib.getSelectedAccount().getId());
		assertTrue(lib.getSelectedAccount().getId().startsWith("dave"));
		activity.findViewById(R.id.generate_button).performClick();
		String code = nextGenerator().getStringExtra("code");
		assertTrue(code, rfcCodesNow("dave").contains(code));
	}

	private void deleteTile(int position) {
		// getView with a null convertView builds a fresh tile, whose minus icon is visible only
		// after the edit button has been tapped.
		View tile = grid().getAdapter().getView(position, null, grid());
		assertEquals(View.VISIBLE, tile.findViewById(R.id.grid_icon_minus).getVisibility());
		tile.findViewById(R.id.grid_icon_minus).performClick();
		// Confirms the delete dialog, and idle lets the removal and any screen change happen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void deletingAccountsAfterConfirmationEndsOnSelectOptionScreen() throws Exception {
		AppTestSupport.provision(server, "bob", "77", "7356278");
		AppTestSupport.provision(server, "dave", "88", "7356278");
		start();
		activity.mPager.getIconMenuFragment().getView().findViewById(R.id.edit_button_sliding_menu).performClick();
		// Tile 0 is bob, the first account stored, so dave is the one left.
		deleteTile(0);
		assertEquals(activity.getString(R.string.MSG_DELETE_SUCCESS), ShadowToast.getTextOfLatestToast());
		assertEquals(1, lib.getAllAccounts().length);
		assertTrue(lib.getAllAccounts()[0].getId().startsWith("dave"));

		// Removing the last account starts SelectOptionScreen and finishes the main screen.
		deleteTile(0);
		assertEquals(0, lib.getAllAccounts().length);
		assertEquals(SelectOptionScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expiredAccountIsMarkedAndCannotBeSelected() throws Exception {
		AppTestSupport.provision(server, "bob", "77", "7356278");
		Account expired = AppTestSupport.provision(server, "dave", "88", "7356278");
		// The expiry is set one second in the past and saved before start(), so the grid is built
		// from the expired copy.
		expired.expiryTime = System.currentTimeMillis() - 1000;
		lib.saveAccount(expired);
		start();
		View tile = grid().getAdapter().getView(1, null, grid());
		assertEquals(View.VISIBLE, tile.findViewById(R.id.grid_icon_warning).getVisibility());
		assertEquals(View.GONE, grid().getAdapter().getView(0, null, grid()).findViewById(R.id.grid_icon_warning).getVisibility());

		// The tap on the expired tile shows an EXPIRED_ON toast and leaves the selection at index
		// 0.
		grid().performItemClick(null, 1, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.EXPIRED_ON)));
		assertEquals(0, lib.getCurrentSelectedIndex());

		// The main screen's silent generation on an expired selection tells of the expiry instead of crashing.
		lib.setCurrentSelection(1);
		controller.pause().resume();
		idle();
		assertEquals(activity.getString(R.string.ERR_ACCOUNT_EXPIRED), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void modePopupStoresTheModeAndShowsItsScreen() throws Exception {
		// carol is of type mc, which is the account the mode popup is tested with.
		AppTestSupport.provision(server, "carol", "1111", "4321");
		start();
		// The mode button shows the popup in menuView; choosing the sign row stores MODE1_SIGN and
		// swaps the content to Mode2ViewPager.
		activity.findViewById(R.id.mode_button).performClick();
		assertEquals(View.VISIBLE, activity.menuView.findViewById(R.id.rel_layout_respond).getVisibility());
		activity.menuView.findViewById(R.id.rel_layout_sign).performClick();
		idle();
		assertEquals(StartActivity.MODE1_SIGN, lib.getMode());
		assertTrue(content() instanceof Mode2ViewPager);

		// The menu's Generator row opens the same sign screen for this card account.
		activity.mListMenuFragment.getListView().performItemClick(null, 0, 0);
		idle();
		assertTrue(content() instanceof Mode2ViewPager);
	}
}
