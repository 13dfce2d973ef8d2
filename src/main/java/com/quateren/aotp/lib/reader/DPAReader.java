/*
 * Follows the same flow as CAPReader, but process hands the unmasked card to DPAAlgo; the dpa
 * field is the same card object that the parent readers hold.
 */
package com.quateren.aotp.lib.reader;

import com.aa.foundation.lib.AccountException;
import com.quateren.aotp.lib.algo.DPAAlgo;
import com.quateren.aotp.lib.card.DPA;
import com.quateren.aotp.lib.card.EMV;

import java.util.Hashtable;

/**
 * Runtime algorithm provider for Dynamic Passcode Authentication (DPA).
 */
public class DPAReader extends CAPReader {
	private DPA dpa;

	public DPAReader(final String extern) {
		this(new DPA(extern));
	}

	public DPAReader(final DPA dpa) {
		super(dpa);
		this.dpa = dpa;
	}

	@Override
	public String process(final byte[] keyvalue, final Hashtable values)
			throws AccountException {
		decamouflage(keyvalue);
		try {
			final DPAAlgo algo = new DPAAlgo(dpa);
			return algo.process(values);
		} finally {
			// Removal in finally keeps PDKA and PDKB off the card after every call, whether it
			// succeeds or not.
			dpa.remove(EMV.PDKA);
			dpa.remove(EMV.PDKB);
		}
	}
}
