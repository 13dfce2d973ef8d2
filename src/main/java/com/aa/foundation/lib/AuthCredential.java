package com.aa.foundation.lib;

import com.aa.foundation.lib.base.util.StringTokenizer;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.quateren.aotp.lib.OTPAuthCredential;

import java.util.Hashtable;

/**
 * Base Class to hold Authentication Credential attributes.
 */
public abstract class AuthCredential {

	/**
	 * Key of the comma-separated host list that addDomain extends and allowHost reads.
	 */
	protected static final String A_CROSS_DOMAIN = "crossdomain";

	protected static final String A_TYPE = "TYPE";
	protected static final String A_USER = "USER";
	protected static final String A_ORG = "ORG_";
	protected static final String A_PROVURL = "ProvUrl";
	protected static final String A_LOGOURL = "LogoUrl";
	protected static final String A_NAME = "Name";
	protected static final String A_CREATION = "Creation";
	protected static final String A_EXPIRY = "Expiry";
	protected static final String A_LASTUSED = "Last";
	protected static final String A_USES = "Uses";
	protected static final String A_PROTOCOLVER = "PVER";
	protected static final String A_DOMAIN = "Domain";
	protected CommonDBHelper.CredentialType credentialType;

	/**
	 * Creation time of the authentication credential.
	 */
	protected long creationTime;

	/**
	 * Expiry time of the authentication credential.
	 */
	protected long expiryTime;

	/**
	 * The time the authentication credential was last used.
	 */
	protected long lastUsed;

	/**
	 * Number of times the authentication credential was used.
	 */
	protected int uses;

	/**
	 * A hash table containing attributes of this authentication credential.
	 */
	protected Hashtable att;

	/** Publicly get the credential type */
	public CommonDBHelper.CredentialType getCredentialType() {
		return credentialType;
	}

	/** Publicly get the creation time */
	public long getCreationTime() {
		return creationTime;
	}

	/** Publicly set the creation time */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/** Publicly get the Time this credential will expire */
	public long getExpiryTime() {
		return expiryTime;
	}

	/** Publicly set the expiry time */
	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	/** Publicly get the last used time */
	public long getLastUsed() {
		return lastUsed;
	}

	/** Publicly set the last used time */
	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	/** Publicly get the number of uses */
	public int getUses() {
		return uses;
	}

	/** Publicly set the number of uses */
	public void setUses(int uses) {
		this.uses = uses;
	}

	/** Publicly get the attributes */
	public Hashtable getAtt() {
		return att;
	}

	/** Publicly set the attributes */
	public void setAtt(Hashtable att) {
		this.att = att;
	}

	/**
	 * Adds the domain to the comma separated cross domain list unless it is
	 * already present.
	 *
	 * @param domainName
	 */
	public void addDomain(String domainName) {
		// Any exception, including a null domainName, is only printed and not rethrown, so the
		// caller cannot tell that the domain was not added.
		try {
			domainName = domainName.toLowerCase();
			String crossdomain = "";
			// Only an OTPAuthCredential keeps the list; for any other subclass nothing is ever
			// stored.
			if (this instanceof OTPAuthCredential) {
				crossdomain = (String) ((OTPAuthCredential) this)
						.getAttribute(A_CROSS_DOMAIN);
				// The first domain starts the list on its own, so the stored value never begins
				// with a comma.
				if (crossdomain == null) {
					((OTPAuthCredential) this).setAttribute(A_CROSS_DOMAIN,
							domainName);
					return;
				}
			}

			StringTokenizer st = new StringTokenizer(crossdomain, ",");
			String allowed = st.nextToken();
			// The loop relies on nextToken returning null once the tokens run out; a match means
			// the domain is already listed and is not appended again.
			while (allowed != null) {
				if (allowed.equals(domainName)) {
					return;
				}
				allowed = st.nextToken();
			}
			// Appends with a comma, e.g. "example.com" then "example.org" gives
			// "example.com,example.org".
			if (this instanceof OTPAuthCredential) {
				((OTPAuthCredential) this).setAttribute(A_CROSS_DOMAIN,
						crossdomain + "," + domainName);
			}
		} catch (Exception e) {
			System.out.println("Error while adding domain" + e);
		}
	}

	/**
	 * check if it is allowed
	 *
	 * @param domainName
	 * @param account
	 * @return boolean
	 */
	public boolean allowHost(String domainName, AuthAccount account)
			throws AccountException {
		// The cross-domain list decides when present, otherwise the account namespace does; result
		// is overwritten on both paths. A null account or domainName throws NullPointerException,
		// not AccountException.
		boolean result = true;
		System.out.println("doing Domain check for:" + account.getId()
				+ "  with host " + domainName);

		String crossdomain = null;
		if (this instanceof OTPAuthCredential) {
			crossdomain = (String) ((OTPAuthCredential) this)
					.getAttribute(A_CROSS_DOMAIN);
		}

		// Matching ignores case: the host, each list entry and the namespace are all lowercased.
		domainName = domainName.toLowerCase();
		if (crossdomain != null) {
			System.out.println(" crossdomain list : " + crossdomain);

			StringTokenizer st = new StringTokenizer(crossdomain, ",");
			String allowed = st.nextToken();
			result = false;
			while (allowed != null) {
				allowed = allowed.toLowerCase();
				// An entry with a leading dot matches the bare domain and every subdomain:
				// ".example.com" allows "example.com" and "a.example.com", but not
				// "badexample.com".
				if (allowed.startsWith(".")) {
					if (domainName.endsWith(allowed)
							|| domainName.equals(allowed.substring(1))) {
						result = true;
					} else {
						result = false;
					}
				} else {
					result = domainName.equals(allowed);
				}
				// The first matching entry wins; if none matches, the result stays false.
				if (result) {
					break;
				}
				allowed = st.nextToken();
			}
		} else {
			System.out.println(" no crossdomain specified reverting to ns: "
					+ account.getNs());
			String domainName1 = account.getNs().toLowerCase();
			// Namespace fallback: with ns "example.com", "login.example.com" passes, but
			// "badexample.com" fails because of the required dot.
			result = domainName.equals(domainName1)
					|| domainName.endsWith("." + domainName1);
		}

		System.out.println(" result: " + result);
		return result;
	}
}
