package com.aa.foundation.lib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.aa.foundation.lib.base.crypto.Crypto;
import com.aa.foundation.lib.base.crypto.android.CryptoProviderImpl;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.log.LogProviderImpl;
import com.aa.foundation.lib.network.AuthCommunicationProvider;
import com.aa.foundation.lib.network.CACommException;
import com.aa.foundation.lib.network.PushCommunicationProvider;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.aa.foundation.lib.store.DbStore;
import com.quateren.aotp.lib.OTP;
import com.quateren.aotp.lib.store.DeviceLock;
import com.quateren.aotp.lib.store.DeviceLocking;
import com.quateren.aotp.lib.store.SystemDeviceLock;
import com.ca.sec.aa.mobileAuth.lib.AuthentcatorDelegate;
import com.ca.sec.aa.mobileAuth.lib.CAMobileAuthenticator;

import java.util.Hashtable;
import java.util.Vector;

import lombok.SneakyThrows;

import org.json.JSONObject;

import unnamed.AccountOperation;

/**
 * The Class is an interface to expose the functionalities to work with OTP and
 * Push Authenticators API from single entry point</br> The account concept
 * presented by this class holds credentials relate to both OTP and Push
 * Authenticator credentials.
 * 
 */
public class Authenticator {

	private DbStore dbStore = null;
	protected AuthCommunicationProvider nwHandler = null;
	private Context context = null;
	private AuthentcatorDelegate delegate = null;
	// Default device type
	private String deviceType = "Android Phone";

	public static final String P_TIME = "time";

	private Storage storage;
	private OTP otpAuthenticator;
	private CAMobileAuthenticator pushAuthenticator;
	private DeviceLocking deviceLocking;
	public static final String P_UN = "challenge";
	public static final String P_AA = "amount";
	public static final String P_TRCC = "currency";
	public static final String P_VALUE = "atvalue";
	/** Transaction data. */
	public static final String P_DATA = "data";
	/** Mode. */
	public static final String P_MODE = "mode";

	/** Roaming Key */
	public static final String ROAM = "roam";

	/** Challenge-Response */
	public static final String M_3 = "respond";
	/** Sign data */
	public static final String M_1 = "sign";
	/** Identify */
	public static final String M_2 = "identify";
	/** Identify TDS */
	public static final String M_2_TDS = "tds";
	/** EMV mode. */
	public static final String EMV = "emv";
	/** DPA Mode. */
	public static final String DPA = "visa";
	/** MC */
	public static final String CAP = "mc";

	/**
	 * TOTP based mode.
	 * 
	 */
	public static final String TOTP = "totp";

	/**
	 * HOTP based mode.
	 * 
	 */
	public static final String HOTP = "hotp";

	/**
	 * Return attribute TIMELEFT for a credential.
	 * 
	 */
	public static final String A_TIMELEFT = "TIMELEFT";

	/**
	 * Log and Crypto providers are set before anything else so the store and locking code below
	 * can use them. The context field and both authenticators are not set here; the public
	 * constructor does that.
	 */
	private Authenticator(Context context) {
		Log.setProvider(new LogProviderImpl("Authenticator"));
		Crypto.setProvider(new CryptoProviderImpl());

		// Storage must exist before setStore, which forwards to it; the same holds for
		// deviceLocking and setDeviceLock.
		storage = new Storage();

		dbStore = new DbStore(context);
		setStore(dbStore);
		deviceLocking = new DeviceLocking();
		setDeviceLock(new SystemDeviceLock(context));
		setCommunicationHandler(new AuthCommunicationProvider(this));

	}

	/**
	 * Method returns defined Account instance of the given credential type.
	 * 
	 * @param accountId
	 *            The account ID.
	 * @param type
	 *            The type of the Account Credential to return (OTP or Push)
	 * 
	 * @return the Account instance associated with the specified account ID,
	 *         or null for any other type
	 * @throws AccountException
	 */
	public Account getAccount(String accountId, CommonDBHelper.CredentialType type)
			throws AccountException {

		Account ret = null;
		// Any type other than OTP or Authenticator returns null.
		if (type == CommonDBHelper.CredentialType.OTP) {
			ret = otpAuthenticator.getAccount(accountId);
		} else if (type == CommonDBHelper.CredentialType.Authenticator) {
			ret = pushAuthenticator.getAccount(accountId);
		}
		return ret;
	}

	/**
	 * Returns array with all available Accounts.
	 * 
	 * @return the array with all available accounts
	 */

