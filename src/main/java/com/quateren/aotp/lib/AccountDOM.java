package com.quateren.aotp.lib;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.txt.XMLFormat;
import com.quateren.aotp.lib.card.Card;

/**
 * Parser for the provisioning response of an OTP account.
 */
public class AccountDOM
{
	public boolean successful = true;
	public String status;
	public String msg;
	public String aid;
	public String displayName;
	public String logoUrl;
	public String expiry;
	public String algoType;
	public String cs;
	public String resetsupport;
	public String protocolVersion;
	public int pinType;

	/**
	 * A missing status, a malformed element, a non-numeric expiry or a success without aid,
	 * displayName, logoUrl, algoType or cs fails with error 43. Any status that contains "success"
	 * counts as success; otherwise only msg is read.
	 */
	public AccountDOM(String xml) throws AccountException
	{
		status = getXmlContentOrFail(xml, "status");
		if (status == null)
			throw Err.create(Err.E_PROC_XML);

		if (status.indexOf("success") == -1) {
			successful = false;
			msg = getXmlContentOrFail(xml, "msg");
			return;
		}
		msg = "";
		aid = getXmlContentOrFail(xml, "aid");
		displayName = getXmlContentOrFail(xml, "displayName");
		logoUrl = getXmlContentOrFail(xml, "logoUrl");
		expiry = getXmlContentOrFail(xml, "expiry");
		if (expiry != null) {
			try {
				Long.parseLong(expiry);
			} catch (Exception e) {
				throw Err.create(Err.E_PROC_XML);
			}
		}
		algoType = getXmlContentOrFail(xml, "algoType");
		cs = getXmlContentOrFail(xml, "cs");

		// The version is the end of the response's xmlns: 2.0, else 1.0.
		String ns = getAttributeForTag(xml, "response", "xmlns");
		protocolVersion = (ns != null && ns.endsWith("2.0")) ? "2.0" : "1.0";

		if (aid == null || displayName == null || logoUrl == null || algoType == null || cs == null)
			throw Err.create(Err.E_PROC_XML);

		try {
			resetsupport = getXmlContentOrFail(xml, "resetsupport");
		} catch (Exception e) {
			resetsupport = "false";
		}

		// PIN type from the card string's PTYP, alphanumeric (0) when missing or not a number.
		try {
			pinType = Integer.parseInt(new Card(cs).get("PTYP"));
		} catch (Exception e) {
			pinType = 0;
		}
	}

	/**
	 * The minimum PIN length the response asks for: 0 for a roaming account (its key is already
	 * masked with the PIN) or a value that is not a number, the card string's ::MPL_=n:: value, or
	 * -1 when there is none.
	 */
	public static int requiredPIN(String xml)
	{
		try {
			String roam = getXMLContent(xml, "roam");
			if (roam != null && roam.equalsIgnoreCase("true"))
				return 0;
		} catch (Exception e) {
		}
		String marker = "::MPL_=";
		int start = xml.indexOf(marker);
		int end = start < 0 ? -1 : xml.indexOf("::", start + marker.length());
		if (start < 0 || end < 0)
			return -1;
		try {
			return Integer.parseInt(xml.substring(start + marker.length(), end));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Text between the first <tag> and the first </tag>, with XML entities decoded; null when the
	 * opening tag is missing. A missing closing tag throws.
	 */
	public static String getXMLContent(String xml, String tag)
	{
		String startElement = "<" + tag + ">";
		String endElement = "</" + tag + ">";
		int start = xml.indexOf(startElement);
		if (start == -1)
			return null;
		int end = xml.indexOf(endElement);
		if (end == -1)
			throw new RuntimeException("Error parsing XML - missing " + endElement);
		return XMLFormat.parse(xml.substring(start + startElement.length(), end));
	}

	private static String getXmlContentOrFail(String xml, String tag) throws AccountException
	{
		try {
			return getXMLContent(xml, tag);
		} catch (Exception e) {
			throw Err.create(Err.E_PROC_XML, e);
		}
	}

	/**
	 * Reads name="value" (no spaces around '=') from the first <tagName ...> in the text; null
	 * when it is not there.
	 */
	private static String getAttributeForTag(String xml, String tagName, String attrName)
	{
		try {
			int start = xml.indexOf("<" + tagName);
			int end = xml.indexOf(">", start);
			String tagContent = xml.substring(start + tagName.length() + 1, end);
			int attrIndex = tagContent.indexOf(attrName);
			if (attrIndex == -1)
				return null;
			int valueStart = attrIndex + attrName.length() + 2;
			return tagContent.substring(valueStart, tagContent.indexOf("\"", valueStart));
		} catch (Exception e) {
			return null;
		}
	}
}
