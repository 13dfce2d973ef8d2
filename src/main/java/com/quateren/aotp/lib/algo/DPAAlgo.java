/*
 * Variant of the CAP calculation selected by a profile read from the card, defaulting to vis140.
 * Its verify checks only that the profile is one of the two known values and does not run the
 * inherited field checks, while pad and genSK switch their behaviour on the profile.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.crypto.Hex;
import com.quateren.aotp.lib.card.DPA;

import java.util.Hashtable;

public class DPAAlgo extends CAPAlgo
{
	public static final String CP_VIS140 = "vis140";
	public static final String CP_CVN5 = "cvn5";

	public static final String _IPB = "003FFFFFFF0000000000000000000020B938";
	public static final String _AIP = "1000";
	public static final String _TD = "010101";
	public static final String _IAF = "00";

	private String profile;

	public DPAAlgo(DPA dpa)
	{
		super(dpa);
		profile = get(DPA.CAPR);
		profile = profile != null ? profile : CP_VIS140;
	}

	public String process(Hashtable params) throws AccountException
	{
		return super.process(params);
	}

	public void verify() throws AccountException
	{
		check(profile, Err.E_WRONG_CS);
		if (!profile.equals(CP_VIS140) && !profile.equals(CP_CVN5))
			throw err(Err.E_WRONG_CS);
	}
	
	public String pad(String s)
	{
		if (profile.equals(CP_CVN5))
			return super.pad(s);
		else
			return pad00(s);
	}

	public byte[] genSK()
	{
		// cvn5 derives a session key from A|B|A, the ATC and the default _UN constant rather than
		// any request challenge; vis140 uses the two key halves directly as the 16-byte X9.19 key.
		return profile.equals(CP_CVN5) ? 
			genSK(hexDec(pdka + pdkb + pdka), hexDec(atc), hexDec(_UN)) : 
			genSK(pdka + pdkb);
	}	

	public static byte[] genSK(String pdk)
	{
		return Hex.decode(pdk);
	}
}
