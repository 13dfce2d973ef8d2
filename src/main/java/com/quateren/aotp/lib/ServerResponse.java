/*
 * Reads a server reply with plain string searches and offers static helpers for account URLs, OTP
 * parameter and generator selection, bit extraction, a digest-based keystream, URL decoding and
 * byte hashing. The constructor reads status first. Only a status containing "success" leads on to
 * the account fields and protocol version; any other status reads just msg. Missing required
 * elements, a non-numeric expiry or a start tag without its end tag become OTPException code 43.
 * formatAccount always writes the 2.0 format, which parseAccount reads back through
 * parseAccountV2.
 */
package com.quateren.aotp.lib;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import com.quateren.aotp.lib.generator.DualKeyGenerator;
import com.quateren.aotp.lib.generator.HotpGenerator;
import com.quateren.aotp.lib.generator.McGenerator;
import com.quateren.aotp.lib.generator.OtpGenerator;
import com.quateren.aotp.lib.generator.TotpGenerator;
import com.quateren.aotp.lib.generator.VisaGenerator;
import com.quateren.aotp.lib.query.DualKeyParams;
import com.quateren.aotp.lib.query.HotpParams;
import com.quateren.aotp.lib.query.McParams;
import com.quateren.aotp.lib.query.QueryString;
import com.quateren.aotp.lib.query.TotpParams;
import com.quateren.aotp.lib.query.VisaParams;
import com.quateren.base.codec.UrlEncoder;
import com.quateren.base.crypto.Base64Codec;
import com.quateren.base.crypto.Digest;
import com.quateren.base.crypto.DigestFactory;
import com.quateren.base.text.Tokenizer;

public class ServerResponse {
	/**
	 * Stays true unless the constructor sees a status without "success".
	 */
	public boolean success = true;

	/** Account id */
	public String accountId;

	/** Display name */
	public String displayName;

	/** Logo URL */
	public String logoUrl;

	/** Expiry, numeric when present */
	public String expiry;

	/** Algorithm type */
	private String algoType;

	/** Value of the cs element */
	public String challengeSeed;

	/** Error message of a failed response **/
	public String message;

	/** Status element */
	private String status;

	/** Protocol version */
	public String protocolVersion;

	/** Value of the resetsupport element **/
	public String resetSupported;

	// Static Methods to parse/encode Account URLs

	public static Account parseAccount(String url) {
		// Pairs are split on "&" and at the first "="; a pair with no "=" makes the whole result
		// null, and for a repeated name the later value wins.
		Hashtable params = new Hashtable();

		Tokenizer tok = new Tokenizer(url, "&");
		while (true) {
			String nv = tok.nextToken();
			if (nv == null)
				break;

			int equals = nv.indexOf("=");
			if (equals == -1)
				return null;
			String n = nv.substring(0, equals);
			String v = nv.substring(equals + 1);
			params.put(n, v);
		}

		// A missing version or "1.0" selects the Base64 format, and "1.1" or "2.0" selects the
		// URL-encoded one. Any other version, or any exception from the parsers such as a
		// non-numeric Uses, yields null.
		String version = (String) params.get("version");
		Account a = null;

		try {
			if (version == null || version.equals("1.0")) {
				a = parseAccountV1(params);
			}
			else if(version.equals("2.0")||version.equals("1.1")){
				a = parseAccountV2(params);
			}
		} catch (Exception e) {
		}
		return a;
	}

	public static String formatAccount(Account a) {
		return buildAccountV2(a);
	}

