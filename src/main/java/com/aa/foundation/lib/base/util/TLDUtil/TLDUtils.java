package com.aa.foundation.lib.base.util.TLDUtil;

import com.aa.foundation.lib.base.net.FQDN;

/**
 * Normalizes a host name to the domain an account may be used under.
 */
public class TLDUtils {

	/**
	 * Gives the registrable domain with a leading dot, the wildcard form of the crossdomain list
	 * (Account.allowHost), so "otp.bank.com" gives ".bank.com". An IP address or a blank host gives
	 * null: such an account stays bound to its exact host (ns).
	 */
	public static String getNormalizedDomain(String host) {
		if (host == null || host.trim().length() == 0 || host.indexOf(':') >= 0
				|| host.matches("[0-9.]+"))
			return null;
		return "." + FQDN.getDomain(host);
	}
}
