/*
 * Converts an Account to and from an ampersand-separated key=value string. format always writes
 * version 2.0 with URL-encoded values. parse splits the pairs into a table and hands it to parseV1
 * or parseV2 by its version key; these map known keys to Account fields and store the rest as
 * attributes. Any exception during parsing becomes a null result.
 */
package com.quateren.aotp.lib;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.base.crypto.android.Base64Impl;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.net.URLDecoder;
import com.aa.foundation.lib.base.net.URLEncoder;
import com.aa.foundation.lib.base.util.StringTokenizer;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utils to serialize and deserialize an OTP Account into a printable string.
 * <p>
 * Written as version 2.0: "version=2.0&card=...&Domain=...&Name=...&Creation=...&Expiry=...&Last=...
 * &Uses=...&ProvUrl=...&LogoUrl=...&PVER=...&RSUP=..." plus one pair per attribute, every value
 * URL-encoded. Version 1.0 rows (older clients: the card and each value Base64-encoded, no version)
 * are still read.
 */
public class AccountFormatOtp
{
	public static final String VER10 = "1.0";
	public static final String VER11 = "1.1";
	public static final String VER20 = "2.0";

	/**
	 * Returns null for anything that is not an OTP account row, e.g. an Authenticator row, which
	 * has no card.
	 */
	public static Account parse(String input)
	{
		// A pair without '=' makes substring throw, and a repeated key keeps its last value; that
		// throw, like a bad number or Base64 value later, ends in the null return.
		try {
			Hashtable params = new Hashtable();
			StringTokenizer tok = new StringTokenizer(input, "&");
			for (String nv = tok.nextToken(); nv != null; nv = tok.nextToken()) {
				int equals = nv.indexOf("=");
				params.put(nv.substring(0, equals), nv.substring(equals + 1));
			}
			String version = (String) params.get("version");
			// No version key means a 1.0 row; 1.1 is read with the 2.0 rules, and any other
			// version falls through to null.
			if (version == null || version.equals(VER10))
				return parseV1(params);
			else if (version.equals(VER20) || version.equals(VER11))
				return parseV2(params);
		} catch (Exception e) {
			Log.log("Lib:AccountFormatOtp - not an OTP account: " + e);
		}
		return null;
	}

	public static String format(Account a)
	{
		StringBuffer query = new StringBuffer();
		query.append("version=" + VER20 + "&");
		// The card string comes first, then one pair per attribute, then the fixed fields; e.g. a
		// name of "My Bank" is written as "Name=My+Bank&".
		query.append(encodeParam("card", a.getString()));

		Enumeration keys = a.getAttributeNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			query.append(encodeParam(key, (String) a.getAtt().get(key)));
		}

		query.append(encodeParam("Domain", a.ns));
		query.append(encodeParam("Name", a.name));
		query.append(encodeParam("Creation", a.creationTime + ""));
		query.append(encodeParam("Expiry", a.expiryTime + ""));
		query.append(encodeParam("Last", a.lastUsed + ""));
		query.append(encodeParam("Uses", a.uses + ""));
		query.append(encodeParam("ProvUrl", a.provUrl));
		query.append(encodeParam("LogoUrl", a.logoUrl));
		query.append(encodeParam("PVER", a.getProtocolVersion()));
		// Each pair ends with '&' and the version pair is always present, so the last character
		// removed next is always an '&'.
		query.append(encodeParam("RSUP", a.isResetSupported() + ""));

		// Get rid of last "&"
		query.deleteCharAt(query.length() - 1);
		return query.toString();
	}

	private static Account parseV1(Hashtable params) throws Exception
	{
		Base64Impl base64 = new Base64Impl();
		// Version 1.0 values, the card included, are Base64 text whose decoded bytes are read as
		// UTF-8.
		Account a = new Account(new String(base64.decode((String) params.get("card")), "UTF-8"));
		a.setVersion(VER10);

		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("card") || key.equals("version"))
				continue;
			String value = new String(base64.decode((String) params.get(key)), "UTF-8");

			if (key.equals("userid"))
				a.accountId = value;
			else if (key.equals("domain"))
				a.ns = value;
			else if (key.equals("org"))
				a.org = value;
			else if (key.equals("name"))
				a.name = value;
			else if (key.equals("algo"))
				a.algo = value;
			else if (key.equals("logoUrl"))
				a.logoUrl = value;
			else if (key.equals("provUrl")) {
				// provUrl fills both provUrl and provisioningURL, as ProvUrl does in version 2.0.
				a.provUrl = value;
				a.provisioningURL = value;
			} else if (key.equals("uses"))
				a.uses = Integer.parseInt(value);
			else if (key.equals("begin"))
				a.creationTime = Long.parseLong(value);
			else if (key.equals("end"))
				a.expiryTime = Long.parseLong(value);
			else if (key.equals("last"))
				a.lastUsed = Long.parseLong(value);
			else
				a.getAtt().put(key, value);
		}
		// Version 1.0 rows carry no reset-support flag, so it is always off.
		a.setResetSupported(false);
		return a;
	}

	private static Account parseV2(Hashtable params) throws Exception
	{
		// A missing card makes decodeUTF8 get null, and the resulting exception is caught by
		// parse.
		Account a = new Account(URLDecoder.decodeUTF8((String) params.get("card")));

		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("card") || key.equals("version"))
				continue;
			String value = URLDecoder.decodeUTF8((String) params.get(key));

			if (key.equals("Domain"))
				a.ns = value;
			else if (key.equals("Name"))
				a.name = value;
			else if (key.equals("Creation"))
				a.creationTime = Long.parseLong(value);
			else if (key.equals("Expiry"))
				a.expiryTime = Long.parseLong(value);
			else if (key.equals("Last"))
				a.lastUsed = Long.parseLong(value);
			else if (key.equals("Uses"))
				a.uses = Integer.parseInt(value);
			else if (key.equals("ProvUrl")) {
				a.provUrl = value;
				a.provisioningURL = value;
			} else if (key.equals("LogoUrl"))
				a.logoUrl = value;
			else if (key.equals("RSUP")) {
				// RSUP and PVER set their Account properties and are also kept in the attribute
				// table.
				a.setResetSupported("true".equalsIgnoreCase(value));
				a.getAtt().put(key, value);
			} else if (key.equals("PVER")) {
				a.setProtocolVersion(value);
				a.getAtt().put(key, value);
			} else
				a.getAtt().put(key, value);
		}
		// Set after the loop, so a 1.1 row is marked 2.0 once read.
		a.setVersion(VER20);
		return a;
	}

	/**
	 * "key=value&" with the value URL-encoded; "" for a null value.
	 */
	private static String encodeParam(String key, String value)
	{
		// Null values are left out of the string, so on reading the matching field stays as the
		// Account constructor left it.
		if (value == null)
			return "";
		try {
			return key + "=" + URLEncoder.encodeUTF8(value) + "&";
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error formatting account - " + e.getMessage());
		}
	}
}
