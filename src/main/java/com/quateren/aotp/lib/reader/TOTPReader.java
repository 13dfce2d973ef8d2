/*
 * Reuses HOTPReader to unmask the single UDK key and swaps in TOTPAlgo; process writes PDK through
 * the inherited decamouflage and removes it in finally, even when the algorithm throws.
 */
package com.quateren.aotp.lib.reader;

import com.aa.foundation.lib.AccountException;
import com.quateren.aotp.lib.algo.TOTPAlgo;
import com.quateren.aotp.lib.card.HOTP;
import com.quateren.aotp.lib.card.TOTP;

import java.util.Hashtable;

public class TOTPReader extends HOTPReader {
	private TOTP totp;

	public TOTPReader(final String extern) {
		this(new TOTP(extern));
	}

	public TOTPReader(final TOTP totp) {
		super(totp);
		this.totp = totp;
	}

	@Override
	public String process(final byte[] keyvalue, final Hashtable values)
			throws AccountException {
		decamouflage(keyvalue);
		try {
			final TOTPAlgo algo = new TOTPAlgo(totp);
			return algo.process(values);
		} finally {
			totp.remove(HOTP.PDK);
		}
	}
}
