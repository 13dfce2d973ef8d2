/*
 * Groups account identity and device fields with up to two credentials, one OTP and one push, kept
 * in a two-slot array. It can be built from a card string, a single credential, or a flat Account
 * whose credential type picks the credential class. getOtpAccount and getPushAccount convert back
 * to Account objects, and getAccounts uses them. addCredential and getCredentialCount rely on slot
 * 0 being filled before slot 1.
 */
package com.aa.foundation.lib;

import com.aa.foundation.lib.store.CommonDBHelper;
import com.aa.foundation.lib.store.CommonDBHelper.CredentialType;
import com.quateren.aotp.lib.Factory;
import com.quateren.aotp.lib.OTPAuthCredential;
import com.quateren.aotp.lib.card.Card;
import com.ca.sec.aa.mobileAuth.lib.PushAuthCredential;

import java.util.Date;
import java.util.Hashtable;

public class AuthAccount {

	/* Account level entities */
	private String algo;
	private String org;
	private String accountId;

	private String provUrl;
	private String logoUrl;
	private String ns;
	private String name;
	private String authUrl;
	private String deviceToken;
	private String deviceId;
	private String deviceType;
	private String deviceOS;
	private String deviceName;
	private boolean resetSupported;

	private boolean accountDeleted;
	
	/**
	 * Slot 0 is always filled first. Slot 1 only receives a credential whose type differs from
	 * slot 0's.
	 */
	private AuthCredential credentials[] = { null, null };

	/**
	 * Getters & Setters
	 */

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getNs() {
		return ns;
	}