	/**
	 * In the 1.0 format the card and every other value are Base64; known lower-case keys fill
	 * fields and any other key goes to setAttribute.
	 */
	private static Account parseAccountV1(Hashtable params) {
		String card = (String) params.get("card");

		// card is Base64-encoded
		String cardStr = new String(Base64Codec.decode(card));

		// parse the card string
		Account a;
		try {
			a = new Account(cardStr);
		} catch (Exception e) {
			throw new RuntimeException("Error parsing account - "
					+ e.getMessage());
		}
		a.version = "1.0";

		Enumeration keys = params.keys();
		for (; keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.equals("card") || key.equals("version"))
				continue;
			String e64 = (String) params.get(key);

			// param is Base64-encoded
			byte[] paramData = Base64Codec.decode(e64);

			if (key.equals("userid")) {
				a.accountId = new String(paramData);
			} else if (key.equals("domain")) {
				a.ns = new String(paramData);
			} else if (key.equals("org")) {
				a.org = new String(paramData);
			} else if (key.equals("name")) {
				a.name = new String(paramData);
			} else if (key.equals("algo")) {
				a.algo = new String(paramData);
			} else if (key.equals("logoUrl")) {
				a.logoUrl = new String(paramData);
			} else if (key.equals("provUrl")) {
				a.provUrl = new String(paramData);
				a.provisioningURL = new String(paramData);	
			} else if (key.equals("uses")) {
				a.uses = Integer.parseInt(new String(paramData));
			} else if (key.equals("begin")) {
				a.creationTime = Long.parseLong(new String(paramData));
			} else if (key.equals("end")) {
				a.expiryTime = Long.parseLong(new String(paramData));
			} else if (key.equals("last")) {
				a.lastUsed = Long.parseLong(new String(paramData));
			} else {
				try {
					a.setAttribute(key, new String(paramData));
				} catch (OTPException e) {
					throw new RuntimeException("Error parsing account - "
							+ e.getMessage());
				}
			}
			// This runs once for each extra parameter, so a URL with only card and version keeps
			// the value the Account constructor set.
			a.isResetSupported = false;
		}

