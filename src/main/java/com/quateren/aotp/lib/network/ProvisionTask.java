/*
 * Finishes provisioning on a worker thread once the user has supplied a PIN. It saves the account
 * from the server XML, then either reports success directly or, for a non-roaming TOTP account
 * from a 2.0 response, generates an identify-mode OTP and uploads the account's roaming keys as a
 * type 4 request. A failure at any step reaches the application callback as a provisioning error
 * with code 1.
 */
package com.quateren.aotp.lib.network;

import com.quateren.aotp.lib.Account;

import java.net.HttpURLConnection;
import java.util.Hashtable;

final class ProvisionTask implements Runnable
{
	private CommunicationProvider provider;
	private String responseXml;
	private String url;
	private String activationCode;
	private StringBuffer pinBuffer;
	private HttpURLConnection connection;
	private String userId;
	
	ProvisionTask(CommunicationProvider provider, String responseXml, String url, String activationCode, StringBuffer pinBuffer, HttpURLConnection connection, String userId)
	{
		this.provider = provider;
		this.responseXml = responseXml;
		this.url = url;
		this.activationCode = activationCode;
		this.pinBuffer = pinBuffer;
		this.connection = connection;
		this.userId = userId;
	}
	
	@Override
	public final void run()
	{
		try
		{
			// Only the text true, in any case, marks a roaming account.
			String roamingStr = XmlUtils.getNodeValue(responseXml, "roam");
			boolean roaming = roamingStr.equalsIgnoreCase("true");

			// version check for identify: only responses whose namespace ends in 2.0
			String xmlns = XmlUtils.getAttribute(responseXml, "response", "xmlns");
			boolean SDKVersion2 =  xmlns != null && xmlns.endsWith("2.0");

			// saves the account
			Account acc = provider.saveAccount(url, responseXml, activationCode, pinBuffer);

			// start uploading roaming keys if:
			// - a totp account, 
			// - not a roaming account and 
			// - running in SDK version 2.0
			if (!roaming && SDKVersion2 && acc.algo.equalsIgnoreCase("totp"))
			{
				Hashtable params = new Hashtable();
				params.put("mode", "identify");
				// The OTP uses the same PIN the account was just saved with.
				String otpIdentify = provider.api.generateOTP(acc.getId(), pinBuffer.toString(), params);
				CommunicationProvider.log("Generated OTP for Upload Keys");

				String encryptedRoamingKeys = provider.api.getRomingKeys(acc);

				Hashtable reqMapForUploadRomingKey = new Hashtable();
				reqMapForUploadRomingKey.put("reqtype", "uploadkey");
				reqMapForUploadRomingKey.put("uid", acc.accountId);
				reqMapForUploadRomingKey.put("uids", acc.getAttribute("UIDS"));
				reqMapForUploadRomingKey.put("keys", encryptedRoamingKeys);
				reqMapForUploadRomingKey.put("otp", otpIdentify);
				reqMapForUploadRomingKey.put("code", activationCode);
				// uidf carries the local account id, which handleResponse's type 4 branch uses to
				// find the account again.
				reqMapForUploadRomingKey.put("uidf", acc.getId()); 

				RequestSender reqSndr = new RequestSender(provider, 4, acc.provUrl, reqMapForUploadRomingKey, connection);
				// The request is sent on this thread, and this path does not call makeCallback
				// itself.
				reqSndr.send();
			}
			else
			{
				Hashtable callbackobjs = new Hashtable();
				callbackobjs.put("REQUESTTYPE", "provisioning");
				callbackobjs.put("URL", this.url);
				callbackobjs.put("USER_ID", this.userId);
				callbackobjs.put("ACTIVATION_CODE", this.activationCode);
				callbackobjs.put("ACCOUNT_KEY", acc.getId());
				callbackobjs.put("PIN_VALUE", "");
				callbackobjs.put("CALLBACK_STATE", "CB_STATE_DONE");
				
				provider.makeCallback("success", callbackobjs);
			}
		}
		catch (Exception ex)
		{
			CommunicationProvider.log("Error in provisionUsingResponseParams " + ex);
			// Type 4 reports as provisioning in the callback; the original cause is only logged.
			provider.handleError(4, QuaterenOTPCommException.create(1));
		}
	}
	
}
