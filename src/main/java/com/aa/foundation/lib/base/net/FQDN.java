/*
 * Reduces a host name to its registrable domain. Names with at most two labels or only numeric
 * labels stay whole. Otherwise it keeps the last two labels, or three under a two-letter code
 * whose second label is listed.
 */
package com.aa.foundation.lib.base.net;

import java.util.Vector;

public class FQDN {

	private static String[] genericTlds = { "aero", "biz", "com", "coop",
			"edu", "gov", "info", "jobs", "mil", "mobi", "museum", "name",
			"net", "org", "travel", "xxx" };
	private static String[] secondLevelTlds = { "ac", "biz", "co", "com",
			"edu", "gov", "mil", "net", "nic", "org" };

	/**
	 * Prints "co.example", since "example" is neither generic nor two letters.
	 */
	public static void main(String args[]) {
		System.out.println(getDomain("shop.co.example"));
	}

	public static String getDomain(String fqdn) {
		String string = fqdn.toLowerCase();
		Vector v = new Vector();
		int i, j = 0;
		for (i = 0; i < string.length(); i++) {
			if (string.charAt(i) == '.') {
				String token = string.substring(j, i);
				// Front insertion reverses the labels, so index 0 holds the top-level label.
				v.insertElementAt(token, 0);
				j = i + 1;
			}
		}
		v.insertElementAt(string.substring(j), 0);

		if (v.size() <= 2)
			return string;

		boolean isDomain = true;
		// Stops at the first label that fails integer parsing.
		for (i = 0; isDomain && i < v.size(); i++) {
			String string1 = (String) v.elementAt(i);
			try {
				Integer.parseInt(string1);
			} catch (NumberFormatException e) {
				isDomain = false;
			}
		}
		if (isDomain)
			return string; // numeric address is returned unchanged

		String tld = (String) v.elementAt(0); // Top Level Domain
		String sld = (String) v.elementAt(1); // Second Level Domain
		String tsld = (String) v.elementAt(2); // Third Level Domain
		string = sld + "." + tld; // unit.cert.org --> cert.org
		String string2 = tsld + "." + string; // www.unit.cert.org -->
		// unit.cert.org

		for (i = 0; i < genericTlds.length; i++) {
			if (tld.equals(genericTlds[i])) {
				return string; // unit.cert.org --> cert.org
			}
		}

		// "a.b.co.uk" gives "b.co.uk"; "a.b.uk" gives "b.uk".
		if (tld.length() == 2) { // country tld
			for (i = 0; i < secondLevelTlds.length; i++) {
				if (sld.equals(secondLevelTlds[i])) {
					return string2;
				}
			}
		}

		return string;
	}
}
