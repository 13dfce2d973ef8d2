package com.quateren.aotp.lib.card;

/**
 * Time-based One-Time Password (TOTP) common superclass.
 */
public class TOTP extends HOTP {

	/**
	 * Time-step Drift (variance) identifier.
	 */
	public static final String TVAR = "TVAR";

	/**
	 * Timestamp Counter identifier.
	 */
	public static final String TSTP = "TSTP";

	/**
	 * Usage Counter identifier.
	 */
	public static final String UCTR = "UCTR";

	/**
	 * Constructor for TOTP object from specified external string.
	 *
	 * @param xs extern string for this TOTP
	 */
	public TOTP(final String xs) {
		super(xs);
	}
}
