/*
 * Drives the client side of OTP provisioning and soft sync. The public request methods validate
 * their input, build a request map and start a new thread around a RequestSender, so they return
 * before any network work is done. Server replies come back through handleResponse, which checks
 * the XML status, updates accounts through the shared API object and reports to the single
 * registered application callback. Every result reaches the caller only through makeCallback, so
 * setCallback must be called before any request, and both request methods refuse to start without
 * it. Provisioning takes two calls when the server demands a PIN.
 */
package com.quateren.aotp.lib.network;

import com.quateren.aotp.lib.API;
import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.base.codec.UrlEncoder;
import com.quateren.base.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class CommunicationProvider implements IQuaterenOTPComm
{
	/**
	 * Shared with ProvisionTask, which reads it directly to generate OTPs and fetch roaming keys.
	 */
	API api;
	/**
	 * Set by setCallback and read by every worker thread when it reports; while it is null,
	 * handleError and handleResponse only log.
	 */
	private IQuaterenAppCallback callback;

	public CommunicationProvider(API api)
	{
		this.api = api;
	}

	/**
	 * Reads the whole response body of an already opened connection and decodes it as UTF-8. Any
	 * failure, including one from getInputStream, is logged and rethrown as a plain Exception
	 * whose message carries the cause's text.
	 */
	final String getConectionData(URLConnection conn) throws Exception
	{
		InputStream inputstream = null;
		String response = null;
		try
		{
			inputstream = conn.getInputStream();
			int packetsize = conn.getContentLength();
			log("Content length of the Response " + packetsize);

			// handling for transfer-encoding: chunked... content length will be -1 for such cases
			if (packetsize == -1)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int result = inputstream.read();
				while (result != -1)
				{
					out.write((byte) result);
					result = inputstream.read();
				}

				response = new String(out.toByteArray(), "UTF-8");
				out.close();
			}
			else
			{
				// With a known length the buffer is sized exactly, and if the stream ends early
				// the loop stops and only the bytes received are decoded; for example, a declared
				// length of 10 with 6 bytes sent yields a 6-byte string.
				byte[] buf = new byte[packetsize];
				// a single read may return fewer bytes than requested
				int offset = 0;
				while (offset < packetsize)
				{
					int count = inputstream.read(buf, offset, packetsize - offset);
					if (count == -1)
						break;
					offset += count;
				}
				response = new String(buf, 0, offset, "UTF-8");
			}

			log("resp! length: " + response.length());

		}
		catch (Exception e)
		{
			log("Unable to read from the Stream! " + e);
			throw new Exception("Unable to read from the Stream " + e);
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch (Exception e)
			{
			}

		}
		return response;
	}

	private String getNodeValue(String xml, String nodeName)
	{
		return XmlUtils.getNodeValue(xml, nodeName);
	}

	/**
	 * Builds a form-style body in which each entry becomes key=value, with only the value passed
	 * through UrlEncoder. Pair order follows Hashtable enumeration, which is unspecified, so the
	 * server must not depend on it. Every key and value must be a String or the cast fails and the
	 * method throws. A null table yields null rather than an empty string.
	 */
	final String getPOSTData(Hashtable data) throws Exception
	{
		if (data == null)
			return null;

		// construct post data
		try
		{
			Enumeration keys = data.keys();
			StringBuffer params = new StringBuffer();
			while (keys.hasMoreElements())
			{
				// The separator goes before every pair but the first, so a table with uid and code
				// gives uid=...&code=... with no leading or trailing '&'.
				if (params.length() != 0)
					params.append("&");

				String key = (String) keys.nextElement();
				params.append(key + "=" + UrlEncoder.encode((String) data.get(key)));
			}

			log("post data length: " + params.length());

			return params.toString();
		}
		catch (Exception e)
		{
			log("Error constructing post data " + e);
			throw new Exception("");
		}
	}

	/**
	 * Maps a numeric request type to the REQUESTTYPE string sent to the callback: 0 (provisioning)
	 * and 4 (roaming key upload) both report as provisioning, 1 reports as softsync, and anything
	 * else as an empty string.
	 */
	private String getRequestType(int type)
	{
		String reqType = "";
		switch (type) {
			case 0:
			case 4:
				reqType = "provisioning";
				break;
			case 1:
				reqType = "softsync";
				break;
			default:
				break;
		}
		return reqType;
	}

	/**
	 * Reports a failure to the callback with status fail. It is synchronized on this provider so
	 * concurrent worker threads build and send their error maps one at a time, and INTERNAL_ERROR
	 * comes from getRawMessage, which never returns null.
	 */
	final synchronized void handleError(int type, QuaterenOTPCommException ex)
	{
		if (callback == null)
			log("Callback is null and hence unable to notify the caller about the error !!");
		else
		{
			String reqType = getRequestType(type);
			Hashtable callbackobjs = new Hashtable();
			callbackobjs.put("REQUESTTYPE", reqType);
			callbackobjs.put("ERR_CODE", "" + ex.getCode());
			callbackobjs.put("ERR_MSG", ex.getMessage());
			callbackobjs.put("INTERNAL_ERROR", ex.getRawMessage());
			makeCallback("fail", callbackobjs);
		}
	}

	/**
	 * Dispatches a server reply by the request type stored under type in requestParams, which also
	 * carries url, activationcode and the original request map under reqparams. Every branch ends
	 * either in makeCallback with status success or in handleError, and a missing or non-numeric
	 * type makes parseInt throw before any callback.
	 */
	final void handleResponse(Map requestParams, String response)
	{
		int type = Integer.parseInt((String) requestParams.get("type"));
		String provisioningURL = (String) requestParams.get("url");

		if (callback == null)
			log("Callback is null and hence unable to notify the caller about the server response !!");
		else
		{
			Hashtable callbackobjs = new Hashtable();
			try
			{
				switch (type) {
					// SYNC response
					case 1:
					{
						try
						{
							callbackobjs.put("REQUESTTYPE", "softsync");
							// A null response skips this status check. Otherwise any status other
							// than success, such as a missing status node, is treated as a server
							// error, with the server's msg as the message and its errcode as the
							// raw message.
							if (response != null && (isError(response) || ! isSuccess(response)))
							{
								String msg = getNodeValue(response, "msg");
								if (msg == null || msg.trim().length() == 0)
									msg = "Error in data from Server";

								String errorcode = getNodeValue(response, "errcode");
								QuaterenOTPCommException ex = new QuaterenOTPCommException(22, msg, errorcode, null);
								handleError(type, ex);
								// The break leaves the whole switch, so no success callback
								// follows the error.
								break;
							}

							String value = getNodeValue(response, "syncvalue");
							log("syncvalue: " + value);
							
							Map reqparams = (Map) requestParams.get("reqparams");
							if (value != null)
							{
								// synchronization succeeded
								try
								{
									// The account is looked up by the uid sent in the sync
									// request, then resynchronized to the server's syncvalue; any
									// failure there becomes error code 1 with the uid and value in
									// the raw message.
									Account acc = api.getAccount((String) reqparams.get("uid"));
									api.resync(acc, value);
								}
								catch (Exception ex)
								{
									handleError(type, new QuaterenOTPCommException(1,
											"Error in resync",
											"Error in resync for userID: " + (String) reqparams.get("uid") + ", syncvalue: " + value + " Error " + ex,
											null));
									break;
								}
							}
							else
							{
								// synchronization failed 
								handleError(type, new QuaterenOTPCommException(22,
										"Error in resync",
										"no syncvalue from the server",
										null));
								break;
							}

							// Success carries only REQUESTTYPE; the resynchronized state stays in
							// the API store.
							makeCallback("success", callbackobjs);
						}
						catch (Exception ex)
						{
							log("SYNC_REQUEST Error trace: " + ex);
							QuaterenOTPCommException e = new QuaterenOTPCommException(20, "Unknown reponse Msg" + response, null);
							handleError(type, e);
						}
						break; // end of switch: SYNC_REQUEST
					}
					// REQUEST_PROVISION_UPLOAD_ROAMING_KEY_MSG
					case 4:
					{
						try
						{
							Map reqparams = (Map) requestParams.get("reqparams");
							log("uploadkey response received");
							// uidf holds the local account id that was put into the upload request
							// and is used to find the account; uid is the user id echoed back to
							// the caller.
							String accID = (String) reqparams.get("uidf");
							String maskedAcc = accID;
							if (maskedAcc.length() > 4)
							{
								// Masks all but the first two and last two characters for the log,
								// so abcdefgh becomes ab****gh; ids of four characters or fewer
								// are logged as they are.
								maskedAcc = accID.replaceAll("(?<!^.?).(?!.?$)", "*");
							}
							log("accountID: " + maskedAcc);
							Account acc = api.getAccount(accID);
							String actCode = (String) requestParams.get("activationcode");
							callbackobjs.put("REQUESTTYPE", "provisioning");
							callbackobjs.put("URL", provisioningURL);
							callbackobjs.put("USER_ID", (String) reqparams.get("uid"));
							callbackobjs.put("ACTIVATION_CODE", actCode);
							callbackobjs.put("ACCOUNT_KEY", acc.getId());
							callbackobjs.put("PIN_VALUE", "");
							callbackobjs.put("CALLBACK_STATE", "CB_STATE_DONE");
							makeCallback("success", callbackobjs);
						}
						catch (Exception ex) 
						{
							handleError(type, new QuaterenOTPCommException(1, ex+"", "Error in Upload request response handling ", null));
						}
						break; // end of switch: REQUEST_PROVISION_UPLOAD_ROAMING_KEY_MSG
					}
					// PROVISION_REQ
					case 0:
					{
						try
						{
							log("Provision request(part 1) response received");

							// Same status rule as the sync branch: any reply whose status is not
							// success, other than a null one, is reported as error 22.
							if (response != null && (isError(response) || ! isSuccess(response)))
							{
								String msg = getNodeValue(response, "msg");
								if (msg == null || msg.trim().length() == 0)
									msg = "Error in data from Server";

								String errorcode = getNodeValue(response, "errcode");
								QuaterenOTPCommException ex = new QuaterenOTPCommException(22, msg, errorcode, null);
								handleError(type, ex);
								break;
							}

							// The clientts value stamped into the reply below is later read by
							// saveAccount, together with the server's utc node, to resync the
							// account's clock.
							String activationCode = (String) requestParams.get("activationcode");
							// stamp the response with the current client time (in seconds)
							String updatedResponse = XmlUtils.setNodeValue(response, "clientts", (System.currentTimeMillis()/1000)+"");

							// get min-pin length
							int minPinLength = XmlUtils.getMinPinLength(updatedResponse);
							Map reqparams = (Map) requestParams.get("reqparams");
							callbackobjs.put("REQUESTTYPE", "provisioning");
							callbackobjs.put("URL", provisioningURL);
							callbackobjs.put("USER_ID", (String) reqparams.get("uid"));
							callbackobjs.put("ACTIVATION_CODE", activationCode);
							// A nonzero minimum PIN length means the account cannot be saved yet.
							// The callback gets CB_STATE_PINREQUIRED plus the stamped XML, the PIN
							// type and the minimum length, which are the keys provisionRequest
							// reads back in its second phase once the caller adds a PIN_VALUE.
							if (minPinLength != 0)
							{
								// get pin type
								int pintype = XmlUtils.getPinType(updatedResponse);
								log("pintype: " + pintype);
								callbackobjs.put("PIN_TYPE", pintype + "");
								callbackobjs.put("MINPINLENGTH", minPinLength + "");
								callbackobjs.put("XML", updatedResponse);
								callbackobjs.put("CALLBACK_STATE", "CB_STATE_PINREQUIRED");
							}
							else
							{
								// Without a PIN requirement the account is created at once with a
								// null PIN, and the state is CB_STATE_DONE.
								String id = saveAccount(provisioningURL, updatedResponse, activationCode, null).getId();
								callbackobjs.put("ACCOUNT_KEY", id);
								callbackobjs.put("PIN_VALUE", "");
								callbackobjs.put("CALLBACK_STATE", "CB_STATE_DONE");
							}

							makeCallback("success", callbackobjs);
						}
						catch (Exception ex)
						{
							QuaterenOTPCommException e = new QuaterenOTPCommException(1,
									"Exception while handling response of type :" + getRequestType(type) ,
									" " + ex,
									null);
							handleError(type, e);
						}

						break;
					} // end of switch: PROVISION_REQUEST
					default: // unknown response msg from server
					{
						// Any other type is reported as an unknown response, with the raw body as
						// the detail.
						QuaterenOTPCommException ex = new QuaterenOTPCommException(1, "Unknown reponse Msg" + response, response, null);
						handleError(type, ex);
						break;
					}
				} // end of switch
			}
			catch (Exception ex)
			{
				// reached only when reporting an error fails
				handleError(type, new QuaterenOTPCommException(1,
						"Exception while handling response of type :" + getRequestType(type),
						"" + ex,
						null));
			}
		}
	}

	/**
	 * Both checks compare the status node case-insensitively, so FAILURE and Success both match; a
	 * reply can be neither.
	 */
	private boolean isError(String response)
	{
		return ("failure".equalsIgnoreCase(getNodeValue(response, "status")));
	}

	private boolean isSuccess(String response)
	{
		return ("success".equalsIgnoreCase(getNodeValue(response, "status")));
	}

	/**
	 * ProvisionTask uses this too, so its lines carry the same prefix.
	 */
	public static void log(String str)
	{
		DebugLog.log("Lib:CL -" + str);
	}

	/**
	 * Delivers a result to the application callback. Locking the callback object serializes
	 * deliveries from concurrent worker threads, and an exception thrown by the application's code
	 * is logged and swallowed so it does not turn into a second, failing callback.
	 */
	final void makeCallback(String callbackStatus, Hashtable callbackobjs)
	{
		try
		{
			synchronized (callback)
			{
				callback.callback(callbackStatus, callbackobjs);
			}
		}
		catch (Exception ex)
		{
			log("Exception in client callback().  " + ex);
		}
	}

	/**
	 * Create an account using provisioning server response and store it in OTP DB.
	 * In case error in handling provisioning response, throws individual exception based
	 * on the error.
	 * 
	 * @param url String, provisioning server URL
	 * @param responseXML String, response xml provisioning server
	 * @param actCode String, activation code
	 * @param pinBuffer StringBuffer, PIN entered by the user, may be null
	 * @return Account, newly created account instance
	 * 
	 * @throws OTPException 
	 */
	final Account saveAccount(String url, String responseXML, String actCode, StringBuffer pinBuffer) throws OTPException {
		// The account is provisioned first, then resynced against the server's utc using the
		// clientts stamp, then reloaded from the API before its provisioning URL is set and it is
		// saved.
		try 
		{
			// normalize the provisioning URL
			String normalizedURL = XmlUtils.normalizeUrl(url);
			
			String maskedCode = actCode;
			if (maskedCode != null && maskedCode.length() > 4)
			{
				maskedCode = actCode.replaceAll("(?<!^.?).(?!.?$)", "*");
			}
			log(" activationCode: " + maskedCode + " ns: " + normalizedURL);
			
			//Save Account
			String xml = responseXML;
			String pin = pinBuffer != null ? pinBuffer.toString() : null;
			
			Account acc = api.provisionAccount(xml, normalizedURL, actCode, pin);
			
			//Sync the account
			String utc = XmlUtils.getNodeValue(responseXML, "utc");
			String clientts = XmlUtils.getNodeValue(responseXML, "clientts");
			// HOTP accounts are counter based and skip the time resync; an empty utc skips it as
			// well.
			if(utc.length() > 0 && !acc.algo.equalsIgnoreCase("hotp")){
				api.resync(acc, utc, clientts);
				acc = api.getAccount(acc.getId());
			}
			acc.provUrl = normalizedURL;
			api.saveAccount(acc);
			
			return acc;
		} catch (OTPException e) 
		{
			System.err.println("Error in saving/provisioning account " + e);
			throw e;
		} catch (Exception ex) 
		{
			System.err.println("Unexpected error in saving/provisioning account " + ex);
			// Any non-OTP failure is reported as generic error code 1, so callers only ever see an
			// OTPException.
			throw Err.getException(1);
		}
	}
	
	/**
	 * The checks run in a fixed order, so the first missing item decides the code: no callback
	 * gives 24, no URL gives 31 (or 39 for a connection without a URL), no account id gives 34,
	 * and no activation code gives 23. When a connection is supplied, its URL is checked instead
	 * of the url argument.
	 */
	private void validateProvisionInput (String url, String accountID, String activationCode, URLConnection connection) throws QuaterenOTPCommException
	{
		if (callback == null)
			throw QuaterenOTPCommException.create(24);
		
		if (connection == null)
		{
			if (url == null || url.trim().length() == 0)
				throw QuaterenOTPCommException.create(31);
		} else {
			if (connection.getURL() == null || connection.getURL().toString().trim().length() == 0)
				throw QuaterenOTPCommException.create(39);
		}
		
		if (accountID == null || accountID.trim().length() == 0)
			throw QuaterenOTPCommException.create(34);
		
		if (activationCode == null || activationCode.trim().length() == 0)
			throw QuaterenOTPCommException.create(23);
		
	}
	
	/**
	 * Same order as the provisioning checks: callback, then account, then the URL of an optional
	 * connection. Without a connection, the account's provUrl is passed on unchecked.
	 */
	private void validateSyncInput (Account account, URLConnection connection) throws QuaterenOTPCommException
	{
		if (callback == null)
			throw QuaterenOTPCommException.create(24);
		
		if (account == null)
			throw QuaterenOTPCommException.create(34);
		
		if (connection != null) {
			if (connection.getURL() == null || connection.getURL().toString().trim().length() == 0)
				throw QuaterenOTPCommException.create(39);
		}
		
	}
	
	/**
	 * Phase one sends the user id and activation code to the server on a new thread. Phase two
	 * takes back the XML and PIN details from a pin-required callback, validates the PIN locally
	 * and finishes provisioning on a new thread. Every failure thrown is a
	 * QuaterenOTPCommException, with unexpected ones, such as a bad MINPINLENGTH, mapped to code
	 * 1.
	 */
	@Override
	public void provisionRequest(Hashtable requestParams) throws QuaterenOTPCommException
	{
		try {
			if (requestParams == null)
				throw QuaterenOTPCommException.create(1);
	
			String url = (String) requestParams.get("URL");
			String accountID = (String) requestParams.get("USER_ID");
			String activationCode = (String) requestParams.get("ACTIVATION_CODE");
			Object obj = requestParams.get("CONN_OBJEC");
			HttpURLConnection connection = null;
			// A connection object that is not an HttpURLConnection is ignored rather than
			// rejected, so validation then requires the URL string.
			if (obj instanceof HttpURLConnection)
				connection = (HttpURLConnection) obj;
			
			String maskAcc = accountID;
			if (maskAcc != null && maskAcc.length() > 4)
			{
				maskAcc = accountID.replaceAll("(?<!^.?).(?!.?$)", "*");
			}
			String maskTac = activationCode;
			if (maskTac != null && maskTac.length() > 4)
			{
				maskTac = activationCode.replaceAll("(?<!^.?).(?!.?$)", "*");
			}
			
			log("url: " + url + ", accountID: " + maskAcc + ", activationCode: " + maskTac + " connection: " + connection);
			
			validateProvisionInput(url, accountID, activationCode, connection);
			
			final int PROV_REQ = 0;
	
			String requesttype = (String) requestParams.get("REQUESTTYPE");
			log("requestType: " + requesttype);
			
			// A missing, blank or literal null REQUESTTYPE selects phase one; any other value,
			// such as the provisioning value handleResponse puts in its callback map, selects
			// phase two.
			if (requesttype == null || requesttype.equals("null") || requesttype.trim().length() == 0)
			{
				// provisioning request 1
				Hashtable requestMap = new Hashtable();
				requestMap.put("reqtype", "provisioning");
				requestMap.put("uid", accountID);
				requestMap.put("code", activationCode);
				RequestSender reqsender = new RequestSender(this, PROV_REQ, url, requestMap, connection);
				new Thread(new ProvisioningRunnable(this, reqsender)).start();
			}
			else
			{
				// complete provisioning with the server response and the user's PIN
				String resp = (String) requestParams.get("XML");
				if (resp == null || resp.trim().length() == 0)
				{
					throw QuaterenOTPCommException.create(32);
				}
				
				Object pinObj = requestParams.get("PIN_VALUE");
				// The PIN must be a StringBuffer, so a String is rejected with code 35.
				if (pinObj instanceof StringBuffer == false)
				{
					throw QuaterenOTPCommException.create(35);
				}
				// The worker gets a copy, so later changes to the caller's buffer do not reach it.
				StringBuffer pincodebuf = new StringBuffer(pinObj.toString());
				Object pinobj = requestParams.get("PIN_TYPE");
				if (pinobj == null || !(pinobj instanceof String) || ((String)pinobj).trim().length() == 0)
					throw new QuaterenOTPCommException(35," PINTYPE cannot be determined ", null);
	
				try
				{
					Integer.parseInt((String)pinobj);
				}
				catch(Exception e)
				{
					throw new QuaterenOTPCommException(35," wrong PINTYPE " + e, null);
				}
	
				// PIN type 1 requires the trimmed PIN to parse as an int, so 0042 passes and 12ab
				// fails; other types accept any characters.
				if(Integer.parseInt((String)pinobj) == 1)
				{
					try
					{
						Integer.parseInt(pincodebuf.toString().trim());
					}
					catch(Exception e)
					{
						throw new QuaterenOTPCommException(35," PIN doesn't meet type criteria", null);
					}
				}
				
				String pLen = (String) requestParams.get("MINPINLENGTH");
				// A missing or non-numeric MINPINLENGTH throws here and surfaces as code 1.
				int pinLen = Integer.parseInt(pLen);
				log("PinLength: " + pinLen);
				
				// A negative minimum turns the length check off; otherwise the trimmed length is
				// compared, so a minimum of 6 with PIN 1234 fails with code 35.
				if (pinLen >= 0 && pincodebuf.toString().trim().length() < pinLen)
				{
					throw new QuaterenOTPCommException(35," Min PIN length is " + pinLen, null);
				}					
				
				new Thread(new ProvisionTask(this, resp, url, activationCode, pincodebuf, connection, accountID)).start();
			}
		} catch (Exception ex)
		{
			if (ex instanceof QuaterenOTPCommException) {
				throw (QuaterenOTPCommException)ex;
			} else {
				throw QuaterenOTPCommException.create(1);
			}
		}
	}

	@Override
	public void setCallback(IQuaterenAppCallback callback) throws QuaterenOTPCommException
	{
		this.callback = callback;
	}

	@Override
	public void syncRequest(Hashtable requestParams) throws QuaterenOTPCommException
	{
		// The lookups are guarded, so a null table or a wrong value type leaves account or
		// connection null; validateSyncInput then reports the problem, for example code 34 for a
		// missing account.
		Account account = null;
		try {
			account = (Account) requestParams.get("ACCOUNT_OBJ");
		} catch (Exception ex) {}
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) requestParams.get("CONN_OBJEC");
		} catch (Exception ex) {}
		
		try {
			validateSyncInput(account, connection);
			
			final int SYNC_REQ = 1;
			
			Hashtable reqMap = new Hashtable();
			reqMap.put("reqtype", "softsync");
			// do not put activationCode for sync request
			reqMap.put("uid", account.getId());
			
			reqMap.put("uids", account.getAttribute("UIDS"));
			log("Syncing request...(starting thread) to url " + account.provUrl);
			RequestSender sndr = new RequestSender(this, SYNC_REQ, account.provUrl, reqMap, connection);
			new Thread(new SyncRunnable(this, sndr)).start();
		} catch (Exception ex)
		{
			if (ex instanceof QuaterenOTPCommException) {
				throw (QuaterenOTPCommException)ex;
			} else {
				throw QuaterenOTPCommException.create(1);
			}
		}
		
	}
}
