/*
 * Computes CAP-style passcodes on top of the EMV card fields, where process maps a mode and its
 * request values to either a cryptogram path or a TDS MAC path. Both paths run verify, then
 * updateATC (which advances and stores the counter), then build a cryptogram keyed by a session
 * key derived from the card key halves, the ATC and the unpredictable number, and finally reduce
 * it with genPasscode. Request values overwrite the matching inherited fields before the
 * cryptogram is computed.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.crypto.Crypto;
import com.aa.foundation.lib.base.crypto.Hex;
import com.quateren.aotp.lib.card.CAP;

import java.util.Hashtable;
import java.util.Vector;

public class CAPAlgo extends EMVAlgo
{

	public CAPAlgo(CAP card)
	{
		super(card);
	}

	public static final int DATA_CNT_MAX = 10;
	public static final int DATA_LEN_MAX = 10;

	public String process(Hashtable params) throws AccountException
	{
		String hexUN = null;
		String respAmount = null;
		String respCurrency = null;
		Vector vdata = new Vector();
		
		String mode = (String) params.get("mode");
		// A missing mode defaults to identify and case is ignored; anything outside the four
		// listed modes fails with E_CAP_MODE.
		mode = mode == null ? "identify" : mode.toLowerCase();

		String[] modes = { "sign", "identify", "respond", "tds" };
		boolean valid = false;
		for (String m : modes) if (mode.equals(m)) valid = true;
		if (!valid) throw err(Err.E_CAP_MODE);

		if (mode.equals("sign"))
		{
			hexUN = (String) params.get("challenge");
			respAmount = (String) params.get("amount");
			respCurrency = (String) params.get("currency");
			// Missing values are not rejected here; without an IAF the flags are not read, and verify
			// fails with 37
			if (needUN() && hexUN == null) { }
			if (iaf != null && needAA()  && respAmount == null) { }
			if (iaf != null && needTRCC()  && respCurrency == null) { }
		}
		else if (mode.equals("identify"))
		{
			// Identify 
		}
		else if (mode.equals("respond"))
		{
			hexUN = (String) params.get("challenge");
		}
		else if (mode.equals("tds"))
		{
			// Fetch TDS data
			for (int i = 0; i < DATA_CNT_MAX; i ++)
			{
				// Only keys data0 through data9 are read and gaps are skipped, so supplying just
				// data0 and data3 yields a two-element list in that order.
				String data = (String) params.get("data" + i);
				if (data != null)
					vdata.addElement(data);
			}
		}

		if (mode.equals("tds"))
			return process(vdata);
		else
			return process(hexUN, respAmount, respCurrency);
	}
	public String process(String hexUN, String respAmount, String respCurrency) throws AccountException
	{
		verify();
		updateATC();
		byte[] ac = genAC(hexUN, respAmount, respCurrency);
		String pc = genPasscode(ac);
		return pc;
	}

	public String process(Vector dataObjects) throws AccountException
	{
		verify();
		updateATC();
		byte[] mac = genTDSMac(dataObjects);
		String pc = genPasscode(mac);
		return pc;
	}

	/**
	 * The cryptogram over the card fields alone, with no request overrides, serves as both X9.19
	 * keys for a MAC over the TDS digit string, which is padded with 80 and then zeros to a
	 * multiple of 8 bytes.
	 */
	public byte[] genTDSMac(Vector vdata) throws AccountException
	{
		byte[] ac = genAC(null, null, null);
		String hexData = pad00(genTDS(vdata) + "80");
		byte[] mac = x919digest(ac, ac, hexDec(hexData));
		return mac;
	}
	
	/**
	 * Each non-null request value replaces the matching field for the rest of this object's life;
	 * it must be 1 to filler-length characters and is left-padded, e.g. challenge "1234" becomes
	 * un "00001234".
	 */
	public byte[] genAC(String hexUN, String hexAA, String hexTRCC) throws AccountException
	{
		if (hexUN != null)
			un = checkAndFix(hexUN, _UN, Err.E_CAP_UN);

		if (hexAA != null)
			aa = checkAndFix(hexAA, _AA, Err.E_CAP_AA);

		if (hexTRCC != null)
			trcc = checkAndFix(hexTRCC, _TRCC, Err.E_CAP_TRCC);
		
		// The 16-byte session key is split into the two 8-byte halves that the X9.19 digester
		// takes as separate keys.
		byte[] sk = genSK();
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		System.arraycopy(sk, 0, key1, 0, 8);
		System.arraycopy(sk, 8, key2, 0, 8);
		
		// The field order fixes the MAC input, so reordering it changes every passcode.
		byte[] ac = x919digest(key1, key2, hexDec(pad(aa + ao + tecc + tvr + trcc + td + tt + un + aip + atc + cvr)));
		return ac;
	}
	/**
	 * Appends the 80 marker and then zero-fills to a multiple of 8 bytes; DPAAlgo overrides this
	 * to drop the marker for one profile.
	 */
	public String pad(String s)
	{
		return pad00(s + "80");
	}
	
	public byte[] genSK()
	{
		// The double-length card key is expanded to three-key form as A|B|A.
		byte[] sk = genSK(hexDec(pdka + pdkb + pdka), hexDec(atc), hexDec(un));
		return sk;
	}

	public static String checkAndFix(String input, String filler, int errorCode) throws AccountException
	{
		if (input.length() == 0 || input.length() > filler.length())
			throw Err.create(errorCode);
		return fix(input, filler);
	}

	/**
	 * Each entry must be 1 to 10 characters that Long.parseLong accepts, otherwise E_CAP_TDS is
	 * thrown. Entries are joined with an F after each and a trailing F is dropped when the length
	 * is odd, so ["123", "45"] gives "123F45F" (7 chars) and then "123F45".
	 */
	public static String genTDS(Vector vdata) throws AccountException
	{
		if (vdata.size() > DATA_CNT_MAX)
			throw err(Err.E_CAP_TDS);

		for (int i = 0; i < vdata.size(); i++)
		{
			String d = (String) vdata.elementAt(i);
			if (d.length() == 0 || d.length() > DATA_LEN_MAX) throw err(Err.E_CAP_TDS);
			try { Long.parseLong(d); } catch(Exception e) {throw err(Err.E_CAP_TDS); }
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < vdata.size(); i ++)
		{
			sb.append((String) vdata.elementAt(i));
			sb.append("F");
		}

		if (sb.length() % 2 == 1)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	public static byte[] genSK(byte[] pdk, byte[] atc, byte[] un)
	{
		// The block is the first 2 ATC bytes, a marker byte, a zero byte, then the first 4 UN
		// bytes; encrypting it with marker F0 and again with 0F yields the left and right session
		// key halves.
		byte[] block = new byte[8];
		System.arraycopy(atc, 0, block, 0, 2);
		System.arraycopy(un, 0, block, 4, 4);
		block[2] = (byte) 0xf0;
		byte[] left = desEdeEnc(pdk, block);
		block[2] = (byte) 0x0f;
		byte[] right = desEdeEnc(pdk, block);
		byte[] sk = new byte[16];
		System.arraycopy(left, 0, sk, 0, 8);
		System.arraycopy(right, 0, sk, 8, 8);
		return sk;
	}

	/**
	 * A 32-digit IMK is extended to three-key form by repeating its first 16 digits, while a
	 * 48-digit key is used as is. PSN plus ICC data is right-aligned to 16 hex digits, and the
	 * result is the encryption of those 8 bytes followed by the encryption of their bitwise
	 * complement.
	 */
	public static String genCMK(String imk, String psn, String iccdata)
	{
		if (imk == null || (imk.length() != 32 && imk.length() != 48))
		{
			throw new RuntimeException("IMK wrong length");
		}
		String key = imk + (imk.length() == 48 ? "" : imk.substring(0, 16));
		String data = fix(psn + iccdata, zeros(16));

		byte[] k = Hex.decode(key);
		byte[] d = Hex.decode(data);
		byte[] notd = new byte[d.length];
		
		for (int i = 0; i < d.length; i ++)
			notd[i] = (byte)~d[i];
		
		String cmk = Hex.encode(Crypto.desEde().encrypt(k, d)) + Hex.encode(Crypto.desEde().encrypt(k, notd));
		return cmk;
		
	}
		
}
