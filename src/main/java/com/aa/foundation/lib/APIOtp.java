/*
 * Manages one-time-password accounts: it provisions them from a server XML response, loads, lists,
 * saves and deletes them, generates codes, resynchronises counters or clock offsets, changes the
 * PIN and exports keys. Most public operations wrap their body in an AccountOperation and run it
 * through execute, which rethrows AccountException and turns any other exception into E_UNKNOWN.
 * The Storage and DeviceLocking instances are created in the constructor and can be replaced
 * through setStore and setDeviceLock. Operations on an existing card unlock it through
 * DeviceLocking, work on it with a CardReader from Factory, lock it again and then save the
 * account.
 */
package com.aa.foundation.lib;

import com.aa.foundation.lib.base.charset.Charset;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.net.URI;
import com.aa.foundation.lib.base.util.TLDUtil.TLDUtils;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.quateren.aotp.lib.AccountDOM;
import com.quateren.aotp.lib.Factory;
import com.quateren.aotp.lib.card.Card;
import com.quateren.aotp.lib.reader.CardReader;
import com.quateren.aotp.lib.store.DeviceLock;
import com.quateren.aotp.lib.store.DeviceLocking;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccountOperation;
import unnamed.TableAccountOperation;

/**
 * Declared abstract, so it is used through a subclass, and each instance holds its own Storage and
 * DeviceLocking.
 */
public abstract class APIOtp {

	/**
	 * These are compared case-insensitively with Account.algo, which picks clock-offset handling
	 * or counter handling in generateOTP and resync.
	 */
	public static final String TOTP = "totp";
	public static final String HOTP = "hotp";

	public static final String M_1 = "sign";
	public static final String M_2_TDS = "tds";
	public static final String M_2 = "identify";
	public static final String M_3 = "respond";

	public static final String DPA = "visa";
	public static final String CAP = "mc";

	public static final String EMV = "emv";
	/**
	 * Names the response XML element whose value, when it equals "true" ignoring case, marks a
	 * roaming provisioning that skips PIN camouflage of the new card.
	 */
	public static final String ROAM = "roam";

	public static final String P_DATA = "data";
	public static final String P_UN = "challenge";
	public static final String P_MODE = "mode";
	public static final String P_TIME = "time";
	public static final String P_AA = "amount";
	public static final String P_TRCC = "currency";

	public static final String P_VALUE = "atvalue";

	public static final String A_TIMELEFT = "TIMELEFT";

	/**
	 * Used for every load, save and delete; always queried with CredentialType.OTP.
	 */
	private Storage storage;
	private DeviceLocking deviceLocking;

	private static void log(String msg) {
		Log.log("Lib - " + msg);
	}

	public static String getVersion() {
		return "2.2.5";
	}

	public APIOtp() {
		log("Constructing...");
		storage = new Storage();
		deviceLocking = new DeviceLocking();
	}

	/**
	 * A null PIN string stays null rather than becoming an empty array, so the null checks in
	 * doProvisionAccount still tell an absent PIN apart.
	 */
	public Account provisionAccount(final String responseXml, final String provUrl, final String pin, final String confirmPin) {
		return doProvisionAccount(responseXml, provUrl, pin == null ? null : pin.toCharArray(),
			confirmPin == null ? null : confirmPin.toCharArray());
	}

