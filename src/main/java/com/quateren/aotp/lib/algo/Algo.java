/*
 * Abstract base for passcode generators: each subclass reads its inputs from the Card given at
 * construction and implements process to turn a table of request parameters into a passcode
 * string. Shared static helpers wrap hex conversion, the X9.19 MAC and triple-DES encryption from
 * the foundation crypto library, error creation, and fixed-width zero padding.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.crypto.Crypto;
import com.aa.foundation.lib.base.crypto.Hex;
import com.quateren.aotp.lib.card.Card;

import java.util.Hashtable;

public abstract class Algo
{
	
	/**
	 * Rejects null or empty values with the given error code; subclasses call it to confirm that
	 * required card attributes are present before computing anything.
	 */
	public static void check(String string, int errorId) throws AccountException
	{
		if (string == null || string.length() == 0)
			throw err(errorId);
	}
	
	public abstract String process(Hashtable params) throws AccountException;
	
	protected Card card;
	
	public Algo(Card card)
	{
		this.card = card;
	}

	protected String get(String attr)
	{
		return card.get(attr);
	}

	protected String get(String attr, String def)
	{
		String retVal = get(attr);
		return retVal != null ? retVal : def;
	}

	protected static String zeros(int length)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i ++)
			sb.append("0");
		return sb.toString();
	}
	
	protected static String hexEnc(byte[] data)
	{
		return Hex.encode(data);
	}

	protected static byte[] hexDec(String data)
	{
		return Hex.decode(data);
	}

	protected static byte[] x919digest(byte[] key1, byte[] key2, byte[] data)
	{
            return Crypto.x919Digester().digest(key1, key2, data);
	}

	protected static byte[] desEdeEnc(byte[] key, byte[] data)
	{
            return Crypto.desEde().encrypt(key, data);
	}
	
	protected static AccountException err(int code)
	{
		return Err.create(code);
	}
	
	protected static AccountException err(int code, Throwable t)
	{
		return Err.create(code, t);
	}


	/**
	 * Left-pads with the filler and keeps the last filler.length() characters, so data is
	 * right-aligned: fix("1a", "0000") gives "001a", while overlong data is cut from the left,
	 * e.g. fix("12345", "0000") gives "2345".
	 */
	protected static String fix(String data, String zeros)
	{
		String t = zeros + data;
		return t.substring(t.length() - zeros.length());
	}
	
}
