package com.quateren.aotp.lib.card;

/**
 * EMV Payment Card common superclass.
 */
public class EMV extends Card {

	/**
	 * PAN identifier.
	 */
	public static final String PAN = "PAN_";

	/**
	 * PAN sequence number identifier.
	 */
	public static final String PSN = "PANS";

	/**
	 * Issuer specific data identifier.
	 */
	public static final String IPB = "IPB_";

	/**
	 * Issuer Application Data identifier.
	 */
	public static final String IAD = "IAD_";

	/**
	 * Cryptogram Information Data identifier.
	 */
	public static final String CID = "CID_";

	/**
	 * Application transaction counter identifier.
	 */
	public static final String ATC = "ATC_";

	public static final String TT = "TT__";

	/**
	 * Application Interchange Profile identifier.
	 */
	public static final String AIP = "AIP_";

	public static final String AA = "AA__";

	/**
	 * Card Verification Results identifier.
	 */
	public static final String CVR = "CVR_";

	/**
	 * Terminal Verification Result identifier.
	 */
	public static final String TVR = "TVR_";

	public static final String AO = "AO__";

	/**
	 * Transaction Data identifier.
	 */
	public static final String TD = "TD__";

	/**
	 * Authentication flags identifier.
	 */
	public static final String IAF = "IAF_";

	/**
	 * Unpredictable Number identifier.
	 */
	public static final String UN = "UN__";

	/**
	 * Terminal Revocation Check Capability identifier.
	 */
	public static final String TRCC = "TRCC";

	/**
	 * Terminal ECC Capability identifier.
	 */
	public static final String TECC = "TECC";

	/**
	 * De-camouflaged Data Key A identifier.
	 */
	public static final String PDKA = "PDKA";

	/**
	 * De-camouflaged Data Key B identifier.
	 */
	public static final String PDKB = "PDKB";

	/**
	 * Camouflaged Data Key A identifier.
	 */
	public static final String UDKA = "UDKA";

	/**
	 * Camouflaged Data Key B identifier.
	 */
	public static final String UDKB = "UDKB";

	/**
	 * Constructor for EMV object from specified external string.
	 *
	 * @param xs extern string for this EMV
	 */
	public EMV(final String xs) {
		super(xs);
	}
}
