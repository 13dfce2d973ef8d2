/*
 * Holds one credential account: identity fields such as accountId, org and ns, timing and usage
 * counters, device details, and a table of extra attributes backed by a parsed card. Attribute
 * reads check the local table first and then the card; a few keys are answered only from a CAP
 * card. Attribute writes must pass a reserved-name check, and that check depends on the credential
 * type fixed at construction. The crossdomain attribute, which addDomain extends, drives which
 * hosts allowHost accepts. When there is no crossdomain attribute, allowHost falls back to ns.
 * getString writes the current identity fields back into the card before serialising it.
 */
package com.aa.foundation.lib;

import com.aa.foundation.lib.base.util.StringTokenizer;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.aa.foundation.lib.store.CommonDBHelper.CredentialType;
import com.quateren.aotp.lib.Factory;
import com.quateren.aotp.lib.card.CAP;
import com.quateren.aotp.lib.card.Card;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Account {
	
	/* keys for default attributes */
	public static final String A_DLTA = "DLTA";
	
	public static final String A_PROTOCOLVER = "PVER";
	public static final String A_RESETSUPPORT = "RSUP";
	
	public static final String A_PINTYPE = "PTYP";
	// min pin length
	public static final String A_MPL = "MPL_";

	public static final int A_PINTYPE_ALPHANUMERIC = 0;
	public static final int A_PINTYPE_NUMERIC = 1;
	/**
	 * These three keys are never stored in att: getAttribute answers them only from a CAP card,
	 * and setAttribute rejects them.
	 */
	public static final String A_IAF_AA = "amount";
	public static final String A_IAF_TRCC = "currency";
	public static final String A_IAF_UN = "challenge";
	
	/**
	 * setAttribute rejects this key before the reserved-name check runs, so callers cannot set it.
	 */
	public static final String A_TITR = "TITR";
	
	/**
	 * Holds the values stored by setAttribute. getAttribute looks here before the card, so an
	 * entry here hides a card value under the same key.
	 */
	protected Hashtable att;		// key-value pairs
	/**
	 * Assigned by the string constructor, or directly by same-package code. getAttribute,
	 * getString and the three IAF keys all read from it.
	 */
	protected Card card;
	public String algo;					// algorithm type
	public String org; 					// organizational ID 
	public String accountId;				// accoutn ID (arbitrary)
	public String provisioningURL;		
	public String provUrl;
	public String logoUrl;
	public String ns;					// DNS of the server
	public String name;					// Key name (displayable)
	public long creationTime;				// ms since epoch (Jan 1, 1970)
	public long expiryTime;				// ms since epoch (Jan 1, 1970)
	public long lastUsed;					// ms since epoch (Jan 1, 1970)
	public int uses;					// number of uses
	/**
	 * The string constructor fills this from the card's PTYP value. If that value is missing or
	 * not an integer, it falls back to A_PINTYPE_ALPHANUMERIC.
	 */
	protected int pinType;
	
	public String deviceId;
	public String deviceType;
	public String deviceOS;
	public String deviceName;
	public String authUrl;
	public String deviceToken;
	public boolean isAccountDeleted;

	protected String protocolVersion;
	protected String storeId;
	protected boolean isResetSupported;

	/**
	 * Fixed at construction. It decides which names checkAttributeName reserves and whether
	 * addDomain and allowHost read the crossdomain attribute.
	 */
	private CommonDBHelper.CredentialType credentialType;

	public CredentialType getCredentialType() {
		return credentialType;
	}

	/**
	 * Joins only the non-null parts with "::" and lowercases the result. For example, accountId
	 * "Bob", org "Acme" and ns "Ex.com" give "bob::acme::ex.com"; with only ns set, the result is
	 * "ex.com".
	 */
	public String getId() 
	{
		return ((accountId == null? "" : accountId + "::") +
			(org == null? "" : org + "::") + (ns == null ? "" : ns)).toLowerCase();
	}

	/**
	 * Rejects a null key with Err.E_WRONG_KEY. The IAF keys return the string form of the CAP
	 * card's answer. Every other key comes from att first and then from the card.
	 */
	public String getAttribute(String key) throws AccountException 
	{
		if (key == null) {
			throw Err.create(Err.E_WRONG_KEY);
		}
		String ret = null;
		
		if (key.equals(A_IAF_AA) || key.equals(A_IAF_TRCC) || key.equals(A_IAF_UN)) {
			if (card instanceof CAP) {
				CAP cap = (CAP)card;
				if (key.equals(A_IAF_AA)) {
					return "" + cap.needAA();
				}
				if (key.equals(A_IAF_TRCC)) {
					return "" + cap.needTRCC();
				}
				if (key.equals(A_IAF_UN)) {
					return "" + cap.needUN();
				}
			}
			
			// For an IAF key on a card that is not a CAP, including a null card where instanceof
			// is false, the result is null; the card's own table is never consulted.
			return ret;
		}
		// If att has no entry for the key, the card's value is used.
		ret = (String)att.get(key);
		if (ret == null) {
			ret = card.get(key);
		}
		return ret;
	}
	
	/**
	 * The IAF and TITR keys are refused outright. Every other key must then pass
	 * checkAttributeName, which throws for names reserved by this credential type; the value is
	 * stored only when neither step throws.
	 */
	public void setAttribute(String key, String val) throws AccountException 
	{
		if (key.equals(A_IAF_AA) || key.equals(A_IAF_TRCC) || key.equals(A_IAF_UN)
				|| key.equals(A_TITR) ) {
			
			throw Err.create(Err.E_WRONG_KEY);
		}
		// Check whether it can be set.
		checkAttributeName(key);
		
		att.put(key, val);
	}
	
	/**
	 * Reads the MPL_ attribute as an integer, so "6" gives 6. A missing attribute makes parseInt
	 * throw, and the exception is caught, so the method returns 1. A stored -1 is also mapped to
	 * 1.
	 */
	public int getMinPINLength() {
		int mpl = 1;
		
		try {
			String mplStr = getAttribute(A_MPL);
			mpl = Integer.parseInt(mplStr);
			if(mpl == -1)
				mpl = 1;
		} catch (Exception e) {
			System.out.println("No MPL attrib set! ");
		}

		return mpl;
	}
	public int getPINType() {
		return pinType;
	}

	/**
	 * Stamps creation time and lastUsed with the current time, sets expiry one year later and
	 * starts uses at zero. It leaves every identity field null and card unset.
	 */
	public Account(CredentialType credentialType)
	{
		this.credentialType = credentialType;
		// set defaults
		algo = null;
		org = null;
		accountId = null;
		provisioningURL = null;
		provUrl = null;
		logoUrl = null;
		ns = null;
		name = null;
		creationTime = new Date().getTime();
		/** Set one year of expiry date by default. **/
		expiryTime = creationTime + (1L*365*24*60*60*1000);
		lastUsed = creationTime;
		uses = 0;
		// Other credential types keep the int default 0, which equals A_PINTYPE_ALPHANUMERIC
		// anyway.
		if(credentialType == CredentialType.OTP) {
			pinType = A_PINTYPE_ALPHANUMERIC;
		}
		att = new Hashtable();
	}
	/**
	 * Chains to the OTP defaults first, then parses the card string. It copies the card's USER,
	 * ORG_ and TYPE entries into accountId, org and algo.
	 */
	public Account (String cs) throws AccountException
	{
		this(CredentialType.OTP);
		
		// Fill all the details.
		card = Factory.getCard(cs);

		accountId = card.get("USER");
		org = card.get("ORG_");
		algo = card.get("TYPE");
		
		try{
			// A missing or non-numeric PTYP value is caught here, so a bad card never fails
			// construction over the PIN type.
			pinType = Integer.parseInt(card.get(Account.A_PINTYPE));
		}catch(Exception e){
			System.out.println("Warning: Can't retrieving PINTYPE for the account ,reverting to default-  " + e);
			pinType = A_PINTYPE_ALPHANUMERIC;
		}
	}		

	/*
	 * getString() - returns a string representation of the credential
	 */
	public String getString()
	{
		// make sure name, org, user & algo are set to reflect current data
		card.set("USER", accountId);
		// Fields edited after construction would otherwise be lost from the output, because the
		// card still holds the values copied in by the constructor.
		card.set("ORG_", org);
		card.set("TYPE", algo);
		
		return card.getString();
	}
	
	/**
	 * Lists only the keys in att. Values that getAttribute serves from the card, or the IAF keys,
	 * are not included.
	 */
	public Enumeration getAttributeNames() 
	{
		return att.keys();
	}	
	
	/**
	 * Getters & Setters
	 */
	
	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getAuthUrl() {
		return authUrl;
	}
	public String getDeviceToken() {
		return deviceToken;
	}
	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getOrg() {
		return org;
	}

	public String getNs() {
		return ns;
	}

	public String getName() {
		return name;
	}

	public String getAlgo() {
		return algo;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public int getUses() {
		return uses;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getProvUrl() {
		return provUrl;
	}

	public boolean isResetSupported() {
		return isResetSupported;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getVersion() {
		return version;
	}

	public String getStoreId() {
		return storeId;
	}

	/**
	 * Returns the live table, so puts made through it are not filtered by setAttribute's checks.
	 */
	public Hashtable getAtt() {
		return att;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public void setNs(String ns) {
		this.ns = ns;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlgo(String algo) {
		this.algo = algo;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	public void setUses(int uses) {
		this.uses = uses;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setProvUrl(String provUrl) {
		this.provUrl = provUrl;
	}

	public void setResetSupported(boolean isResetSupported) {
		this.isResetSupported = isResetSupported;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setAtt(Hashtable att) {
		this.att = att;
	}
	protected String version;

	public boolean getIsAccountDeleted() {
	
		return isAccountDeleted;
	}

	public void setIsAccountDeleted(boolean ds) {
		
		this.isAccountDeleted = ds;
	}
	
	/**
	 * Adds a lowercased domain to the comma-separated crossdomain attribute, unless it is already
	 * listed. For example, "a.com" plus "B.com" becomes "a.com,b.com". Every exception is caught
	 * and printed, so callers never see a failure.
	 */
	public void addDomain(String domain)
	{
		try {
			String thisDomain = domain.toLowerCase();
			String crossDom = "";
			// For non-OTP accounts crossDom stays "", not null. The list is scanned, but nothing
			// is ever written for them.
			if(CredentialType.OTP == credentialType) {
				crossDom = getAttribute("crossdomain");
			}
	
			if(crossDom != null) {
				StringTokenizer st = new StringTokenizer(crossDom, ",");
	
				// The tokenizer's nextToken returning null ends the loop, and an exact match
				// returns early, so no domain is listed twice.
				for(String host = st.nextToken(); host != null; host = st.nextToken()) {
					if(host.equals(thisDomain)) {
						return;
					}
				}
				if(CredentialType.OTP == credentialType) {
					setAttribute("crossdomain", crossDom + "," + thisDomain);
				}
			} else {
				// Reached only for an OTP account with no crossdomain attribute yet; the list then
				// starts with this one domain.
				setAttribute("crossdomain", thisDomain);
			}
		} catch (Exception e) {
			System.out.println("Error while adding domain" + e);
		}
	}

	/*
	 * allowHost(String host)
	 * 
	 * This method is used for cross-domain credentials. We specify a list of
	 * domains that this account is valid for under the crossdomain atttribute.
	 * These domains can be anything dotted string, e.g. "foo.bar.com", ".bar.com",
	 * ".com", and so forth. The leading period indicates a wildcard for the prefix.
	 * So if .bar.com is in the list, then host="foo.bar.com" will also be valid.
	 * 
	 * In cases where crossdomain isn't specified, we check whether the host is
	 * most specific domain, or a subdomain thereof. So, if the host is "foo.bar.com"
	 * and the most specific domain in the credential is "bar.com", then this check
	 * succeeds. If NS=bar.com, and the host is "127.0.0.1" then this check fails.
	 * 
	 * In this case, the crossdomain attribute would have to be set to 127.0.0.1.
	 */
	public boolean allowHost(String host) throws AccountException
	{
		// Only OTP accounts consult crossdomain; every other type always goes to the ns check
		// below. The host is lowercased, so matching ignores its case.
		System.out.println("doing Domain check for: " + getId() + " with host " + host);
		
		String doms = null;
		if(CredentialType.OTP == credentialType) {
			doms = getAttribute("crossdomain");
		}
		host = host.toLowerCase();
		boolean ok = false;
		
		if (doms != null) {
			// crossdomain is specified, so let's go thru the list
			
			System.out.println(" crossdomain list : " + doms);
			
			StringTokenizer st = new StringTokenizer(doms, ",");
			// The first match breaks out of the loop. A later non-matching entry therefore cannot
			// reset ok to false.
			for(String dom = st.nextToken(); dom != null; dom = st.nextToken()) {
				dom = dom.toLowerCase();
				
				// With ".bar.com", the host "foo.bar.com" passes through endsWith and "bar.com"
				// passes through substring(1), but "foobar.com" fails because it lacks the dot.
				if (dom.startsWith(".")) {
					// simple wildcard check
					ok = (host.endsWith(dom) || host.equals(dom.substring(1)));
					
				} else {
					ok = host.equals(dom);
				}
				
				if (ok) {
					// if ok, we pass this test
					break;
				}
			}
		} else {
			// crossdomain is not specified, so let's do namespace subdomain check
			
			System.out.println(" no crossdomain specified reverting to ns: " + ns);
			String thisDom = ns.toLowerCase();
			// Prefixing the dot stops a host like "notbar.com" from passing when ns is "bar.com".
			ok = host.equals(thisDom) || host.endsWith("." + thisDom);
		}
		
		System.out.println(" result: " + ok);
		return ok;
	}
	
	/**
	 * Throws if the attribute name is reserved for the credential type.
	 */
	private void checkAttributeName(String attrName) throws AccountException {
		// Uppercases the name before comparing, so the all-uppercase entries match whatever case
		// the caller used. OTP accounts reserve identity, card and EMV-style tag names;
		// Authenticator accounts reserve a shorter list. Any other type reserves nothing.
		boolean isEntryReserved = false;
		attrName = attrName.toUpperCase();
		if(CredentialType.OTP == credentialType) {
			if(attrName == null || attrName.equals("USER")
					|| attrName.equals("ORG_") || attrName.equals("TYPE")
					|| attrName.equals("NAME") || attrName.equals("DOMAIN")
					|| attrName.equals("PROVURL") || attrName.equals("LOGOURL")
					|| attrName.equals("CREATION") || attrName.equals("EXPIRY")
					|| attrName.equals("LAST") || attrName.equals("USES")
					|| attrName.equals("RSUP") || attrName.equals("PVER")) {
				isEntryReserved = true;
			}
			
			if(attrName.equals("ORG_")  || attrName.equals("TYPE") 
					|| attrName.equals("USER") || attrName.equals("VER_")){
				isEntryReserved = true;
			}
			if(attrName.equals("UDK_") || attrName.equals("UID_") || attrName.equals("UIDS") 
				|| attrName.equals("CTR_") || attrName.equals("DIGS") || attrName.equals("PDK_") ){
				isEntryReserved = true;
			}
			if(attrName.equals("TVAR") || attrName.equals("UCTR") || attrName.equals("TSTP")){
				isEntryReserved = true;
			}
			if(attrName.equals("TVAR") || attrName.equals("UCTR") || attrName.equals("TSTP")){
				isEntryReserved = true;
			}
			
			if(attrName.equals("AIP_") || attrName.equals("ATC_") || attrName.equals("CID_") || attrName.equals("IAF_") 
					|| attrName.equals("IPB_") || attrName.equals("IAD_") || attrName.equals("PAN_") || attrName.equals("PANS") 
					|| attrName.equals("PDKA") || attrName.equals("PDKB") || attrName.equals("UDKA") || attrName.equals("UDKB") 
					|| attrName.equals("AO__") || attrName.equals("CVR_") || attrName.equals("TD__") || attrName.equals("TECC") 
					|| attrName.equals("TT__") || attrName.equals("TVR_") || attrName.equals("AA__") || attrName.equals("TRCC") 
					|| attrName.equals("UN__")) {
				isEntryReserved = true;
			}
		} 
		else if (CredentialType.Authenticator == credentialType) {
			if (attrName == null || attrName.equals("USER")
					|| attrName.equals("ORG_") || attrName.equals("TYPE")
					|| attrName.equals("NAME") || attrName.equals("DOMAIN")
					|| attrName.equals("PROVURL") || attrName.equals("LOGOURL")
					|| attrName.equals("CREATION") || attrName.equals("EXPIRY")
					|| attrName.equals("LAST") || attrName.equals("USES")
					|| attrName.equals("PVER")) {
				isEntryReserved = true;
			}
		}

		// Throws the same E_WRONG_KEY error that setAttribute uses for the IAF keys, so callers
		// see a single code for every refused name.
		if(isEntryReserved) {
			throw Err.create(Err.E_WRONG_KEY);
		}
	}

	
}
