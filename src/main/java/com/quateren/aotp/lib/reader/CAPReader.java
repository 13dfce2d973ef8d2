/*
 * Runs the CAP algorithm over a card whose two data keys are stored camouflaged, and reuses
 * EMVReader for all unmasking and re-masking.
 */
package com.quateren.aotp.lib.reader;

import com.aa.foundation.lib.AccountException;
import com.quateren.aotp.lib.algo.CAPAlgo;
import com.quateren.aotp.lib.card.CAP;
import com.quateren.aotp.lib.card.EMV;

import java.util.Hashtable;

/**
 * Runtime algorithm provider for Chip Authentication Program (CAP).
 */
public class CAPReader extends EMVReader {
	private CAP cap;

	public CAPReader(final String extern) {
		this(new CAP(extern));
	}

	public CAPReader(final CAP cap) {
		super(cap);
		this.cap = cap;
	}

	@Override
	public String process(final byte[] keyvalue, final Hashtable values)
			throws AccountException {
		decamouflage(keyvalue);
		try {
			final CAPAlgo algo = new CAPAlgo(cap);
			return algo.process(values);
		} finally {
			// Plain keys written by the inherited decamouflage are dropped even when the algorithm
			// throws, so only UDKA and UDKB stay on the card.
			cap.remove(EMV.PDKA);
			cap.remove(EMV.PDKB);
		}
	}

}