	private Account doProvisionAccount(final String responseXml, final String provUrl, final char[] pin,
		final char[] confirmPin) {
		log("Provisioning Account...");
		return (Account) execute(new AccountOperation() {
			public Object execute() throws AccountException {
				byte encodedPin[] = null;
				final char chrPin[] = pin;
				char chrConfirmPin[] = confirmPin;
				URI provisionURI = null;
				boolean isRoaming = false;
				String roaming = null;

				// The URL and the XML must both be non-blank, and these checks run before the URL
				// is parsed.
				if (!isNonBlank(provUrl))
					throw createError(Err.E_WRONG_URL);

				if (!isNonBlank(responseXml))
					throw createError(Err.E_WRONG_XML);

				// Any parse failure of the URL is reported as E_WRONG_URL, not E_UNKNOWN.
				try {
					provisionURI = new URI(provUrl);
				} catch (final Exception e) {
					throw Err.create(Err.E_WRONG_URL);
				}

				// With a PIN, requiredPIN decides the confirm rule: a nonzero result with no
				// confirm PIN fails with E_WRONG_PIN, and a zero result replaces the confirm PIN
				// with the built-in fixed value.
				if (chrPin != null) {
					encodedPin = encodeUtf8(chrPin);
					final int req = AccountDOM.requiredPIN(responseXml);
					if (req != 0 && chrConfirmPin == null)
						throw createError(Err.E_WRONG_PIN);
					else if (req == 0)
						chrConfirmPin = "7356278".toCharArray();
				}
				byte encodedConfirmPin[] = null;
				if (chrConfirmPin != null)
					encodedConfirmPin = encodeUtf8(chrConfirmPin);

				final AccountDOM res = new AccountDOM(responseXml);
				roaming = AccountDOM.getXMLContent(responseXml, ROAM);
				if (roaming != null && roaming.equalsIgnoreCase("true"))
					isRoaming = true;

				// A failed server response is reported as E_PROC_SERVER together with the server's
				// message.
				if (!res.successful)
					throw Err.create(Err.E_PROC_SERVER, res.msg);

				// The expiry is read as seconds and turned into milliseconds, so "100" becomes
				// 100000 ms, which is already past and raises error 44; a missing or zero expiry
				// becomes now plus 31536000000 ms, which is 365 days.
				final long currentTime = new Date().getTime();
				long expiryTime = 0L;
				if (res.expiry != null)
					expiryTime = Long.parseLong(res.expiry) * 1000L;
				if (expiryTime == 0L)
					expiryTime = currentTime + 31536000000L; // default to 1 year
				if (expiryTime - currentTime < 0L)
					throw createError(44);
				final Card card = Factory.getCard(res.cs);

				// Roaming accounts skip this step. Otherwise a PIN re-protects the key with the
				// PIN and the confirm PIN, a confirm PIN alone goes to camouflageKey, and with
				// neither the key is left as it is.
				if (isRoaming == false) {
					final CardReader reader = Factory.getReader(card);
					if (chrPin != null)
						reader.recamouflage(encodedPin, encodedConfirmPin);
					else if (chrConfirmPin != null)
						reader.camouflageKey(encodedConfirmPin);
				}
				// The card is locked before its string form is taken to build the Account.
				deviceLocking.lock(card);
				final Account account = new Account(card.getString());

				// The namespace is always the raw host, but a domain is added only when
				// normalisation returns non-null.
				final String host = provisionURI.getHost();
				final String normalizedDomain = TLDUtils.getNormalizedDomain(host);
				if (normalizedDomain != null)
					account.addDomain(normalizedDomain);

				account.ns = host;
				account.accountId = res.aid;
				// If no display name is given, the account id is shown instead.
				account.name = res.displayName == null ? res.aid : res.displayName;
				account.provUrl = provUrl;
				account.provisioningURL = provUrl;
				account.logoUrl = res.logoUrl;
				account.creationTime = currentTime;
				account.lastUsed = 0L;
				account.expiryTime = expiryTime;
				account.uses = 0;
				account.protocolVersion = res.protocolVersion;

				// Protocol "1.0" never supports reset; any other version supports it only when the
				// trimmed value is exactly "true", compared case-sensitively.
				if ("1.0".equals(res.protocolVersion))
					account.isResetSupported = false;
				else
					account.isResetSupported = res.resetsupport == null ? false : res.resetsupport.trim().equals("true");
				account.att.put(Account.A_RESETSUPPORT, account.isResetSupported ? "true" : "false");

				account.pinType = res.pinType;
				storage.save(account);
				return account;
			}
		});
	}

	/**
	 * The log line tolerates null, but a null account is still rejected inside the operation.
	 */
	public void saveAccount(final Account account) {
		log("Saving account..."
			+ (account == null ? "null" : account.getId()));
		execute(new AccountOperation() {
			public Object execute() throws AccountException {
				if (account == null)
					throw createError(Err.E_WRONG_ACCOUNT);
				storage.save(account);
				return null;
			}
		});
	}

	public void deleteAccount(final String accountId) {
		log("Deleting account..." + accountId);
		execute(new AccountOperation() {
			public Object execute() throws AccountException {
				if (accountId == null)
					throw createError(Err.E_WRONG_ACCOUNT);
				storage.delete(accountId, CommonDBHelper.CredentialType.OTP);
				return null;
			}
		});
	}

	public Account getAccount(final String accountId) {
		log("Getting account..." + accountId);
		return (Account) execute(new AccountOperation() {
			public Object execute() throws AccountException {
				if (accountId == null)
					throw createError(Err.E_WRONG_ACCOUNT);
				return storage.load(accountId, CommonDBHelper.CredentialType.OTP);
			}
		});
	}

	public Account[] getAllAccounts() {
		log("Getting all accounts...");
		return (Account[]) execute(new AccountOperation() {
			public Object execute() throws AccountException {
				return storage.loadAll(CommonDBHelper.CredentialType.OTP);
			}
		});
	}

