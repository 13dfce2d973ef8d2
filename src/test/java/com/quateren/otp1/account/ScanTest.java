/*
 * Adds accounts through SelectOptionScreen's scan button under Robolectric. The scan helper starts
 * the zxing CaptureActivity the screen requests, types text into its field, presses its OK and
 * feeds the result back to the screen. qr builds that text as Base64 JSON naming the local
 * ProvisioningServer, a user and an activation code. Tests check the StartActivity intent, the
 * stored accounts, alice's PIN dialog and key upload, the camera-permission path, and that
 * scanning does not wait on the server.
 */
package com.quateren.otp1.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aa.foundation.lib.Account;
import com.google.zxing.client.android.CaptureActivity;
import com.quateren.aotp.lib.ProvisioningServerTest;
import com.quateren.otp1.AppTestSupport;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.server.ProvisioningServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Adding an account from a QR code, SelectOptionScreen through the scanner stand-in, against the
 * provisioning server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private ProvisioningServer server;
	private SelectOptionScreen screen;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "bob:77:totp", "alice:1234:totp:4").start();
		AppTestSupport.lib();
		// Camera permission is granted before the screen is built so the scan button starts the
		// scanner directly; deniedCameraDoesNotStartTheScanner revokes it.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		screen = Robolectric.buildActivity(SelectOptionScreen.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void totpWithoutPinIsSaved() throws Exception {
		scan(qr("bob", "77"));
		assertCongratulated();
		assertEquals(1, AppTestSupport.lib().getAllAccounts().length);
	}

	@Test
	public void pinAccountAsksThePinSavesWithItAndUploadsTheKeys() throws Exception {
		scan(qr("alice", "1234"));
		// alice's account needs a PIN, asked in an alert dialog that appears only once the server
		// has answered.
		AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditText_pin_txt)).setText("2468");
		((EditText) dialog.findViewById(R.id.EditText_confirmpin_txt)).setText("2468");
		dialog.findViewById(R.id.buttonDone).performClick();
		assertCongratulated();
		Account account = AppTestSupport.lib().getAllAccounts()[0];
		Hashtable params = new Hashtable();
		params.put("time", "1111111095000");
		assertEquals(ProvisioningServerTest.rfcTotp(server.getSecret("alice"), 1111111095L / 30),
				AppTestSupport.lib().generateOTP(account.getId(), "2468", params));
		// The keys upload reaches the server asynchronously and records the user ID and an XML
		// keys body.
		AppTestSupport.await(() -> !server.getUploads().isEmpty());
		Map<String, String> upload = server.getUploads().get(0);
		assertEquals("alice", upload.get("uid"));
		assertTrue(upload.get("keys"), upload.get("keys").startsWith("<keys><key1>"));
	}

	@Test
	public void scanThatIsNotBase64JsonSavesNothing() throws Exception {
		scan("not a provisioning code");
		assertEquals(screen.getString(R.string.ERROR_PROVISIONING), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppTestSupport.lib().getAllAccounts().length);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void deniedCameraDoesNotStartTheScanner() {
		shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		screen.findViewById(R.id.button_scan_qr_code).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		// Without the permission the click may start something, but never the SCAN action; it must
		// request CAMERA instead.
		assertNotEquals("com.google.zxing.client.android.SCAN", started == null ? null : started.getAction());
		assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Answering request code 1 with a denial must show the denial toast and still start
		// nothing.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(screen.getString(R.string.CAMERA_PERMISSION_DENIED), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private String qr(String user, String code) throws Exception {
		JSONObject json = new JSONObject().put("provisioningUrl", server.getUrl()).put("userName", user)
				.put("activationCode", code);
		return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
	}

	/** Taps scan, types the text into the scanner stand-in, presses its OK and hands the result back. */
	private void scan(String text) {
		screen.findViewById(R.id.button_scan_qr_code).performClick();
		Intent request = shadowOf(screen).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		// The scanner's views are reached by position: the content view's first child holds the
		// input field at index 0 and its OK button at index 1.
		EditText field = (EditText) ((ViewGroup) ((ViewGroup) scanner
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		field.setText(text);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		// The scanner's result code and intent are passed to the screen explicitly, then the
		// looper is idled so the screen handles them.
		shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanLeavesTheScreenFreeWhileTheServerIsAsked() throws Exception {
		// held ensures the busy thread owns the server's monitor before scanning starts; release
		// ends that hold.
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// the server answers only once this thread lets go of it, or after 5 s
		Thread busy = new Thread(() -> {
			synchronized (server) {
				held.countDown();
				// The hold is capped at 5 s so the thread ends even if release is never counted
				// down.
				try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
		});
		busy.start();
		held.await();
		scan(qr("bob", "77"));
		// scan() returned while the server was still held, so the screen did not block on the
		// server's answer.
		assertTrue(busy.isAlive());
		release.countDown();
		assertCongratulated();
	}

	private void assertCongratulated() throws Exception {
		// Polls because the server answers asynchronously; the started activity must be
		// StartActivity with both success extras.
		AppTestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("provisioned", false));
		assertTrue(started.getBooleanExtra("isAccountCreated", false));
	}
}