	public void setNs(String ns) {
		this.ns = ns;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlgo() {
		return algo;
	}

	public void setAlgo(String algo) {
		this.algo = algo;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getProvUrl() {
		return provUrl;
	}

	public void setProvUrl(String provUrl) {
		this.provUrl = provUrl;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public boolean isAccountDeleted() {
		return accountDeleted;
	}

	public void setAccountDeleted(boolean accountDeleted) {
		this.accountDeleted = accountDeleted;
	}

	/**
	 * Builds the same lowercase "accountId::org::ns" key as Account.getId, so an Account converted
	 * from this object produces the same id.
	 */
	public String getId() {
		return ((this.accountId == null ? "" : this.accountId + "::")
				+ (this.org == null ? "" : this.org + "::") + (this.ns == null ? ""
				: this.ns)).toLowerCase();
	}

	/**
	 * Creates an AuthAccount with an OTP credential from the passed card string.
	 * @param cs
	 */
	public AuthAccount(String cs) throws AccountException{
		// Starts from the defaults of a new OTP credential, then attaches the parsed card. USER,
		// ORG_ and TYPE are copied from the card afterwards.
		this(new OTPAuthCredential());
		
		//creates Card object using cs
		Card card = Factory.getCard(cs);
		this.getOtpAuthCredential().setCard(card);
		
		accountId = card.get("USER");
		org = card.get("ORG_");
		algo = card.get("TYPE");
	}
	
	/**
	 * 
	 * @param authCredential
	 */
	public AuthAccount(AuthCredential authCredential) {
		// Puts the given credential in slot 0 and writes the timing defaults onto the credential
		// rather than onto this object: now, now plus one year, and zero uses. It also gives the
		// credential an empty attribute table.
		credentials = new AuthCredential[] { null,null };
		credentials[0] = authCredential;
		algo = null;
		org = null;
		accountId = null;
		provUrl = null;
		logoUrl = null;
		ns = null;
		name = null;
		// The 1L keeps the one-year product, 31,536,000,000 ms, in long arithmetic.
		authCredential.creationTime = new Date().getTime();
		/** Set one year of expiry date by default. **/
		authCredential.expiryTime = authCredential.creationTime
				+ (1L * 365 * 24 * 60 * 60 * 1000);
		authCredential.lastUsed = authCredential.creationTime;
		authCredential.uses = 0;
		if (authCredential instanceof OTPAuthCredential)
			((OTPAuthCredential) authCredential).setPINType(Account.A_PINTYPE_ALPHANUMERIC);
		authCredential.att = new Hashtable();
	}

	/**
	 * AuthAccount - Constructor
	 * Creates AuthAccount Object based on passed Account.
	 * @param account
	 */
	public AuthAccount(Account account) {
		// Copies every account-level field from the Account, then builds one credential matching
		// its type. The card and PIN type are carried over only for OTP.
		credentials = new AuthCredential[] { null,null };

		setNs(account.getNs());
		setAlgo(account.getAlgo());
		setAccountId(account.getAccountId());
		setOrg(account.getOrg());
		setName(account.getName());
		setProvUrl(account.getProvUrl());
		setLogoUrl(account.getLogoUrl());

		setProtocolVersion(account.getProtocolVersion());
		setAuthUrl(account.getAuthUrl());
		setDeviceToken(account.getDeviceToken());
		setDeviceId(account.getDeviceId());
		setDeviceType(account.getDeviceType());
		setDeviceOS(account.getDeviceOS());
		setDeviceName(account.getDeviceName());
		setResetSupported(account.isResetSupported);

		setAccountDeleted(account.getIsAccountDeleted());
		setStoreId(account.getStoreId());
		

		AuthCredential authCredential = null;
		if(account.getCredentialType()==CommonDBHelper.CredentialType.Authenticator){
			authCredential = new PushAuthCredential();	
		}else if(account.getCredentialType()==CommonDBHelper.CredentialType.OTP){
			authCredential = new OTPAuthCredential();	
			((OTPAuthCredential)authCredential).setCard(account.card);
			((OTPAuthCredential)authCredential).setPINType(account.pinType);
		}
	
		// Any other credential type leaves both slots empty, so getCredentialCount returns 0 and
		// getAccounts returns null.
		if (authCredential != null) {
			authCredential.setAtt(account.getAtt());
			authCredential.setCreationTime(account.getCreationTime());
			authCredential.setExpiryTime(account.getExpiryTime());
			authCredential.setLastUsed(account.getLastUsed());
			authCredential.setUses(account.getUses());
			
			addCredential(authCredential);
		}
	}

	/**
	 * Returns one Account per held credential, or null if there is none.
	 */
	public Account[] getAccounts(){
		// Returns null for no credentials. With one credential it returns an OTP-based or
		// push-based Account, depending on which one is held. With two it returns the OTP account
		// at index 0 and the push account at index 1.
		Account tempAcc[] = null;
		int size = getCredentialCount();
		
		if (size == 0){
			tempAcc = null;
		}else if( size == 1) {
			tempAcc = new Account[1];
			OTPAuthCredential oac = getOtpAuthCredential();
			if(oac != null){
				//OTP
				tempAcc[0] = getOtpAccount();
			}else{
				//Auth
				tempAcc[0] = getPushAccount();
			} 
			
		}else {
			tempAcc = new Account[2];			
			tempAcc[0] = getOtpAccount();
			tempAcc[1] = getPushAccount();
		}
		
		return tempAcc;
				
	}
	/**
	 * Returns null without an OTP credential. Otherwise it copies the account-level fields and
	 * then the credential's attributes, timing, card and PIN type into a new Account.
	 */
	public Account getOtpAccount(){

		Account tmpAcc = null;
		OTPAuthCredential oac = getOtpAuthCredential();
		if(oac != null){
			tmpAcc = new Account(CredentialType.OTP);
			
			tmpAcc.setNs(this.getNs());
			tmpAcc.setAccountId(this.getAccountId());
			tmpAcc.setOrg(this.getOrg());
			tmpAcc.setName(this.getName());
			tmpAcc.setProvUrl(this.getProvUrl());
			tmpAcc.setLogoUrl(this.getLogoUrl());
			
			tmpAcc.setProtocolVersion(this.getProtocolVersion());
			tmpAcc.setAuthUrl(this.getAuthUrl());
			tmpAcc.setDeviceToken(this.getDeviceToken());
			tmpAcc.setDeviceId(this.getDeviceId());
			tmpAcc.setDeviceType(this.getDeviceType());
			tmpAcc.setDeviceOS(this.getDeviceOS());
			tmpAcc.setDeviceName(this.getDeviceName());
			tmpAcc.setResetSupported(this.resetSupported);
			
			tmpAcc.setIsAccountDeleted(this.isAccountDeleted());
			tmpAcc.setStoreId(this.getStoreId());
			
			tmpAcc.setAtt(oac.getAtt());
			tmpAcc.setCreationTime(oac.getCreationTime());
			tmpAcc.setExpiryTime(oac.getExpiryTime());
			tmpAcc.setLastUsed(oac.getLastUsed());
			tmpAcc.setUses(oac.getUses());
			tmpAcc.setAlgo(this.getAlgo());
			
			// card and pinType have no setters on Account, so they are assigned directly; this
			// works because the classes share a package.
			tmpAcc.card = oac.getCard();
			tmpAcc.pinType = oac.getPINType();
		
		}
		return tmpAcc;
	}
	
	/**
	 * Same copy as getOtpAccount for a push credential, returning null when none is held. No card,
	 * PIN type or algo is transferred.
	 */
	public Account getPushAccount(){
	
		Account tmpAcc = null;
		PushAuthCredential pac = getPushAuthCredential();
		
		if(pac != null){
			tmpAcc = new Account(CredentialType.Authenticator);
			
			tmpAcc.setNs(this.getNs());
			tmpAcc.setAccountId(this.getAccountId());
			tmpAcc.setOrg(this.getOrg());
			tmpAcc.setName(this.getName());
			tmpAcc.setProvUrl(this.getProvUrl());
			tmpAcc.setLogoUrl(this.getLogoUrl());
			
			tmpAcc.setProtocolVersion(this.getProtocolVersion());
			tmpAcc.setAuthUrl(this.getAuthUrl());
			tmpAcc.setDeviceToken(this.getDeviceToken());
			tmpAcc.setDeviceId(this.getDeviceId());
			tmpAcc.setDeviceType(this.getDeviceType());
			tmpAcc.setDeviceOS(this.getDeviceOS());
			tmpAcc.setDeviceName(this.getDeviceName());
			tmpAcc.setResetSupported(this.resetSupported);
			
			tmpAcc.setIsAccountDeleted(this.isAccountDeleted());
			tmpAcc.setStoreId(this.getStoreId());
			
			tmpAcc.setAtt(pac.getAtt());
			tmpAcc.setCreationTime(pac.getCreationTime());
			tmpAcc.setExpiryTime(pac.getExpiryTime());
			tmpAcc.setLastUsed(pac.getLastUsed());
			tmpAcc.setUses(pac.getUses());
		}
		return tmpAcc;
	}

	/**
	 * Counts slot 1 only when slot 0 is set. This matches addCredential, which never fills slot 1
	 * while slot 0 is empty.
	 */
	public int getCredentialCount(){
		int size = 0;
		
		if(credentials[0] != null){
			size++;
			if(credentials[1] != null){
				size++;
			}
		}
		
		return size;
		
	}
	
	/**
	 * An empty slot 0 takes the credential. If slot 0 already holds a different type, the
	 * credential goes to slot 1; if it holds the same type, it is replaced. For example, OTP then
	 * push fills both slots, and a second OTP replaces slot 0. Returns this for chaining.
	 */
	public AuthAccount addCredential(AuthCredential authCredential){

		if(credentials[0] == null){
			credentials[0] = authCredential;
		}else if(credentials[0] != null) {
			if(credentials[0].getCredentialType() != authCredential.getCredentialType()){
				credentials[1] = authCredential;
			}else{
				credentials[0] = authCredential;
			}
		}
		return this;
	}
	
	/**
	 * Checks slot 0 and then slot 1 for the OTP type, returning null when neither slot holds one.
	 */
	public OTPAuthCredential getOtpAuthCredential(){
		if (credentials[0] != null
				&& credentials[0].credentialType == CredentialType.OTP){
			return (OTPAuthCredential) credentials[0];
		}
		if (credentials[1] != null
				&& credentials[1].credentialType == CredentialType.OTP){
			return (OTPAuthCredential) credentials[1];
		}
		return null;
		
	}
	
	public PushAuthCredential getPushAuthCredential(){
		if (credentials[0] != null
				&& credentials[0].credentialType == CredentialType.Authenticator)
			return (PushAuthCredential) credentials[0];
		if(credentials[1] != null && credentials[1].credentialType == CredentialType.Authenticator)
			return (PushAuthCredential) credentials[1];
		return null;
	}
	
	/**
	 * Pushes accountId, org and algo into the OTP credential's card before serialising it, so the
	 * output reflects later edits.
	 */
	protected String getString() {

		Card card = getOtpAuthCredential().getCard();
		
		// make sure name, org, user & algo are set to reflect current data
		card.set("USER", accountId);
		card.set("ORG_", org);
		card.set("TYPE", algo);
		
		return card.getString();
	}
	
	private String protocolVersion;
	private String storeId;

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public boolean isResetSupported() {
		return resetSupported;
	}

	public void setResetSupported(boolean isResetSupported) {
		this.resetSupported = isResetSupported;
	}
	
	
}
