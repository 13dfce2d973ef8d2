package com.quateren.otp1.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quateren.otp1.AppTestSupport;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.OTPNew;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign, 3-D Secure and respond modes in StartActivity: each screen's request goes through GeneratorLogic and the
 * card's reader, and the code reaches GeneratorSimple's intent. Expected values are computed here from the
 * server's secret: OCRA by the RFC 6287 message layout, card codes from DES, 3DES and X9.19 building blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

	private static final String PIN = "4321";
	/** The stand-in's Mastercard fields (ATC_ starts at 0000, CID_ is the 00 default). */
	private static final String MC_IAD = "0012A00003220000000000000000000000FF";
	private static final String MC_IPB = "80007FFFFF00000000000000000020A9EE0000";

	private ProvisioningServer server;
	private OTPNew lib;
	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer(0, "alice:1234:totp:4", "carol:1111:mc:4").start();
		lib = AppTestSupport.lib();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void start(String user, String code, int mode) throws Exception {
		AppTestSupport.provision(server, user, code, PIN);
		lib.setMode(mode);
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The code GeneratorLogic handed to the generator screen it started. */
	private String startedCode() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GeneratorSimple.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("code");
	}

	@Test
	public void signOnTotpGivesOcraOfTimeCounterAndChallenge() throws Exception {
		start("alice", "1234", StartActivity.MODE1_SIGN);
		String delta = lib.getSelectedAccount().getAttribute("DLTA");
		long dlta = delta == null ? 0 : Long.parseLong(delta);
		type(R.id.EditTextPin, PIN);
		type(R.id.EditTextChallenge, "ABC123");
		long before = (System.currentTimeMillis() + dlta) / 1000 / 30;
		click(R.id.mode1_page1_done_button);
		long after = (System.currentTimeMillis() + dlta) / 1000 / 30;
		String code = startedCode();
		byte[] key = server.getSecret("alice");
		assertTrue(code, code.equals(ocra(key, before, "ABC123")) || code.equals(ocra(key, after, "ABC123")));
	}

	@Test
	public void mastercardSignPadsChallengeAndAmount() throws Exception {
		start("carol", "1111", StartActivity.MODE1_SIGN);
		type(R.id.EditTextPin, PIN);
		type(R.id.EditTextChallenge, "5678");
		click(R.id.next_button);
		type(R.id.EditTextAmount, "1234");
		click(R.id.next_button);
		assertEquals(cap("000000001234", "00005678", null), startedCode());
	}

	@Test
	public void tdsPagingBackAndForthKeepsTheData() throws Exception {
		start("carol", "1111", StartActivity.MODE2_TDS);
		Mode3ViewPager pager = activity.mMode3ViewPager;
		type(R.id.generator_mode3_page1_pin_only_EditTextPin, PIN);
		String[] data = { "1234", "56", "789" };
		click(R.id.next_button);
		for (String d : data) {
			((Mode3_page2_signTDS) pager.pagerAdapter.createPage(pager.generatorViewPager.getCurrentItem()))
					.mDataEditText.setText(d);
			click(R.id.next_button);
		}
		click(R.id.next_button);
		for (int i = 0; i < 4; i++)
			click(R.id.previous_button);
		assertEquals(1, pager.generatorViewPager.getCurrentItem());
		for (int page = 1; page <= 10; page++)
			click(R.id.next_button);
		assertEquals(cap(null, null, "1234F56F789F"), startedCode());
	}

	@Test
	public void respondOnMastercardGivesItsValue() throws Exception {
		start("carol", "1111", 0);
		click(R.id.mode_button);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rel_layout_respond).performClick();
		idle();
		assertEquals(StartActivity.MODE3_RESPOND, lib.getMode());
		type(R.id.mode4_pinEditText, PIN);
		type(R.id.mode4_challengeEditText, "12345678");
		click(R.id.mode4_page1_done_button);
		assertEquals(cap(null, "12345678", null), startedCode());
	}

	/** RFC 6287 message for suite OCRA-1:HOTP-SHA1-6:C-QA64: suite, 00, C (8 bytes), Q (128 bytes zero-padded). */
	private static String ocra(byte[] key, long counter, String challenge) throws Exception {
		byte[] suite = "OCRA-1:HOTP-SHA1-6:C-QA64".getBytes(StandardCharsets.US_ASCII);
		ByteBuffer msg = ByteBuffer.allocate(suite.length + 1 + 8 + 128);
		msg.put(suite).put((byte) 0).putLong(counter).put(challenge.getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = mac.doFinal(msg.array());
		int o = h[19] & 0xf;
		int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}

	/**
	 * The first code of carol's card (ATC 0001): session key from ATC||F0/0F||00||UN under 3DES, AC as the X9.19 MAC
	 * of the transaction data, for 3-D Secure a second X9.19 MAC of the data under the AC, then the IPB bits of
	 * CID||ATC||MAC||IAD as a decimal number. Null amount or UN keeps the card's zeros.
	 */
	private String cap(String amount, String un, String tds) throws Exception {
		byte[] secret = server.getSecret("carol");
		byte[] ka = Arrays.copyOfRange(secret, 0, 8), kb = Arrays.copyOfRange(secret, 8, 16);
		String atc = "0001";
		un = un == null ? "00000000" : un;
		byte[] block = hex(atc + "F000" + un);
		byte[] left = tdea(ka, kb, block);
		block[2] = 0x0f;
		byte[] right = tdea(ka, kb, block);
		String tx = (amount == null ? "000000000000" : amount) + "000000000000" + "0000" + "8000000000" + "0000"
				+ "000000" + "00" + un + "0000" + atc + "800001240000";
		byte[] mac = x919(left, right, hex(pad80(tx)));
		if (tds != null)
			mac = x919(mac, mac, hex(pad80(tds)));
		String input = "00" + atc + String.format("%016X", new BigInteger(1, mac)) + MC_IAD;
		BigInteger in = new BigInteger(input, 16), mask = new BigInteger(MC_IPB, 16);
		int n = input.length() * 4, m = MC_IPB.length() * 4;
		long value = 0;
		for (int i = 0; i < m; i++)
			if (mask.testBit(m - 1 - i))
				value = value << 1 | (in.testBit(n - 1 - i) ? 1 : 0);
		return Long.toString(value);
	}

	private static String pad80(String s) {
		s += "80";
		while (s.length() % 16 != 0)
			s += "0";
		return s;
	}

	private static byte[] hex(String s) {
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	private static byte[] des(int op, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(op, new SecretKeySpec(key, "DES"));
		return c.doFinal(data);
	}

	/** Two-key triple DES, encrypt-decrypt-encrypt with K1 K2 K1. */
	private static byte[] tdea(byte[] k1, byte[] k2, byte[] data) throws Exception {
		return des(Cipher.ENCRYPT_MODE, k1, des(Cipher.DECRYPT_MODE, k2, des(Cipher.ENCRYPT_MODE, k1, data)));
	}

	/** ISO/IEC 9797-1 MAC algorithm 3 (X9.19): DES CBC-MAC under K1, the last block finished with 3DES K1 K2 K1. */
	private static byte[] x919(byte[] k1, byte[] k2, byte[] data) throws Exception {
		byte[] y = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8; j++)
				y[j] ^= data[i + j];
			y = i + 8 < data.length ? des(Cipher.ENCRYPT_MODE, k1, y) : tdea(k1, k2, y);
		}
		return y;
	}
}