		return a;
	}

	/**
	 * The 2.0 format uses capitalised keys. RSUP and PVER fill fields and are also copied into
	 * att.
	 */
	private static Account parseAccountV2(Hashtable params) {
		// card is URL-encoded
		String card = (String) params.get("card");
		Account a;
		try {
			String cardStr = urlDecode(card);
			a = new Account(cardStr);
		} catch (Exception e) {
			throw new RuntimeException("Error parsing account"
					+ e.getMessage());
		}

		Enumeration keys = params.keys();
		for (; keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.equals("card") || key.equals("version"))
				continue;

			// param URLEncode(string)
			String param = (String) params.get(key);
			String paramStr;
			try {
				paramStr = urlDecode(param);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Error parsing account - "
						+ e.getMessage());
			}

			if (key.equals("Domain")) {
				a.ns = paramStr;
			} else if (key.equals("Name")) {
				a.name = paramStr;
			} else if (key.equals("Creation")) {
				a.creationTime = Long.parseLong(paramStr);
			} else if (key.equals("Expiry")) {
				a.expiryTime = Long.parseLong(paramStr);
			} else if (key.equals("Last")) {
				a.lastUsed = Long.parseLong(paramStr);
			} else if (key.equals("Uses")) {
				a.uses = Integer.parseInt(paramStr);
			} else if (key.equals("ProvUrl")) {
				a.provUrl = paramStr;
				a.provisioningURL = paramStr;
			} else if (key.equals("LogoUrl")) {
				a.logoUrl = paramStr;
			} else if (key.equals("RSUP")) {
				// Only the text "true", in any letter case, enables reset support.
				a.isResetSupported = "true".equalsIgnoreCase(paramStr);
				a.att.put(key,paramStr);
			} else if (key.equals("PVER")) {
				a.protocolVersion = paramStr;
				a.att.put(key,paramStr)	;
			} else {
				try {
					a.setAttribute(key, paramStr);
				} catch (Exception e) {
					throw new RuntimeException("Error parsing account - "
							+ e.getMessage());
				}
			}
		}
		// The account is marked 2.0 even when the URL said 1.1.
		a.version = "2.0";
		return a;
	}

	/**
	 * The output is version first, then card, then the attributes, then the fixed fields. If an
	 * attribute shares a fixed key, parseAccount keeps the later, fixed value.
	 */
	private static String buildAccountV2(Account a) {
		String card = "";
		try {
			card = a.getString();
		} catch (Exception e) {
			throw new RuntimeException("Error formatting account - "
					+ e.getMessage());
		}

		StringBuffer query = new StringBuffer();
		query.append("version=2.0&");
		query.append(encodeParam("card", card));

		// Append all attributes
		Enumeration keys = a.getAttributeNames();
		for (; keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			try {
				query.append(encodeParam(key, a
						.getAttribute(key)));
			} catch (OTPException e) {
				throw new RuntimeException("Error formatting account - "
						+ e.getMessage());
			}
		}

		query.append(encodeParam("Domain", a.ns));
		query.append(encodeParam("Name", a.name));
		query.append(encodeParam("Creation", a.creationTime + ""));
		query.append(encodeParam("Expiry", a.expiryTime + ""));
		query.append(encodeParam("Last", a.lastUsed + ""));
		query.append(encodeParam("Uses", a.uses + ""));
		query.append(encodeParam("ProvUrl", a.provUrl));
		query.append(encodeParam("LogoUrl", a.logoUrl));
		query.append(encodeParam("PVER", a.protocolVersion));
		query.append(encodeParam("RSUP", a.isResetSupported + ""));

		// Get rid of last "&"
		query.deleteCharAt(query.length() - 1);

		return query.toString();
	}

	/**
	 * A null value yields "", so absent fields leave no key at all.
	 */
	private static String encodeParam(String key, String value) {
		try {
			if (value == null)
				return "";

			return key + "=" + UrlEncoder.encode(value)
					+ "&";
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error formatting account - "
					+ e.getMessage());
		}
	}

	/**
	 * TYPE is matched case-insensitively and selects the parameter subclass, which reparses the
	 * same query string. A missing or unknown TYPE gives code 36, and a null query gives code 37.
	 */
	public static QueryString createOtp(String qs) throws OTPException {
		if (qs == null)
			throw Err.create(37);

		QueryString o = new QueryString(qs);
		String mode = o.getParam("TYPE");
		if (mode == null)
			throw Err.create(36);

		if (qs == null)
			throw Err.create(37);

		mode = mode.toLowerCase();
		if (mode.equals("hotp")) {
			o = new HotpParams(qs);
		} else if (mode.equals("totp")) {
			o = new TotpParams(qs);
		} else if (mode.equals("emv")) {
			o = new DualKeyParams(qs);
		} else if (mode.equals("mc")){
			o= new McParams(qs);
		} else if (mode.equals("visa")){
			o=new VisaParams(qs);
		}
		else
			throw Err.create(36);

		return o;
	}

	/**
	 * Each cast needs sq to be the subclass that createOtp builds for the same TYPE; any other
	 * QueryString fails with ClassCastException.
	 */
	public static OtpGenerator convertOtp(QueryString sq)
			throws OTPException {
		String  mode=sq.getParam("TYPE");
		
		if (mode==null)
			throw Err.create(36);
		mode=mode.toLowerCase();
		
		OtpGenerator o;
		if (mode.equals("hotp")) { 
			o = new HotpGenerator(
					(HotpParams) sq);
		}
		else if (mode.equals("totp")){
			o = new TotpGenerator(
					(TotpParams) sq);
		}
		else if (mode.equals("emv")){
			o=new DualKeyGenerator((DualKeyParams) sq);
		}
		else if (mode.equals("mc")){
			o=new McGenerator((McParams) sq);
		}
		else if (mode.equals("visa")){
			o=new VisaGenerator((VisaParams) sq);
		}
		 else
			throw Err.create(36);
		return o;

	}

	/**
	 * Collects the bits of value that are set in bitMask, packed from the
	 * least significant end of the result.
	 */
	public static byte[] extractMaskedBits(byte[] value, byte[] bitMask) throws OTPException  {

		
        if (bitMask.length > value.length) {
            throw Err.create(37);
        }
            
		// newMask has value.length bytes: the mask is copied to the front and the rest stays zero,
		// so value bytes beyond the mask contribute nothing.
		byte[] newMask=new byte[bitMask.length +(value.length-bitMask.length)];
		System.arraycopy(bitMask,0,newMask,0,bitMask.length);
		
		int setBits=0;
		for (int i=0;i<newMask.length;i++)
		{
			byte maskByte=newMask[i];
			for(int bit=0;bit<8;bit++)
			{
				int tempInt=maskByte>>bit & 0x1;
				if(tempInt==0x1)
						setBits++;
			}
		}
			
		// The count of set bits is rounded up to whole bytes. For example, 11 set bits give a skew
		// of 5, 16 padded bits and a 2-byte result; 16 set bits give a skew of 0.
		int skewBits=(8-(setBits%8))%8;
		int paddedBits=skewBits+setBits;

		byte[] response=new byte[paddedBits/8];
		
		// The scan runs from the last byte, bit 0 upward, filling the result from its last byte's
		// low bit. For value {0xAB} and mask {0x0F}, bits 0 to 3 of 0xAB give {0x0B}.
		int inputCount=response.length-1;
		int outputCount=0;
		for(int i=newMask.length-1;i>=0;i-- )
		{
			byte maskByte=newMask[i];
			byte valueByte=value[i];
			for(int bit=0;bit<8;bit++)
			{
				int maskBit=maskByte>>bit & 0x1;
				
		
				if(maskBit==0x1){
					// The & 0x1 keeps only the shifted bit, so sign extension of a negative byte
					// does not change it.
					int maskShift=(int)(valueByte>>bit & 0x1);
					int maskOut=maskShift<<outputCount;
					byte responseByte=(byte) maskOut;
					response[inputCount] |=responseByte;
					outputCount++;
					if(outputCount==8)
					{
						outputCount=0;
						inputCount--;
					}
				}
			}
		}
		return response;
	
	}

	/**
	 * The keystream is the digest of key followed by a 4-byte big-endian counter starting at 0,
	 * with blocks joined and cut to msg.length and then XORed. Applying it twice with the same key
	 * restores msg; with a 20-byte digest, a 45-byte msg uses counters 0 to 2, taking 5 bytes of
	 * the last block.
	 */
	public static byte[] applyKeystream(byte[] msg, byte[] key) {
		byte[] out = new byte[msg.length];

		// generate enough bytes to cover msg

		int keyStreamLen = msg.length;
		byte[] blockCounterBytes = new byte[4]; // [0,0,0,0] [0,0,0,1] ...

		int offset = 0, i = 0;
		byte[] k = new byte[keyStreamLen];
		Digest prf = DigestFactory.getInstance(1);
		while (offset < keyStreamLen) {
			// Do 4 byte big endian number
			blockCounterBytes[0] = (byte) (i >>> 24);
			blockCounterBytes[1] = (byte) (i >> 16);
			blockCounterBytes[2] = (byte) (i >> 8);
			blockCounterBytes[3] = (byte) i;

			// The same Digest instance is reused for each block, so it must be cleared before
			// hashing the next counter.
			prf.reset();
			prf.update(key);
			prf.update(blockCounterBytes);
			byte[] kn = prf.digest();

			// Copy key bytes into keystream array
			if (kn.length + offset > keyStreamLen) {
				System.arraycopy(kn, 0, k, offset, keyStreamLen - offset);
				offset = keyStreamLen;
			} else {
				System.arraycopy(kn, 0, k, offset, kn.length);
				offset += kn.length;
			}
			i++;
		}

		// XOR key with message
		for (int j = 0; j < msg.length; j++) {
			out[j] = (byte) (msg[j] ^ k[j]);
		}

		return out;
	}

	/**
	 * Decode the params of a GET url according to standard URL encoding rules.
	 * 
	 * @return the decoded string
	 */
	public static String urlDecode(String s) throws UnsupportedEncodingException {
		
		// A '+' becomes a space and %XX becomes that byte; other chars are written as their low 8
		// bits. The bytes are then read as UTF-8, so %C3%A9 becomes one char. A '%' with fewer
		// than two following chars, or non-hex digits after it, throws.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (c == '+')
				c = ' ';

			if (c == '%') {
				String hex = s.substring(i + 1, i + 3);
				c = (char) Integer.parseInt(hex, 16);
				i += 2;
			}

			buf.write(c);
		}
		
		byte buffArray[] = buf.toByteArray();
		return new String(buffArray,"utf-8");
	}

	/**
	 * Only the five standard entities are replaced; any other '&' is kept as is.
	 */
	private static String unescapeXml(String s) {
		if (s.indexOf('&') == -1)
			return s;

		int starti = 0, idx;
		StringBuffer buf = new StringBuffer();
		while ((idx = s.indexOf('&', starti)) != -1) {
			buf.append(s.substring(starti, idx));
			if (s.startsWith("&lt;", idx)) {
				buf.append('<');
				starti = idx + 4;
			} else if (s.startsWith("&amp;", idx)) {
				buf.append('&');
				starti = idx + 5;
			} else if (s.startsWith("&gt;", idx)) {
				buf.append('>');
				starti = idx + 4;
			} else if (s.startsWith("&quot;", idx)) {
				buf.append('"');
				starti = idx + 6;
			} else if (s.startsWith("&apos;", idx)) {
				buf.append('\'');
				starti = idx + 6;
			} else {
				buf.append('&');
				starti = idx + 1;
			}
		}

		return buf.append(s.substring(starti)).toString();
	}

	/**
	 * The same reference, or two nulls, counts as equal; otherwise the lengths and then each byte
	 * must match.
	 */
	public static boolean bytesEqual(byte[] a, byte[] b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.length != b.length)
			return false;
		for (int i = 0; i != a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/**
	 * Null hashes to 0. Otherwise r starts at length+1 and folds bytes from last to first as r*257
	 * XOR byte, with int overflow wrapping. For {1}: r=2, then 514^1=515.
	 */
	public static int hashBytes(byte[] b) {
		if (b == null)
			return 0;
		int r = b.length + 1;
		int i = b.length;
		while (--i >= 0) {
			r = r * 257 ^ b[i];
		}
		return r;
	}

	public ServerResponse(String data) throws OTPException {
		status = getXmlElementOrFail(data, "status");

		// If malformed message exception
		if (status == null) {
			throw Err.create(43);
		}

		// Any status text that contains "success" counts as a successful response.
		if(status.indexOf("success")==-1)
		{
			// status is false
			success = false;
			message = getXmlElementOrFail(data, "msg");
		} else {
			// status is true
			message = "";
			accountId = getXmlElementOrFail(data, "aid");
			displayName = getXmlElementOrFail(data, "displayName");
			logoUrl = getXmlElementOrFail(data, "logoUrl");
			// Expiry is optional, but when present it must parse as a long.
			expiry = getXmlElementOrFail(data, "expiry");
			if(expiry!=null){
				try{
					Long.parseLong(expiry);
				}catch (Exception e) {
					throw Err.create(43);
				}			
			}
			algoType = getXmlElementOrFail(data, "algoType");
			challengeSeed = getXmlElementOrFail(data, "cs");

			// the version is taken from the xmlns attribute of the response tag, 1.0 by default
			String version1 = getXmlAttribute(data, "response", "xmlns");
			if(version1!=null)
			{
				if(version1.endsWith("1.0"))
				{
					protocolVersion = "1.0";
				}else if(version1.endsWith("2.0"))
				{
					protocolVersion="2.0";
				}else{
					protocolVersion="1.0";
					System.out.println("Unsupported Protocol version: "+version1 +" - Falling back to default :Version 0");
				}
			}else{
				protocolVersion="1.0";
				System.out.println("Protocol version missing! Falling back to default :Version 0 ");
			}

			// all of these are required
			if (accountId == null || displayName == null || logoUrl == null
					|| algoType == null || challengeSeed == null) {
				throw Err.create(43);
			}
			try {
				// A missing element yields null rather than an exception; only a malformed one
				// falls back to "false".
				resetSupported = getXmlElementOrFail(data, "resetsupport");

			} catch (Exception p) {
				p.printStackTrace();
				resetSupported="false";
			}

		}
	}

	/**
	 * Reads the MPL counter that follows the "::MPL_=" marker.
	 * @param data
	 * @return the counter; 0 when roaming or not a number, -1 when the marker is missing
	 */
	public static int parseMplCounter(String data) {
		// For "...::MPL_=5::..." the result is 5. It is 0 when roam is true, when the text is not
		// an integer or on any other exception, and -1 when the marker or the closing "::" after
		// it is missing.
		int mplCounter = 0;
		try {
			String roam = getXmlElement(data, "roam");
			if (roam != null && roam.equalsIgnoreCase("true")) {
				return mplCounter;
			} else {
				String mplMatcher = "::MPL_=";
				int startIndex = data.indexOf(mplMatcher);
				int endIndex = data.indexOf("::", mplMatcher.length()
						+ startIndex);
				if (startIndex >= 0 && endIndex >= 0) {
					String mplString = data.substring(startIndex
							+ mplMatcher.length(), endIndex);
					try {
						mplCounter = Integer.parseInt(mplString);
					} catch (Exception e) {
					}
				} else
					return -1;
			}
		} catch (Exception e) {
		}

		return mplCounter;
	}

	/**
	 * The element is read from the first start tag to the first end tag anywhere in the text, and
	 * the start tag must have no attributes. For example, "<a>x&amp;y</a>" gives "x&y".
	 */
	public static String getXmlElement(String xml, String tag) {
		// build the start and end xml tags
		String startTag = '<' + tag + '>';
		String endTag = "</" + tag + '>';

		// position of the start tag
		int startIdx = xml.indexOf(startTag);
		if (startIdx == -1)
			return null;

		// position of the end tag
		int endIdx = xml.indexOf(endTag);
		if (endIdx == -1)
			throw new RuntimeException("Error parsing XML - missing " + endTag);

		String response = xml.substring(startIdx + startTag.length(), endIdx);
		return unescapeXml(response);
	}

	/**
	 * Reads an attribute value from the first occurrence of a tag.
	 * @param xml the xml data
	 * @param tag the tag name (e.g. response)
	 * @param attribute name of the attribute
	 * @return value of the attribute, or null when it is missing or cannot be read
	 */
	private static String getXmlAttribute(String xml, String tag, String attribute) {
		// The attribute text lies between "<tag" and the next ">". The value starts after the name
		// plus the two chars =" and runs to the next quote, so <response xmlns="urn:x:2.0"> gives
		// "urn:x:2.0". Any index failure gives null.
		String value = null;

		try {
			// position of the tag
			int startIdx = xml.indexOf("<" + tag);
			
			// position of the closing >
			int endIdx = xml.indexOf(">", startIdx);

			String all = xml.substring(startIdx + tag.length() + 1, endIdx);
			
			// position of the attribute
			int attrIdx = all.indexOf(attribute );
			if (attrIdx != -1) {
				value = all.substring(attrIdx + attribute.length() + 2,
						all.indexOf("\"", attrIdx + attribute.length() + 2));			
			}
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Runtime errors from getXmlElement, such as a missing end tag, become OTPException code 43.
	 */
	private static String getXmlElementOrFail(String xml, String tag)
	throws OTPException
{
try {
return getXmlElement(xml, tag);
}
catch (Exception e) {
throw Err.create(43, e);
}
}
}
