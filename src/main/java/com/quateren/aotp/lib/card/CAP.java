package com.quateren.aotp.lib.card;

import com.aa.foundation.lib.base.crypto.Hex;
import com.quateren.aotp.lib.algo.EMVAlgo;

/**
 * Chip Authentication Program (CAP) common superclass.
 */
public class CAP extends EMV {
	/**
	 * Constructor for CAP object from specified external string.
	 *
	 * @param xs extern string for this CAP
	 */
	public CAP(final String xs) {
		super(xs);
	}

	/**
	 * Indicate whether this component supports Unpredictable Number.
	 *
	 * @return true if this component supports Unpredictable Number
	 */
	public boolean needUN() {
		return true;
	}

	/**
	 * Should Application Authentication be enabled?
	 *
	 * @return true if component is to support Application Authentication
	 */
	public boolean needAA() {
		final byte iaf = Hex.decode(getIaf())[0];
		return (iaf & 0x80) != 0;
	}

	/**
	 * Should Terminal Revocation Check Capability be enabled?
	 *
	 * @return true if component is to support Terminal Revocation Check Capability
	 */
	public boolean needTRCC() {
		// The flag bit is set when the capability is disabled
		final byte iaf = Hex.decode(getIaf())[0];
		return (iaf & 0x20) == 0;
	}

	private String getIaf() {
		final String iaf = get(CAP.IAF);
		return iaf == null ? EMVAlgo._IAF : iaf;
	}
}
