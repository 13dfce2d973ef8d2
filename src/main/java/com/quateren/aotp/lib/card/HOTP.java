package com.quateren.aotp.lib.card;

/**
 * HMAC OTP (HOTP) common superclass.
 */
public class HOTP extends Card {

	/**
	 * User ID identifier.
	 */
	public static final String UID = "UID_";

	/**
	 * User ID sequence number identifier.
	 */
	public static final String UIDS = "UIDS";

	/**
	 * Camouflaged Data Key identifier.
	 */
	public static final String UDK = "UDK_";

	/**
	 * De-camouflaged Data Key identifier.
	 */
	public static final String PDK = "PDK_";

	/**
	 * Event Counter identifier.
	 */
	public static final String CTR = "CTR_";

	/**
	 * Number of digits identifier.
	 */
	public static final String DIGS = "DIGS";

	/**
	 * Constructor for HOTP object from specified external string.
	 *
	 * @param xs extern string for this HOTP
	 */
	public HOTP(final String xs) {
		super(xs);
	}
}
