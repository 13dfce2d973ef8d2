/*
 * Holds the EMV-style card fields as hex strings and turns them into a numeric or base-32
 * passcode. The constructor loads each field from the card with defaults as fallback; process then
 * runs verify, updateATC, genAC and genPasscode in that order, so the counter is bumped and saved
 * to the card before the cryptogram uses it. Bit flags in the first IAF byte decide whether the
 * PSN is prepended and whether the output is alphanumeric.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.quateren.aotp.lib.card.EMV;

import java.util.Hashtable;

public class EMVAlgo extends Algo
{
	public static final String _CVR = "800001240000";
	public static final String _IPB = "80007FFFFF00000000000000000020A9EE0000";
	public static final String _AIP = zeros(4);
	public static final String _ATC = zeros(4);
	public static final String _CID = zeros(2);
	public static final String _IAF = zeros(2);
	public static final String _AO = zeros(12);
	public static final String _TD = zeros(6);
	public static final String _TECC = zeros(4);
	public static final String _TT = zeros(2);
	public static final String _TVR = "8" + zeros(9);
	public static final String _AA = zeros(12);
	public static final String _UN = zeros(8);
	public static final String _TRCC = zeros(4);

	/**
	 * For example, iaf "40" sets only IAF_PSN, so the PSN is prepended to the passcode input and
	 * output stays decimal.
	 */
	public static final byte IAF_PSN = (byte) (1 << 6);
	public static final byte IAF_AA = (byte) (1 << 7);
	public static final byte IAF_ALPHA = (byte) (1 << 4);
	public static final byte IAF_TRCC = (byte) (1 << 5);

	protected String cvr;
	protected String ipb;
	protected String aip;
	protected String cid;
	protected String ao;
	protected String iad;
	protected String iaf;
	protected String td;
	protected String tt;
	protected String tvr;
	protected String pan;
	protected String psn;
	protected String tecc;
	protected String aa;
	protected String trcc;
	protected String un;
	protected String atc;
	protected String pdka;
	protected String pdkb;

	public EMVAlgo(EMV card)
	{
		super(card);

		aip = get(EMV.AIP, _AIP);
		atc = get(EMV.ATC, _ATC);
		cid = get(EMV.CID, _CID);
		iaf = get(EMV.IAF);
		ipb = get(EMV.IPB);

		// Defaults apply only when both IAF and IPB are absent; if just one is set, the other
		// stays null and verify rejects it with E_WRONG_CS.
		if (iaf == null && ipb == null)
		{
			this.iaf = _IAF;
			this.ipb = _IPB;
		}

		iad = get(EMV.IAD);
		pan = get(EMV.PAN);
		psn = get(EMV.PSN);
		pdka = get(EMV.PDKA);
		pdkb = get(EMV.PDKB);
		ao = get(EMV.AO, _AO);
		cvr = get(EMV.CVR, _CVR);
		td = get(EMV.TD, _TD);
		tecc = get(EMV.TECC, _TECC);
		tt = get(EMV.TT, _TT);
		tvr = get(EMV.TVR, _TVR);
		aa = get(EMV.AA, _AA);
		trcc = get(EMV.TRCC, _TRCC);
		un = get(EMV.UN, _UN);
		
	}

	public void verify() throws AccountException
	{
		check(aip, Err.E_WRONG_CS); check(atc, Err.E_WRONG_CS); check(cid, Err.E_WRONG_CS);
		check(iaf, Err.E_WRONG_CS); check(ipb, Err.E_WRONG_CS);
		check(iad, Err.E_WRONG_CS); check(pan, Err.E_WRONG_CS); if (needPSN()) check(psn, Err.E_WRONG_CS);
		check(pdka, Err.E_WRONG_CS); check(pdkb, Err.E_WRONG_CS); check(ao, Err.E_WRONG_CS);
		check(cvr, Err.E_WRONG_CS); check(td, Err.E_WRONG_CS); check(tecc, Err.E_WRONG_CS);
		check(tt, Err.E_WRONG_CS); check(tvr, Err.E_WRONG_CS); check(aa, Err.E_WRONG_CS);
		check(un, Err.E_WRONG_CS); check(trcc, Err.E_WRONG_CS);
	}

	public String process(Hashtable params) throws AccountException
	{
		return process();
	}
	public String process() throws AccountException
	{
		verify();
		updateATC();
		byte[] ac = genAC();
		String pc = genPasscode(ac);
		return pc;
	}

	/**
	 * The ATC is parsed as hex and capped: at 65535 (FFFF) it throws E_CAP_ATC instead of
	 * wrapping. Otherwise it is incremented, re-padded to 4 digits (e.g. "00ff" becomes "0100")
	 * and written back to the card.
	 */
	public void updateATC()
	{
		int num = Integer.parseInt(atc, 16);
		
		if( num >= 65535 )
			throw err(Err.E_CAP_ATC);
		
		num ++;
		
		atc = Integer.toString(num, 16);
		atc = fix(atc, _ATC);
		card.set(EMV.ATC, atc);
	}

	public byte[] genAC()
	{
		// Unlike CAPAlgo, this MAC is keyed directly with the card key halves and zero-padded
		// without an 80 marker.
		String base = aa + ao + tecc + tvr + trcc + td + tt + un + aip + atc + cvr;
		base = pad00(base);
		return x919digest( hexDec(pdka), hexDec(pdkb), hexDec(base) );
	}

	public String genPasscode(byte[] ac) throws AccountException
	{
		// CID, ATC, the cryptogram and IAD, optionally preceded by the PSN, are concatenated as
		// hex; the IPB mask then selects which bits survive, and those bits read as one big-endian
		// number are formatted as the passcode.
		String ocr = cid + atc + hexEnc(ac) + (iad);
		if (needPSN())
			ocr = psn + ocr;
		byte[] input = hexDec(ocr);
                byte[] reduced = Reducer.reduce( input, hexDec(ipb) );
		long total = Long.parseLong( hexEnc( reduced ), 16);
                return needAlpha() ? Formatter.toBase32(total) : Formatter.toBase10(total);
	}
	
        /**
         * Makes the hex length even, then appends zero digits up to whole 8-byte blocks: 11 digits
         * become 12 (6 bytes) and then 16, while exactly 16 digits get nothing added.
         */
        public static String pad00(String data)
        {
            int length = data.length();
            StringBuffer result = new StringBuffer();
            result.append(data);
            if(length % 2 == 1)
            {
                result.append("0");
                length++;
            }
            result.append( zeros((8 - (length / 2) % 8) % 8 * 2) );
            return result.toString();
        }

	public boolean needUN()
	{
	    return true;
	}

	public boolean needAA()
	{
		return (hexDec(iaf)[0] & IAF_AA) != 0;
	}

	public boolean needAlpha()
	{
		return (hexDec(iaf)[0] & IAF_ALPHA) != 0;
	}

	public boolean needPSN()
	{
		return (hexDec(iaf)[0] & IAF_PSN) != 0;
	}

	public boolean needTRCC()
	{
		return (hexDec(iaf)[0] & IAF_TRCC) == 0;
	}

}