	/**
	 * A blank namespace is rejected. Matching accounts are kept in stored order and copied into an
	 * array of exactly the right size, so no match gives an empty array.
	 */
	public Account[] getAllAccounts(final String namespace) {
		log("Getting all accounts for namespace..." + namespace);
		return (Account[]) execute(new AccountOperation() {
			public Object execute() throws AccountException {
				if (!isNonBlank(namespace))
					throw Err.create(Err.E_WRONG_URL);

				final Account accts[] = storage.loadAll(CommonDBHelper.CredentialType.OTP);
				final Vector bag = new Vector();
				for (int i = 0; i < accts.length; i++)
					if (namespace == null || accts[i].allowHost(namespace))
						bag.addElement(accts[i]);
				final Account acc2[] = new Account[bag.size()];
				for (int i = 0; i < acc2.length; i++)
					acc2[i] = (Account) bag.elementAt(i);
				return acc2;
			}
		});
	}

	/**
	 * The params table is handed in through op.params, and after a run it holds the table used for
	 * processing.
	 */
	public String generateOTP(final String accountId, final String pin,
		final Hashtable params) {
		log("Generating OTP for..." + accountId);
		final TableAccountOperation op = new TableAccountOperation() {
			public Object execute() throws AccountException {
				byte encodedPin[] = null;
				if (accountId == null)
					throw createError(Err.E_WRONG_ACCOUNT);
				final Account account = storage.load(accountId,
					CommonDBHelper.CredentialType.OTP);
				if (account == null)
					throw createError(Err.E_WRONG_ACCOUNT);
				final long currentTime = new Date().getTime();
				if (account.expiryTime - currentTime < 0L)
					throw createError(44);
				// When the minimum PIN length is zero, the caller's PIN is ignored and the fixed
				// built-in value is used; otherwise a non-empty PIN is required.
				if (account.getMinPINLength() == 0)
					encodedPin = encodeUtf8("7356278".toCharArray());
				else if (pin != null && isNonEmptyChars(pin.toCharArray()))
					encodedPin = encodeUtf8(pin.toCharArray());
				else
					throw createError(Err.E_WRONG_PIN);

				final Card card = account.card;
				deviceLocking.unlock(card);
				// For TOTP accounts, the stored clock offset is copied into the table for the
				// reader. Any exception while reading it is swallowed, so generation goes on
				// without it.
				final Hashtable temp = this.params != null ? this.params : new Hashtable();
				if (TOTP.equalsIgnoreCase(account.algo))
					try {
						temp.put(Account.A_DLTA, account.getAttribute(Account.A_DLTA));
					} catch (final Exception ex) {
					}
				final CardReader reader = Factory.getReader(card);
				final String result = reader.process(encodedPin, temp);
				// The card is relocked and the usage statistics are updated before the save, so
				// lastUsed and uses persist with the account.
				deviceLocking.lock(card);
				account.lastUsed = System.currentTimeMillis();
				account.uses++;
				storage.save(account);
				this.params = temp;
				return result;
			}

		};
		// This has to be assigned before execute, because the operation reads this.params.
		op.params = params;
		return (String) execute(op);
	}

	public void resync(Account account, String data) throws AccountException {
		resync(account, data, null);
	}

	/**
	 * For TOTP, data and time are in seconds, and the stored offset is data*1000 minus now; for
	 * example, data "1000" with time "990" stores 10000. A bad data value gives E_WRONG_KEY, while
	 * a bad time value falls to the outer catch and gives E_UNKNOWN.
	 */
	public void resync(Account account, String data, String time)
		throws AccountException {
		try {
			if (account == null)
				throw createError(Err.E_WRONG_ACCOUNT);
			if (account == null)
				throw createError(Err.E_WRONG_ACCOUNT);
			if (TOTP.equalsIgnoreCase(account.algo)) {
				final long now = time == null ? System.currentTimeMillis() : Long.parseLong(time) * 1000L;
				try {
					final long at = Long.parseLong(data) * 1000L;
					account.setAttribute(Account.A_DLTA, String.valueOf(at - now));
				} catch (final Exception e) {
					throw Err.create(Err.E_WRONG_KEY);
				}
			} else if (HOTP.equalsIgnoreCase(account.algo)) {
				// For HOTP, the counter is left-padded with zeros and its last 16 characters are
				// kept, so "42" becomes "0000000000000042" and longer input keeps its last 16
				// characters.
				final String counter = "0000000000000000" + data;
				account.card.set("CTR_", counter.substring(counter.length() - 16));
			}
			// Accounts of any other algo are saved unchanged.
			storage.save(account);
		} catch (Exception e) {
			if (e instanceof AccountException)
				throw (AccountException) e;
			else {
				e.printStackTrace();
				throw createError(Err.E_UNKNOWN);
			}
		}
	}

