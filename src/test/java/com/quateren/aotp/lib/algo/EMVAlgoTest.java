/*
 * Runs the three card passcode algorithms over one card string, each on a fresh card object. After
 * the calls it checks the transaction counter in ATC_ and, on failure, the PDKA and PDKB keys.
 */
package com.quateren.aotp.lib.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.aa.foundation.lib.AccountException;
import com.quateren.aotp.lib.card.CAP;
import com.quateren.aotp.lib.card.DPA;
import com.quateren.aotp.lib.card.EMV;
import com.quateren.aotp.lib.reader.EMVReader;

import org.junit.Test;

import java.util.Hashtable;

/**
 * Regression values of the card passcodes (emv, mc, visa) on one card with plain keys and the
 * default EMV masks, and the transaction counter's upper limit, which leaves no plain keys behind.
 */
public class EMVAlgoTest {

	private static final String CARD = "::PDKA=0123456789ABCDEF::PDKB=FEDCBA9876543210::ATC_=0000"
		+ "::IAD_=0012A00003220000000000000000000000FF::PAN_=5413330000000000::";

	/**
	 * Mode, plus an optional challenge, are the only inputs given to the CAP and DPA algorithms
	 * here.
	 */
	private static Hashtable params(String mode, String challenge) {
		Hashtable p = new Hashtable();
		p.put("mode", mode);
		if (challenge != null)
			p.put("challenge", challenge);
		return p;
	}

	@Test
	public void cardPasscodesMatchRegressionValues() {
		EMV emv = new EMV(CARD + "TYPE=emv::");
		// One emv passcode moves ATC_ from 0000 to 0001.
		assertEquals("185643081", new EMVAlgo(emv).process(new Hashtable()));
		assertEquals("0001", emv.get("ATC_"));
		assertEquals("198664265", new CAPAlgo(new CAP(CARD + "TYPE=mc::")).process(params("identify", null)));
		assertEquals("212119625", new CAPAlgo(new CAP(CARD + "TYPE=mc::")).process(params("respond", "12345678")));
		// The visa identify code equals the emv one; with CAPR=cvn5 it equals the mc identify code
		// instead.
		assertEquals("185643081", new DPAAlgo(new DPA(CARD + "TYPE=visa::")).process(params("identify", null)));
		assertEquals("198664265",
			new DPAAlgo(new DPA(CARD + "TYPE=visa::CAPR=cvn5::")).process(params("identify", null)));
	}

	@Test
	public void exhaustedTransactionCounterIsRefused() {
		// At FFFF the counter has no next value, so the call must fail with code 71 and leave ATC_
		// at FFFF rather than wrap to 0000.
		EMV emv = new EMV(CARD.replace("ATC_=0000", "ATC_=FFFF") + "TYPE=emv::");
		try {
			new EMVAlgo(emv).process(new Hashtable());
			fail("the counter wrapped");
		} catch (AccountException e) {
			assertEquals(71, e.getCode());
			assertEquals("FFFF", emv.get("ATC_"));
		}
	}

	@Test
	public void failedPasscodeLeavesNoPlainKeysOnTheCard() {
		EMV emv = new EMV(CARD.replace("ATC_=0000", "ATC_=FFFF") + "TYPE=emv::");
		EMVReader reader = new EMVReader(emv);
		// The reader gets the same bytes for camouflage and for process. The refused passcode must
		// still remove both plain keys.
		reader.camouflage(new byte[] { 1, 2, 3, 4 });
		try {
			reader.process(new byte[] { 1, 2, 3, 4 }, new Hashtable());
			fail("the counter wrapped");
		} catch (AccountException e) {
			assertNull(emv.get("PDKA"));
			assertNull(emv.get("PDKB"));
		}
	}
}