	public AuthAccount[] getAllAccounts() {

		PushCommunicationProvider.log("Getting all accounts...");
		// execute rethrows AccountException as it is and wraps any other exception as error 1.
		return (AuthAccount[]) execute(new AccountOperation() {

			@Override
			public Object execute() throws AccountException {

				return storage.loadAll();
			}

		});

	}

	/**
	 * Returns array with all available Accounts whose push and OTP
	 * credentials allow the given namespace.
	 * 
	 * @param namespace
	 *            - The namespace filter
	 * @return the array with all matching accounts
	 */
	public AuthAccount[] getAllAccounts(final String namespace) {
		PushCommunicationProvider.log("Getting all accounts for namespace..."
				+ namespace);
		return (AuthAccount[]) execute(new AccountOperation() {

			@Override
			public Object execute() throws AccountException {

				// A null or blank namespace fails with error 31 before any account is loaded.
				if (namespace == null || namespace.trim().length() == 0) {
					throw Err.create(Err.E_WRONG_URL);
				}

				AuthAccount[] authAccounts = getAllAccounts();

				Vector auths = new Vector();
				for (int i = 0; i < authAccounts.length; i++) {
					Account push = authAccounts[i].getPushAccount();
					Account otp = authAccounts[i].getOtpAccount();

					// A missing credential counts as allowed, so an account is dropped only when a
					// credential it does have rejects the namespace.
					boolean bPush = push == null || push.allowHost(namespace);
					boolean bOtp = otp == null || otp.allowHost(namespace);

					if (bPush && bOtp) {
						auths.addElement(authAccounts[i]);
					}
				}
				// Copies into a typed array because the Vector holds plain Objects.
				AuthAccount[] ret = new AuthAccount[auths.size()];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = (AuthAccount) auths.elementAt(i);
				}
				return ret;
			}

		});
	}

	/**
	 * Method returns the AuthAccount instance stored under the specified
	 * account ID.
	 * 
	 * @param accountId
	 *            The account ID.
	 * 
	 * @return the AuthAccount instance associated with the specified account ID
	 */
	public AuthAccount getAccount(final String accountId) {

		PushCommunicationProvider.log("Getting account..." + accountId);

		return (AuthAccount) execute(new AccountOperation() {

			@Override
			public Object execute() throws AccountException {

				// A null ID fails with error 34 instead of reaching storage.
				if (accountId == null) {
					throw createError(Err.E_WRONG_ACCOUNT);
				}

				return storage.load(accountId);
			}

		});
	}

	/**
	 * Method sets the OTP Authenticator and Push Authenticator instances.
	 * 
	 * @param otpAuthenticator
	 *            the OTP authenticator
	 * @param pushAuthenticator
	 *            the push authenticator
	 */

	public void setOtpPushAuthenticators(OTP otpAuthenticator,
			CAMobileAuthenticator pushAuthenticator) {
		this.otpAuthenticator = otpAuthenticator;
		this.pushAuthenticator = pushAuthenticator;
	}

	/**
	 * This method sets a device lock to be used for a credential store
	 * encryption.
	 * 
	 * @param lock
	 */
	public void setDeviceLock(DeviceLock lock) {
		PushCommunicationProvider.log("Setting device lock...");
		deviceLocking.setDeviceLock(lock);
	}

	/**
	 * This method sets a store to be used to keep accounts.
	 * 
	 * @param store
	 */
	public void setStore(Store store) {
		PushCommunicationProvider.log("Setting store...");
		storage.setStore(store);
	}

	/**
	 * This method sets a context to be used
	 * 
	 * @param context
	 */
	private void setContext(Context context) {
		PushCommunicationProvider.log("Entering setContext...");
		this.context = context;
		PushCommunicationProvider.log("Exiting store...");
	}

	/**
	 * This method sets the communication handler used for server requests.
	 * 
	 * @param com
	 *            communication handler instance
	 */
	private void setCommunicationHandler(AuthCommunicationProvider com) {
		nwHandler = com;
	}

	/**
	 * Method deleteAuthAccount deletes the device token of the push
	 * credential and, if no push credential is stored, the OTP credential of
	 * the specified account.
	 * 
	 * @param authaccount
	 *            the account
	 * 
	 */

	public void deleteAuthAccount(AuthAccount authaccount)
			throws AccountException {

		PushCommunicationProvider.log("Entering deletePushAuthAccount()");

		try {

			// The server is told to drop the device token using the stored push record. The push
			// credential itself is not deleted here; deletePushCredentials does that.
			if (authaccount.getPushAccount() != null) {
				Account push = storage.load(authaccount.getId(),
						CommonDBHelper.CredentialType.Authenticator);
				deleteDeviceToken(push);
			}
			Account otp = storage.load(authaccount.getId(),
					CommonDBHelper.CredentialType.OTP);
			if (otp != null) {
				Account pushAcct = storage.load(authaccount.getId(),
						CommonDBHelper.CredentialType.Authenticator);
				// The OTP credential is deleted only while no push credential is stored under the
				// same ID.
				if (pushAcct == null) {
					otp = authaccount.getOtpAccount();
					deleteOtpCredentials(authaccount.getId());
				}
			}
			PushCommunicationProvider.log("Exiting getAllAccounts()");
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including server errors, is reported as AccountException code 1.
			throw new AccountException(Err.E_UNKNOWN,
					"unable to get all accounts", null);
		}
	}

	/**
	 * Method deletes the push account credential with the given account ID.
	 * 
	 * @param accountid
	 *            the account ID
	 * 
	 */

	public void deletePushCredentials(String accountid) throws AccountException {
		pushAuthenticator.deleteAccount(accountid);
	}

	/**
	 * Method deletes the OTP account credential with the given account ID.
	 * 
	 * @param accountid
	 *            the account ID
	 * 
	 */
	public void deleteOtpCredentials(String accountid) {
		otpAuthenticator.deleteAccount(accountid);
	}

	/**
	 * Send delete device token request to Authentication Server
	 * 
	 * @param pushAccount
	 * @throws CACommException
	 */

	private void deleteDeviceToken(Account pushAccount)
			throws CACommException {
		try {

			PushCommunicationProvider.log("Entering deleteDeviceToken()");
			// Hashtable rejects null values, so any null device field makes the request fail here.
			// The failure is reported as CACommException.
			Hashtable deviceRequestData = new Hashtable();
			deviceRequestData.put("USER_ID",
					pushAccount.getAccountId());
			deviceRequestData.put("orgName", pushAccount.getOrg());

			deviceRequestData.put("URL",
					pushAccount.getProvUrl());
			deviceRequestData.put("NS", pushAccount.getNs());
			deviceRequestData.put("deviceId", pushAccount.getDeviceId());
			deviceRequestData.put("deviceToken",
					pushAccount.getDeviceToken());
			deviceRequestData.put("deviceType",
					pushAccount.getDeviceType());
			deviceRequestData.put("deviceOS", pushAccount.getDeviceOS());
			deviceRequestData.put("deviceName",
					pushAccount.getDeviceName());
			deleteDeviceRequest(deviceRequestData);
			PushCommunicationProvider.log("Exiting deleteDeviceToken()");
		} catch (Exception e) {
			e.printStackTrace();
			throw new CACommException(Err.E_UNKNOWN,
					"Error while deleting device token", null);

		}

	}

	private void deleteDeviceRequest(Hashtable deviceRequestData)
			throws CACommException {
		PushCommunicationProvider.log("Entering deleteDeviceRequest()...");
		try {
			// This check sits inside the try, so its message is replaced by "Error while deleting
			// device" when rethrown.
			if (this.nwHandler == null) {
				throw new CACommException(Err.E_UNKNOWN,
						"No Communication layer implementation", null);
			}
			this.nwHandler.deleteDeviceRequest(deviceRequestData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CACommException(Err.E_UNKNOWN,
					"Error while deleting device", null);
		}
		PushCommunicationProvider.log("Exiting deleteDeviceRequest()...");

	}

	public Authenticator(Context context, AuthentcatorDelegate delegate)
			throws CACommException {
		// The private constructor runs first, so providers, the DbStore and the communication
		// handler exist even when the delegate check below throws.
		this(context);
		PushCommunicationProvider
				.log("Enteting CAMobileAuthenticator constructor");
		if (delegate == null) {
			PushCommunicationProvider.log("AuthentcatorDelegate is null...");
			throw new CACommException(Err.E_UNKNOWN,
					"Error while register Device ", null);
		}
		this.delegate = delegate;
		// getDeviceId reads this field, so registerDevice depends on it being set here.
		this.setContext(context);
		this.setOtpPushAuthenticators(new OTP(context),
				new CAMobileAuthenticator(context, delegate));
		PushCommunicationProvider
				.log("Exiting CAMobileAuthenticator constructor");
	}

	/**
	 * The method provisions a push Authenticator Account using the provided
	 * parameters and joins it with a stored OTP credential of the same ID.
	 * 
	 * @param account
	 * @param domain
	 * @param userKey
	 * @return AuthAccount
	 * @throws AccountException
	 *             Error raised if invalid case exists.
	 */
	public AuthAccount provisionPushAccount(String account, String domain,
			String userKey) throws AccountException {

		Account pushAcc = this.pushAuthenticator.provisionAccount(account,
				domain, userKey);

		// Joins the new push credential with an OTP credential already stored under the same ID,
		// giving one AuthAccount that holds both.
		Account otpAcct = storage.load(pushAcc.getId(),
				CommonDBHelper.CredentialType.OTP);
		if (otpAcct == null) {
			return new AuthAccount(pushAcc);
		} else {
			return new AuthAccount(pushAcc).addCredential(new AuthAccount(
					otpAcct).getOtpAuthCredential());
		}

	}

	/**
	 * The method provisions a OTP Authenticator Account using the provided
	 * parameters and joins it with a stored push credential of the same ID.
	 * 
	 * @param account
	 * @param domain
	 * @param userKey
	 * @param confirmPin
	 * @return AuthAccount
	 * @throws AccountException
	 *             Error raised if invalid case exists.
	 */
	public AuthAccount provisionOtpAccount(String account, String domain,
			String userKey, String confirmPin) throws AccountException {

		Account otpAcc = this.otpAuthenticator.provisionAccount(account,
				domain, userKey, confirmPin);

		// Same join as provisionPushAccount, taken the other way round.
		Account pushAcct = storage.load(otpAcc.getId(),
				CommonDBHelper.CredentialType.Authenticator);
		if (pushAcct == null) {
			return new AuthAccount(otpAcc);
		} else {
			AuthAccount otp = new AuthAccount(otpAcc).addCredential(new AuthAccount(
					pushAcct).getPushAuthCredential());
			return otp;
		}

	}

	/**
	 * This method closes the store opened by the instance.
	 */
	public void close() {
		// Only the DbStore is closed; the authenticators and the communication handler are left as
		// they are.
		if (dbStore != null) {
			dbStore.close();
		}
	}

	/**
	 * Send Device token to Authentication Server using Provisioning Servlet
	 * 
	 * @param userdata
	 * @throws CACommException
	 */

	public void provisionRequest(Hashtable userdata) throws CACommException {
		if (this.nwHandler == null) {
			throw new CACommException(Err.E_UNKNOWN,
					"No Communication layer implementation", null);
		}

		this.nwHandler.provisionRequest(userdata);

	}

	/**
	 * Registers this device with the Authentication Server.
	 * 
	 * @throws CACommException
	 *             - network exception
	 * 
	 */

	public void registerDevice(String user, String host, String activationCode,
			Hashtable deviceInfo) throws CACommException {
		PushCommunicationProvider.log("Entering registerDevice...");
		try {
			String deviceToken = delegate.getDeviceToken();
			// The device type from deviceInfo replaces the "Android Phone" default and stays for
			// later calls. A missing entry stores null, and the put below then fails.
			setDeviceType((String) deviceInfo.get("deviceType"));
			Hashtable deviceRequestData = new Hashtable();
			deviceRequestData.put("USER_ID", user);
			deviceRequestData.put("ACTIVATION_CODE", activationCode);
			deviceRequestData.put("URL", host);
			deviceRequestData.put("deviceToken", deviceToken);
			// ANDROID_ID is sent upper-cased.
			deviceRequestData.put("deviceId", getDeviceId().toUpperCase());
			deviceRequestData.put("deviceType", getDeviceType());
			deviceRequestData.put("deviceOS", getDeviceOS());
			deviceRequestData.put("deviceName", getDeviceName());
			provisionRequest(deviceRequestData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CACommException(Err.E_UNKNOWN,
					"Error while register Device ", null);
		}
		PushCommunicationProvider.log("Exiting registerDevice...");
	}

	private String getDeviceId() {
		return Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	private String getDeviceType() {
		return this.deviceType;
	}

	/**
	 * set the device type.
	 * 
	 * @param deviceType
	 *            - the device type: Android Tab or Android Phone.
	 * 
	 */

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	private String getDeviceOS() {
		return "Android";
	}

	private String getDeviceName() {
		return Build.DEVICE;
	}

	public void resyncOtp(final Account account, String data, String time)
			throws AccountException {
		otpAuthenticator.resync(account, data, time);

	}

	/**
	 * Method generate a otp token.
	 * 
	 * @param accountId
	 * @param pin
	 * @param data
	 */

	public String generateOTP(String accountId, String pin, Hashtable data) {
		return otpAuthenticator.generateOTP(accountId, pin, data);
	}

	public String getRomingKeys(Account account) throws AccountException {
		return otpAuthenticator.getRomingKeys(account);
	}

	/**
	 * Method saves the account into the storage.
	 * 
	 * @param account
	 *            the account
	 * 
	 */
	public void saveAccount(Account account) throws AccountException {
		PushCommunicationProvider.log("Saving account..."
				+ (account == null ? "null" : account.getId()));

		// The log line above already handles null, so this check is what rejects it, with error
		// 34.
		if (account == null) {
			throw createError(Err.E_WRONG_ACCOUNT);
		}
		storage.save(account);
	}

	/**
	 * Method authenticates user and response will be send to Authentication
	 * Server.
	 * 
	 * @param sMsg
	 * @param userResponse
	 *            (accept/deny)
	 * @throws CACommException
	 */

	public void authenticateUser(String sMsg, String userResponse)
			throws CACommException {
		PushCommunicationProvider.log("Entering authenticateUser...");
		Hashtable parsingAuthMsg = new Hashtable();

		try {

			parsingAuthMsg = parseAuthenticateUserMessage(sMsg, userResponse);
			authenticateUserRequest(parsingAuthMsg);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CACommException(Err.E_UNKNOWN,
					"Error while Authenticate User", null);

		}

		PushCommunicationProvider.log("Exiting authenticateUser...");

	}

	/**
	 * Send user accept/deny response to Authentication Server.
	 * 
	 * @param authenticationRequestData
	 * @throws CACommException
	 */

	private void authenticateUserRequest(Hashtable authenticationRequestData)
			throws CACommException {
		PushCommunicationProvider.log("Entering authenticateUserRequest...");
		try {
			if (this.nwHandler == null) {
				throw new CACommException(Err.E_UNKNOWN,
						"No Communication layer implementation", null);
			}
			this.nwHandler.authenticateUserRequest(authenticationRequestData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CACommException(Err.E_UNKNOWN,
					"Error while authenticate User", null);
		}
		PushCommunicationProvider.log("Exiting authenticateUserRequest...");

	}

	private Hashtable<String, String> parseAuthenticateUserMessage(
			String sMessage, String userResponse) throws CACommException {
		PushCommunicationProvider.log("Entering parseJSONMessage...");
		JSONObject jsonObject;
		Hashtable ret = new Hashtable();
		try {
			// Accepts plain JSON or the "{data=..." form. Only the first "=" becomes ":", e.g.
			// "{data={...}}" turns into "{data:{...}}", which org.json reads because it allows
			// unquoted keys.
			if (sMessage.contains("{data=")) {
				String sMsg = sMessage.replaceFirst("=", ":");
				JSONObject obj = new JSONObject(sMsg);
				jsonObject = obj.getJSONObject("data");
			} else {
				JSONObject obj = new JSONObject(sMessage);
				jsonObject = obj;
			}

			// getString throws when a key is missing, so all five fields are required. Any missing
			// field ends in CACommException.
			String userId = jsonObject.getString("userId");
			String orgId = jsonObject.getString("orgId");
			String hostName = jsonObject.getString("hostName");
			String txnId = jsonObject.getString("txnId");
			String serverData = jsonObject.getString("serverData");
			ret.put("userId", userId);
			// An empty orgId is sent as "defaultorg".
			if(orgId !=null && !orgId.isEmpty()){
				ret.put("orgId", orgId);	
			}else{
				ret.put("orgId","defaultorg");
			}
			
			ret.put("hostName", hostName);
			ret.put("txnId", txnId);
			ret.put("serverData", serverData);
			ret.put("userResponse", userResponse);
			// Tags the map so the communication layer can tell this request from others.
			ret.put("REQUESTTYPE", "authenticateUser");
		} catch (Exception e) {
			e.printStackTrace();
			throw new CACommException(Err.E_UNKNOWN,
					"Error while parsing Authentication data", null);
		}

		PushCommunicationProvider.log("Exiting parseJSONMessage...");
		return ret;
	}

	/**
	 * SneakyThrows lets the AccountException from the catch below escape without a throws clause,
	 * so callers of getAllAccounts and getAccount can receive it undeclared.
	 */
	@SneakyThrows
	private Object execute(AccountOperation op) {

		try {
			return op.execute();
		} catch (AccountException e) {
			throw e;
		} catch (Exception e) {
			// Non-account exceptions are wrapped with code 1, keeping the original exception as
			// the cause.
			throw Err.create(Err.E_UNKNOWN, e);
		}
	}

	private static AccountException createError(int code) {

		return Err.create(code);
	}

}