	/**
	 * Builds "<keys><key1>a</key1><key2>b</key2></keys>" for two keys, numbered from 1. Null keys
	 * or any reader failure give "<keys></keys>", and the card is relocked either way.
	 */
	public String getRomingKeys(Account account) throws AccountException {
		try {

			if (account == null)
				throw createError(Err.E_WRONG_ACCOUNT);

			if (account == null)
				throw createError(Err.E_WRONG_ACCOUNT);
			deviceLocking.unlock(account.card);
			final StringBuffer xml = new StringBuffer("<keys>");
			try {
				final CardReader reader = Factory.getReader(account.card);
				final String keys[] = reader.getKeys();
				if (keys != null) {
					for (int i = 1; i <= keys.length; i++) {
						final String key = "key" + i;
						xml.append("<" + key + ">").append(keys[i - 1])
							.append("</" + key + ">");
					}
				}
			} catch (final Exception e) {
			}
			xml.append("</keys>");
			deviceLocking.lock(account.card);
			return xml.toString();
		} catch (Exception e) {
			if (e instanceof AccountException)
				throw (AccountException) e;
			else {
				e.printStackTrace();
				throw createError(Err.E_UNKNOWN);
			}
		}
	}

	/**
	 * Replaces the backing store used by every later load, save and delete.
	 */
	public void setStore(Store store) {
		log("Setting store...");
		storage.setStore(store);
	}

	public void setDeviceLock(DeviceLock devLock) {
		log("Setting device lock...");
		deviceLocking.setDeviceLock(devLock);
	}

	/**
	 * Blank PINs are rejected before conversion, so whitespace-only PINs never reach the card.
	 */
	public void resetPin(String accountId, String oldPin, String newPin) throws AccountException {
		if (!isNonBlank(oldPin) || !isNonBlank(newPin))
			throw createError(Err.E_WRONG_PIN);
		resetPinFor(accountId, oldPin.toCharArray(), newPin.toCharArray());
	}

	private void resetPinFor(final String accountId, final char oldPin[], final char newPin[]) {
		log("Resetting pin for..." + accountId);
		execute(new AccountOperation() {
			public Object execute() throws AccountException {
				if (accountId == null)
					throw createError(Err.E_WRONG_ACCOUNT);
				final Account account = storage.load(accountId,
					CommonDBHelper.CredentialType.OTP);
				if (account == null)
					throw createError(Err.E_WRONG_ACCOUNT);

				if (!isNonEmptyChars(oldPin) || !isNonEmptyChars(newPin))
					throw createError(Err.E_WRONG_PIN);

				final byte encodedOldPin[] = encodeUtf8(oldPin);
				final byte encodedNewPin[] = encodeUtf8(newPin);
				final Card card = account.card;
				deviceLocking.unlock(card);
				final CardReader reader = Factory.getReader(card);
				// The key is re-protected from the old PIN to the new one, and the card is locked
				// again before the account is saved.
				reader.recamouflage(encodedOldPin, encodedNewPin);
				deviceLocking.lock(card);
				storage.save(account);
				return null;
			}
		});
	}

	/**
	 * Exceptions other than AccountException are wrapped as E_UNKNOWN with the cause attached, so
	 * callers see only AccountException.
	 */
	private Object execute(AccountOperation op) {
		try {
			return op.execute();
		} catch (AccountException e) {
			throw e;
		} catch (Exception e) {
			throw Err.create(Err.E_UNKNOWN, e);
		}
	}

	private static boolean isNonEmptyChars(char chars[]) {
		return chars != null && chars.length != 0;
	}

	/**
	 * Whitespace-only strings count as blank because the length is measured after trim.
	 */
	private static boolean isNonBlank(String str) {
		return str != null && str.trim().length() != 0;
	}

	private static AccountException createError(int errorCode) {
		return Err.create(errorCode);
	}

	/**
	 * PINs are passed to the card as UTF-8 bytes, and an unsupported-encoding failure becomes
	 * E_UNSUPPORTED_ENCODING.
	 */
	private static byte[] encodeUtf8(char chars[]) throws AccountException {
		try {
			return Charset.forName("UTF-8").encode(chars);
		} catch (UnsupportedEncodingException e) {
			throw Err.create(Err.E_UNSUPPORTED_ENCODING, e);
		}
	}
}
