package com.quateren.aotp.lib.card;

/**
 * Dynamic Passcode Authentication (DPA) common superclass.
 */
public class DPA extends CAP {

	public static final String CAPR = "CAPR";

	/**
	 * Constructor for DPA object from specified external string.
	 *
	 * @param xs extern string for this DPA
	 */
	public DPA(final String xs) {
		super(xs);
	}
}
