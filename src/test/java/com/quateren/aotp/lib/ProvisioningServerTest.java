/*
 * Drives OTP's provisionRequest and syncRequest against a ProvisioningServer that is started for
 * each test and stopped after it, with a DbStore holding the accounts. The call helper waits on a
 * latch for OTP's asynchronous callback and returns its params, so each step of a flow can feed on
 * the previous step's output. rfcTotp computes the expected passcode independently with HmacSHA1.
 */
package com.quateren.aotp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.base.crypto.Hex;
import com.aa.foundation.lib.base.crypto.Masker;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.aa.foundation.lib.store.DbStore;
import com.quateren.aotp.lib.store.SystemDeviceLock;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provisioning and soft sync through OTP against the provisioning server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisioningServerTest {

	private Context context;
	private ProvisioningServer server;
	private OTP otp;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new ProvisioningServer(0, "alice:1234:totp:4", "bob:77:totp").start();
		otp = new OTP(context);
		otp.setStore(new DbStore(context));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void provisionsWithPinSavesLockedKeyAndUploadsIt() throws Exception {
		// With no PIN in the request, OTP stops at the PIN-required state and returns the reply
		// XML, PIN type and minimum length for the second request.
		Hashtable first = call(request("alice", "1234"), false);
		assertEquals("CB_STATE_PINREQUIRED", first.get("CALLBACK_STATE"));
		assertEquals("4", first.get("MINPINLENGTH"));

		// The second request sends that reply back with REQUESTTYPE provisioning and the chosen
		// PIN as a StringBuffer.
		Hashtable second = request("alice", "1234");
		second.put("REQUESTTYPE", "provisioning");
		second.put("XML", first.get("XML"));
		second.put("PIN_TYPE", first.get("PIN_TYPE"));
		second.put("MINPINLENGTH", first.get("MINPINLENGTH"));
		second.put("PIN_VALUE", new StringBuffer("4321"));
		Hashtable done = call(second, false);
		assertEquals("CB_STATE_DONE", done.get("CALLBACK_STATE"));
		String id = (String) done.get("ACCOUNT_KEY");

		// The stored key is masked twice, first with the PIN and then with the device lock key.
		// The server receives only the PIN-masked key.
		byte[] secret = server.getSecret("alice");
		byte[] pinMasked = Masker.mask(secret, "4321".getBytes(StandardCharsets.UTF_8));
		byte[] deviceKey = new SystemDeviceLock(context).getKey().getBytes(StandardCharsets.UTF_8);
		Account saved = new DbStore(context).load(id, CommonDBHelper.CredentialType.OTP);
		assertEquals(Hex.encode(Masker.mask(pinMasked, deviceKey)), saved.getAttribute("UDK_"));

		Map<String, String> upload = server.getUploads().get(0);
		assertEquals("<keys><key1>" + Hex.encode(pinMasked) + "</key1></keys>", upload.get("keys"));

		Hashtable params = new Hashtable();
		params.put("time", "1111111109000");
		// The time 1111111109000 ms falls in step 1111111109 / 30 = 37037036, the counter given to
		// rfcTotp.
		assertEquals(rfcTotp(secret, 1111111109L / 30), otp.generateOTP(id, "4321", params));
	}

	@Test
	public void wrongActivationCodeIsTheServersError() throws Exception {
		// A wrong activation code must fail with ERR_CODE 22, the server's message and
		// INTERNAL_ERROR 102.
		Hashtable result = call(request("alice", "9999"), true);
		assertEquals("22", result.get("ERR_CODE"));
		assertEquals("wrong activation code", result.get("ERR_MSG"));
		assertEquals("102", result.get("INTERNAL_ERROR"));
	}

	@Test
	public void softSyncMovesTheTotpOffset() throws Exception {
		String id = (String) call(request("bob", "77"), false).get("ACCOUNT_KEY");
		// After the clock offset of 3600, the sync must store a DLTA between 3598000 and 3601000,
		// which is 3600000 less up to 2000 or plus up to 1000.
		server.setClockOffset(3600);
		Hashtable sync = new Hashtable();
		sync.put("ACCOUNT_OBJ", otp.getAccount(id));
		call(sync, false);
		long delta = Long.parseLong(otp.getAccount(id).getAttribute("DLTA"));
		assertTrue("DLTA " + delta, delta > 3598000 && delta <= 3601000);
	}

	private Hashtable request(String user, String code) {
		Hashtable req = new Hashtable();
		req.put("URL", server.getUrl());
		req.put("USER_ID", user);
		req.put("ACTIVATION_CODE", code);
		return req;
	}

	/** Sends a provisioning request (or a sync request, with ACCOUNT_OBJ) and waits for the callback. */
	private Hashtable call(Hashtable req, boolean expectFail) throws Exception {
		// Each call gets a fresh latch and fresh result slots; the array lets the lambda hand back
		// status and params. Setting the callback anew means a late callback from an earlier call
		// cannot count down this latch.
		final CountDownLatch latch = new CountDownLatch(1);
		final Object[] result = new Object[2];
		otp.setCallback((status, params) -> {
			result[0] = status;
			result[1] = params;
			latch.countDown();
		});
		if (req.containsKey("ACCOUNT_OBJ"))
			otp.syncRequest(req);
		else
			otp.provisionRequest(req);
		// Twenty seconds bounds the wait. On a wrong status, the failure message shows the params.
		assertTrue("no callback", latch.await(20, TimeUnit.SECONDS));
		assertEquals(result[1].toString(), expectFail ? "fail" : "success", result[0]);
		return (Hashtable) result[1];
	}

	public static String rfcTotp(byte[] key, long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = mac.doFinal(new byte[] { (byte) (counter >> 56), (byte) (counter >> 48), (byte) (counter >> 40),
			(byte) (counter >> 32), (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter });
		// The counter was packed big-endian into 8 bytes. The low four bits of the last of the 20
		// HMAC bytes then pick an offset. The four bytes from that offset, with the top bit
		// cleared, form a 31-bit number whose last six digits, zero-padded, are the passcode.
		int o = h[19] & 0xf;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}
}
