/*
 * Each test provisions an account through provisionAccount from a success XML reply. The reply's
 * cs string carries the key masked with the activation code, and generateOTP then makes codes with
 * the PIN. Values put into the params table, such as time, atvalue or challenge, steer a single
 * code. The same table carries outputs such as TIMELEFT back to the caller.
 */
package com.quateren.aotp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.base.crypto.Hex;
import com.aa.foundation.lib.base.crypto.Masker;
import com.aa.foundation.lib.store.DbStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

/**
 * Passcodes through the library as the app uses it: an OTP on a DbStore, accounts provisioned
 * from a server response whose key is masked with the activation code, codes made with the PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OTPTest {

	private static final String SECRET = "12345678901234567890";
	private static final String CODE = "act-789";
	private static final String PIN = "2468";

	private OTP otp;

	@Before
	public void setUp() {
		otp = new OTP(RuntimeEnvironment.getApplication());
		otp.setStore(new DbStore(RuntimeEnvironment.getApplication()));
	}

	/**
	 * cardFields appends TYPE and its settings to the fixed part of the card string, which ends
	 * with UDK_, the key masked with the activation code.
	 */
	private Account provision(String aid, String cardFields) throws Exception {
		String udk = Hex.encode(Masker.mask(SECRET.getBytes("UTF-8"), CODE.getBytes("UTF-8")));
		String cs = "::USER=" + aid + "::ORG_=bank::MPL_=4::PTYP=1::UIDS=01::UDK_=" + udk + cardFields;
		String xml = "<response xmlns=\"urn:test:otp:2.0\"><status>success</status><aid>" + aid
			+ "</aid><displayName>Bank</displayName><logoUrl>http://127.0.0.1/logo</logoUrl>"
			+ "<expiry>0</expiry><algo><algoType>x</algoType><cs>" + cs + "</cs></algo>"
			+ "<resetsupport>true</resetsupport></response>";
		return otp.provisionAccount(xml, "https://otp.bank.com/otp/cprov", CODE, PIN);
	}

	/**
	 * With a null key no input is added, so the code depends only on the stored account state.
	 */
	private String generate(Account acc, String key, String value, Hashtable params) {
		if (key != null)
			params.put(key, value);
		return otp.generateOTP(acc.getId(), PIN, params);
	}

	@Test
	public void hotpGivesRfc4226CodesWithTheCounterAdvancing() throws Exception {
		Account acc = provision("alice", "::TYPE=HOTP::CTR_=0000000000000000::DIGS=6::");
		String[] rfc = { "755224", "287082", "359152", "969429", "338314",
			"254676", "287922", "162583", "399871", "520489" };
		// Ten calls from counter 0 must give the ten expected codes in order, so each call moves
		// the counter on by one.
		for (int i = 0; i < rfc.length; i++)
			assertEquals("counter " + i, rfc[i], generate(acc, null, null, new Hashtable()));
		// After ten calls the counter stands at 10. atvalue 5 gives the code at index 5, and the
		// next plain call gives index 6, so counting resumes from the value given.
		assertEquals("254676", generate(acc, "atvalue", "5", new Hashtable()));
		assertEquals("287922", generate(acc, null, null, new Hashtable()));
	}

	@Test
	public void totpGivesRfc6238Sha1RowsAtFixedTimes() throws Exception {
		Account acc = provision("bob", "::TYPE=totp::DIGS=8::TVAR=0::TSTP=30::");
		String[][] rows = { { "59000", "94287082", "1" }, { "1111111109000", "07081804", "1" },
			{ "1111111111000", "14050471", "29" }, { "1234567890000", "89005924", "30" },
			{ "2000000000000", "69279037", "10" }, { "20000000000000", "65353130", "10" } };
		// TIMELEFT is 30 minus the seconds into the 30-second step. At 1111111109000 ms,
		// 1111111109 mod 30 is 29, which leaves 1; at 1234567890000 ms the remainder is 0, which
		// leaves 30.
		for (String[] row : rows) {
			Hashtable params = new Hashtable();
			assertEquals(row[0], row[1], generate(acc, "time", row[0], params));
			assertEquals(row[0], row[2], params.get("TIMELEFT"));
		}
	}

	@Test
	public void ocraAnswersAChallengeWithTheCounter() throws Exception {
		Account acc = provision("carol", "::TYPE=hotp::CTR_=0000000000000000::DIGS=6::");
		// The same challenge sent twice gives two different codes, so the counter also advances on
		// a challenge.
		assertEquals("586758", generate(acc, "challenge", "12345678", new Hashtable()));
		assertEquals("052163", generate(acc, "challenge", "12345678", new Hashtable()));
	}

	@Test
	public void expiredAccountIsRefused() throws Exception {
		Account acc = provision("dave", "::TYPE=totp::DIGS=6::TVAR=0::TSTP=30::");
		// The expiry is set one second in the past and saved, so generateOTP must refuse with code
		// 44.
		acc.expiryTime = System.currentTimeMillis() - 1000L;
		otp.saveAccount(acc);
		try {
			otp.generateOTP(acc.getId(), PIN, new Hashtable());
			fail("expired account gave a code");
		} catch (AccountException e) {
			assertEquals(44, e.getCode());
		}
	}

	@Test
	public void provisioningUrlMayHaveAColonInItsQuery() throws Exception {
		String udk = Hex.encode(Masker.mask(SECRET.getBytes("UTF-8"), CODE.getBytes("UTF-8")));
		String xml = "<response xmlns=\"urn:test:otp:2.0\"><status>success</status><aid>erin</aid><displayName>B</displayName><logoUrl>x</logoUrl>"
			+ "<algo><algoType>x</algoType><cs>::USER=erin::ORG_=bank::MPL_=4::PTYP=1::UIDS=01::UDK_=" + udk
			+ "::TYPE=totp::DIGS=6::TVAR=0::TSTP=30::</cs></algo></response>";
		// The namespace must be the provisioning URL's host, even when a colon appears later in
		// the query.
		assertEquals("otp.bank.com", otp.provisionAccount(xml, "https://otp.bank.com/otp/cprov?at=10:30", CODE, PIN).ns);
	}
}
