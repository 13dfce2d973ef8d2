package com.quateren.otp1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.util.OTPNew;
import com.quateren.server.ProvisioningServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Shared test steps: a fresh app library per test, accounts provisioned from the server stand-in, and waiting for
 * work that runs on other threads.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The app's library for this test's application (OTPNew caches it in a static field across tests). */
	public static OTPNew lib() {
		QuaterenOTP app = (QuaterenOTP) RuntimeEnvironment.getApplication();
		OTPNew.lib = (OTPNew) app.getLibrary();
		return OTPNew.lib;
	}

	/** Provisions and stores an account the way the QR and headless paths do: the server's reply, then the library. */
	public static Account provision(ProvisioningServer server, String user, String code, String pin) throws Exception {
		String xml;
		try (InputStream in = new URL(server.getUrl() + "?uid=" + user + "&code=" + code).openStream();
				Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			xml = s.next();
		}
		return lib().provisionAccount(xml, server.getUrl(), code, pin);
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Makes the device one without a mobile radio that is connected over Wi-Fi, such as a Wi-Fi-only tablet. */
	public static void wifiOnly() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setActiveNetworkInfo(wifi);
	}

	/** The ACTION_SEND mail in the chooser that the screen started last. */
	public static Intent sentMail(Activity screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}
}
