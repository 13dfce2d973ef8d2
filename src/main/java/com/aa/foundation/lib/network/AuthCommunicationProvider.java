/*
 * Sends account provisioning, PIN completion, soft-sync, device-token update, device deletion and
 * user-authentication requests as form-encoded HTTP POSTs on background threads, and reports
 * outcomes through the registered IQuaterenAppCallback as a "success" or "fail" call carrying a
 * Hashtable. Each public request method checks its Hashtable input on the caller's thread, builds
 * request parameters and wraps them in a RequestTask tagged with a numeric type.
 * RequestTask.execute posts them, reads the reply and hands it to handleResponse, which switches
 * on that type. Replies are read through CardStringParser, and the resulting credentials are
 * stored, resynced, updated or deleted through the shared Authenticator. setCallback has to be
 * called first: provisioning and sync refuse to start without a callback, and the other paths only
 * log when there is none.
 */
package com.aa.foundation.lib.network;

import android.os.Build;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.AuthAccount;
import com.aa.foundation.lib.Authenticator;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.net.URLEncoder;
import com.aa.foundation.lib.store.CommonDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import unnamed.CardStringParser;

/**
 * Implements both the OTP and the push communication interfaces with one object. The callback and
 * authenticator fields are shared by every request and by every RequestTask thread started from
 * it, because RequestTask is an inner class that calls back into handleResponse and notifyError.
 */
public class AuthCommunicationProvider implements IQuaterenOTPComm,
        IQuaterenPushComm {

    /**
     * Receiver of all results. setCallback can replace it at any time; threads already running
     * read the field when they finish, so they report to whichever callback is set then.
     * invokeCallback locks on this object, so concurrent replies reach one callback object one at
     * a time.
     */
    IQuaterenAppCallback callback;
    /**
     * Account store and credential operations used to provision, look up, resync, save and delete
     * OTP and push accounts; set once by the constructor.
     */
    Authenticator authenticator;

    public AuthCommunicationProvider(Authenticator authenticator) {
        this.authenticator = authenticator;
    }


    /**
     * Two-phase provisioning. With no REQUESTTYPE (missing, blank or the text "null") it posts a
     * provisioning request, and the reply handled as type 0 either finishes or asks for a PIN by
     * returning XML_OTP, PIN_TYPE and MINPINLENGTH. The caller then calls again with REQUESTTYPE
     * set, those values and PIN_VALUE; this method checks the PIN here and saves the account on a
     * background thread. Input errors are thrown; server and storage errors arrive through the
     * callback.
     */
    @Override
    public void provisionRequest(final Hashtable params) throws CACommException {
        try {
            // A missing table is reported as E_UNKNOWN, the same code used for unexpected failures
            // caught at the end.
            if (params == null) {
                throw CACommException.create(Err.E_UNKNOWN);
            }
            final String url = (String) params.get("URL");
            final String accountId = (String) params.get("USER_ID");
            final String activationCode = (String) params.get("ACTIVATION_CODE");
            final String deviceID = (String) params.get("deviceId");
            final String deviceToken = (String) params.get("deviceToken");
            final String devicetype = (String) params.get("deviceType");
            final String deviceos = (String) params.get("deviceOS");
            final String deviceName = (String) params.get("deviceName");

            // Any value under CONN_OBJEC that is not an HttpURLConnection is ignored, and the
            // request then opens its own connection to URL.
            Object obj = params.get("CONN_OBJEC");
            HttpURLConnection connection = null;

            if (obj instanceof HttpURLConnection)
                connection = (HttpURLConnection) obj;

            // For the log, masks all but the first two and last two characters once the value is
            // longer than four: "12345678" becomes "12****78" and "abcde" becomes "ab*de". Because
            // this runs before validation, USER_ID and ACTIVATION_CODE have to be non-null here; a
            // null one ends in the outer catch as E_UNKNOWN instead of the specific validation
            // error.
            String maskedUid = accountId.length() > 4
                    ? accountId.replaceAll("(?<!^.?).(?!.?$)", "*")
                    : accountId;
            String maskedCode = activationCode.length() > 4
                    ? activationCode.replaceAll("(?<!^.?).(?!.?$)", "*")
                    : activationCode;
            log("url: " + url + ", accountID: " + maskedUid + ", activationCode: " + maskedCode
                    + " connection: " + connection);

            // Throws before any thread starts, so bad input reaches the caller as an exception
            // rather than through the callback; it also rejects a missing callback.
            validateProvisionInput(url, accountId, activationCode, connection);

            final String requestType = (String) params.get("REQUESTTYPE");
            log("requestType: " + requestType);
            // Phase one. The literal string "null" counts as absent, as it does in
            // updateDeviceRequest and deleteDeviceRequest.
            if (requestType == null || requestType.equals("null") || requestType.trim().length() == 0) {

                // Hashtable refuses null values, so every device field put here must be present; a
                // missing one throws NullPointerException, which the outer catch turns into
                // E_UNKNOWN.
                Hashtable provParams = new Hashtable();
                provParams.put("uid", accountId);
                provParams.put("deviceId", deviceID);
                provParams.put("deviceToken", deviceToken);
                provParams.put("deviceType", devicetype);
                provParams.put("deviceOS", deviceos);
                provParams.put("deviceName", deviceName);

                // The activation code goes out under both code and act_code; RequestTask.execute
                // later copies code into procParams so handleResponse can return it as
                // ACTIVATION_CODE.
                provParams.put("code", activationCode);
                provParams.put("act_code", activationCode);
                provParams.put("reqtype", "provisioning");


                // Type 0 routes the reply to the provisioning case of handleResponse. The method
                // returns as soon as the thread starts, and the outcome reaches the callback from
                // that thread.
                final RequestTask task = new RequestTask(0,
                        url,
                        provParams,
                        connection);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        task.execute();
                    }
                });
                t.start();
            } else {
                // Phase two: XML_OTP is the credential text returned to the caller with
                // CB_STATE_PINREQUIRED in phase one, already stamped with clientts.
                String xmlString = (String) params.get("XML_OTP");
                if (xmlString == null || xmlString.trim().length() == 0) {
                    throw CACommException.create(Err.E_WRONG_XML);
                }

                // PIN_VALUE must be a StringBuffer; a String is rejected with E_WRONG_PIN. Its
                // text is copied into a new buffer that the background thread uses.
                Object obj1 = params.get("PIN_VALUE");
                if (!(obj1 instanceof StringBuffer)) {
                    throw CACommException.create(Err.E_WRONG_PIN);
                }
                final StringBuffer pinBuffer = new StringBuffer(obj1.toString());

                // PIN_TYPE arrives as the decimal text that handleResponse put there; null,
                // non-String or blank values are E_WRONG_PIN.
                Object obj2 = params.get("PIN_TYPE");
                if (obj2 == null || !(obj2 instanceof String)
                        || ((String) obj2).trim().length() == 0) {
                    throw new CACommException(
                            Err.E_WRONG_PIN,
                            " PINTYPE cannot be determined ", null);
                }
                // This first parse only turns a non-numeric PIN_TYPE into E_WRONG_PIN with the
                // parse error in its message; the value is parsed again below for use.
                try {
                    Integer.parseInt((String) obj2);
                } catch (Exception ce) {
                    throw new CACommException(
                            Err.E_WRONG_PIN, " wrong PINTYPE "
                            + ce, null);
                }
                int pintype = Integer.parseInt((String) obj2);
                // PIN type 1 requires the trimmed PIN to parse as an int: "0042" passes, "12a4"
                // fails, and so does "99999999999" because it overflows int. Other PIN types are
                // not checked for content.
                if (pintype == 1) {
                    try {
                        Integer.parseInt(pinBuffer.toString().trim());
                    } catch (Exception ne) {
                        throw new CACommException(
                                Err.E_WRONG_PIN,
                                " PIN doesn't meet type criteria", null);
                    }
                }
                // MINPINLENGTH must be decimal text; a missing or non-numeric value makes parseInt
                // throw NumberFormatException, which the outer catch reports as E_UNKNOWN.
                String pinLenString = (String) params.get("MINPINLENGTH");
                int PinLength = Integer.parseInt(pinLenString);
                log("PinLength: " + PinLength);
                // A negative minimum disables the check. With a minimum of 4, " 12 " trims to
                // length 2 and is rejected, while "1234" passes.
                if (PinLength >= 0 && pinBuffer.toString().trim().length() < PinLength) {
                    throw new CACommException(
                            Err.E_WRONG_PIN, " Min PIN length is "
                            + PinLength, null);
                }

                // Effectively final copies so the anonymous Runnable can capture them; NS and URL
                // both hold the provisioning URL.
                final String NS = url;
                final String URL = url;
                final String USER_ID = accountId;
                final String ACTIVATION_CODE = activationCode;
                final String XML_OTP = xmlString;
                final HttpURLConnection finalConnection = connection;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Roaming is on only when the roam value equals true ignoring case;
                            // any other value lets the key-upload branch run when the version and
                            // algorithm also match.
                            boolean isRoamingMode = CardStringParser.getValue(XML_OTP,
                                    "roam").equalsIgnoreCase("true");
                            String xmlns = CardStringParser.getAttribute(XML_OTP, "response",
                                    "xmlns");
                            // isV2 is true when the xmlns of the response element ends in "2.0".
                            boolean isV2 = xmlns != null && xmlns.endsWith("2.0");
                            // Provisions and stores the OTP account with the entered PIN,
                            // resyncing time-based accounts against the server time; a failure
                            // here skips both the upload and the success callback and ends in the
                            // catch below.
                            Account otpAccount = saveOtpAccount(NS, XML_OTP, ACTIVATION_CODE, pinBuffer);

                            // Handle 2.0 upload key scenario
                            if (!isRoamingMode && isV2
                                    && otpAccount.algo.equalsIgnoreCase("totp")) {
                                // Only a non-roaming, version 2.0, TOTP account gets here. An OTP
                                // is generated in identify mode with the entered PIN and sent as
                                // otp with the upload-key request.
                                Hashtable rtoParams = new Hashtable();
                                rtoParams.put("mode", "identify");
                                String otpForUploadKeys = authenticator.generateOTP(otpAccount.getId(),
                                        pinBuffer.toString(), rtoParams);
                                log("Generated OTP for Upload Keys");

                                // The roaming key material is posted as keys; UIDS and the account
                                // id travel with it, and uidf is what the upload-key case of
                                // handleResponse uses to reload the account.
                                String roamingKeys = authenticator.getRomingKeys(otpAccount);

                                Hashtable provParams = new Hashtable();
                                provParams.put("reqtype", "uploadkey");
                                provParams.put("uid",
                                        otpAccount.accountId);
                                provParams.put("uids",
                                        otpAccount.getAttribute("UIDS"));
                                provParams.put("keys", roamingKeys);
                                provParams.put("otp", otpForUploadKeys);
                                provParams.put("code",
                                        ACTIVATION_CODE);
                                provParams.put("uidf",
                                        otpAccount.getId());
                                // Type 4, posted to the account's stored provisioning URL. It runs
                                // directly on this thread, not a new one, so the success callback
                                // comes from the upload-key case of handleResponse instead of the
                                // else branch below.
                                final RequestTask provision = new RequestTask(
                                        4, otpAccount.provUrl,
                                        provParams, finalConnection);

                                provision.execute();
                            } else {
                                // Without a key upload, provisioning finishes here: the callback
                                // gets the same keys that the no-PIN success path in
                                // handleResponse returns, with ACCOUNT_KEY taken from the saved
                                // account.
                                Hashtable provParams = new Hashtable();
                                provParams.put(
                                        "REQUESTTYPE",
                                        "provisioning");
                                provParams
                                        .put("URL", URL);
                                provParams.put(
                                        "USER_ID", USER_ID);
                                provParams.put(
                                        "ACTIVATION_CODE",
                                        ACTIVATION_CODE);
                                String accountkey = otpAccount.getId();
                                provParams.put(
                                        "ACCOUNT_KEY",
                                        accountkey);
                                // PIN_VALUE is returned empty, so the entered PIN is not handed
                                // back in the result table.
                                provParams.put("PIN_VALUE", "");

                                provParams
                                        .put("CALLBACK_STATE",
                                                "CB_STATE_DONE");
                                invokeCallback("success",
                                        provParams);
                            }
                        } catch (Exception pe) {
                            // Any failure on this thread, including an account-store error, is
                            // reported as E_UNKNOWN with type 4, which requestTypeName names
                            // provisioning.
                            log("Error in provisionUsingResponseParams " + pe);
                            notifyError(4,
                                    CACommException.create(Err.E_UNKNOWN));
                        }
                    }//end of run()
                });
                t.start();

            }
        } catch (Exception ce) {
            // CACommExceptions thrown by validation and the PIN checks pass through unchanged;
            // anything else, such as a NullPointerException or NumberFormatException, becomes
            // E_UNKNOWN.
            if (ce instanceof CACommException) throw (CACommException) ce;
            throw CACommException.create(Err.E_UNKNOWN);
        }

    }

    /**
     * Asks the server for a soft-sync value for a stored OTP account and applies it in the type 1
     * case of handleResponse. ACCOUNT_OBJ must be an Account; CONN_OBJEC is optional.
     */
    @Override
    public void syncRequest(Hashtable params) throws CACommException {
        Account acc = null;
        HttpURLConnection con = null;
        try {
            // The empty catches mean a wrong type, or a null params table, just leaves acc or con
            // null; validateSyncInput then reports the missing account as E_WRONG_ACCOUNT, unless
            // the callback is missing first.
            acc = (Account) params.get("ACCOUNT_OBJ");
        } catch (Exception e) {
        }

        try {
            con = (HttpURLConnection) params.get("CONN_OBJEC");
        } catch (Exception e) {
        }


        try {
            validateSyncInput(acc, con);
            final Hashtable provParams = new Hashtable();
            provParams.put("reqtype",
                    "softsync");
            // uid carries the account id, which the sync reply handler passes to getAccount to
            // find the same OTP account before resyncing.
            provParams.put("uid", acc.getId());
            provParams.put("uids", acc.getAttribute("UIDS"));
            log("Syncing request...(starting thread) to url " + acc.provUrl);
            // Without a passed connection the request goes to the account's provUrl, which
            // saveOtpAccount set to the normalized provisioning namespace.
            final RequestTask task = new RequestTask(1,
                    acc.provUrl,
                    provParams,
                    con);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    task.execute();
                }
            });
            t.start();

        } catch (Exception ce) {
            if (ce instanceof CACommException) throw (CACommException) ce;
            throw CACommException.create(Err.E_UNKNOWN);
        }

    }

    /**
     * Must be called before provisionRequest or syncRequest, which fail with E_INVALID_CALLBACK
     * while no callback is set.
     */
    @Override
    public void setCallback(IQuaterenAppCallback cl) {
        callback = cl;
    }


    /**
     * Checks in order: callback, then either URL or connection, then account id, then activation
     * code; the first failure decides the error code.
     */
    private void validateProvisionInput(String url, String accountId,
                                        String activationCode, URLConnection con) throws CACommException {
        if (callback == null) {
            throw CACommException.create(Err.E_INVALID_CALLBACK);
        }

        // When a connection is given the url argument is not needed, because RequestTask takes the
        // target from the connection's own URL.
        if (con == null) {
            if (url == null || url.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_URL);
            }
        } else {
            if (con.getURL() == null || con.getURL().toString().trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);

            }
        }

        if (accountId == null || accountId.trim().length() == 0) {
            throw CACommException.create(Err.E_WRONG_ACCOUNT);
        }
        if (activationCode == null || activationCode.trim().length() == 0) {
            throw CACommException
                    .create(Err.E_INVALID_ACTIVATIONCODE);
        }
    }

    /**
     * With no connection there is no URL check here: the request uses acc.provUrl as stored on the
     * account.
     */
    private void validateSyncInput(Account acc, URLConnection con)
            throws CACommException {
        if (callback == null) {
            throw CACommException.create(Err.E_INVALID_CALLBACK);
        }
        if (acc == null) {
            throw CACommException.create(Err.E_WRONG_ACCOUNT);
        }
        if (con != null) {
            if (con.getURL() == null || con.getURL().toString().trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);

            }
        }
    }


    /**
     * Builds the application/x-www-form-urlencoded body as key=value pairs joined by &, with only
     * the values passed through URLEncoder.encodeUTF8. Returns null for a null table.
     */
    private String buildPostData(Hashtable params) throws Exception {
        String postData = null;
        if (params == null) return null;
        try {
            Enumeration e = params.keys();

            // Create the data
            StringBuffer data = new StringBuffer();
            // Hashtable enumeration order is unspecified, so pair order can differ between runs;
            // for keys uid and reqtype the body is either uid=a&reqtype=b or the reverse. Every
            // value must be a String, or the cast throws.
            while (e.hasMoreElements()) {
                if (data.length() != 0) data.append("&");
                String key = (String) e.nextElement();
                data.append(key + "=" + URLEncoder.encodeUTF8((String) params.get(key)));
            }
            log("post data keys: " + params.keySet());
            postData = data.toString();
        } catch (Exception e) {
            log("Error constructing post data " + e);
            // Any failure is rethrown with an empty message, which the generic catch in execute
            // reports as E_UNKNOWN.
            throw new Exception("");
        }
        return postData;
    }


    // Reads a string from URLConnection
    private String readResponse(URLConnection con) throws Exception {
        String resp = null;
        InputStream stream = null;
        try {
            // For an HTTP status of 400 or above HttpURLConnection throws here, and the rethrow
            // below is a plain Exception, so execute reports such replies as E_UNKNOWN rather than
            // E_NETWORK.
            stream = con.getInputStream();
            int contentLength = con.getContentLength();
            log("Content length of the Response " + contentLength);
            // A length of -1 means the server sent no Content-Length, for example with chunked
            // encoding; the body is then copied one byte at a time until end of stream.
            if (contentLength == -1) { // stream not sized
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int buf;
                while ((buf = stream.read()) != -1) baos.write(buf);
                resp = new String(baos.toByteArray(), "UTF-8");
                baos.close();
            } else { // sized stream so read quickly into a byte array
                // With a declared length the buffer is filled until that many bytes or end of
                // stream; if a reply declared as 100 bytes ends after 60, only those 60 are
                // decoded.
                byte[] buf = new byte[contentLength];
                int offset = 0;
                while (offset < contentLength) {
                    int count = stream.read(buf, offset, contentLength - offset);
                    if (count == -1) break;
                    offset += count;
                }
                resp = new String(buf, 0, offset, "UTF-8");
            }
            log("resp! " + resp.length() + " chars");
        } catch (Exception e) {
            log("Unable to read from the Stream! " + e);
            throw new Exception("Unable to read from the Stream " + e);
        } finally {
            try {
                stream.close();
            } catch (Exception ce) {
            }
        }
        return resp;
    }


    /**
     * Sends a device-token change (type 5) only when REQUESTTYPE is missing, blank or "null"; with
     * any other value nothing is sent and no callback is made. On success the new token is stored
     * on the matching push account.
     */
    @Override
    public void updateDeviceRequest(Hashtable params) throws CACommException {
        try {
            if (params == null) {
                throw CACommException.create(Err.E_UNKNOWN);
            }
            final String url = (String) params.get("URL");
            final String orgname = (String) params.get("orgName");
            final String userId = (String) params.get("USER_ID");
            final String NS = (String) params.get("NS");
            final String deviceId = (String) params.get("deviceId");
            final String oldDeviceToken = (String) params.get("oldDeviceToken");
            final String newDeviceToken = (String) params.get("newDeviceToken");
            final String deviceType = (String) params.get("deviceType");
            final String deviceOS = (String) params.get("deviceOS");
            final String deviceName = (String) params.get("deviceName");
            Object obj = params.get("CONN_OBJEC");
            HttpURLConnection connection = null;

            if (obj instanceof HttpURLConnection)
                connection = (HttpURLConnection) obj;

            // userId, orgName and NS are not validated here, but the Hashtable puts below throw on
            // null values, so a missing one surfaces as E_UNKNOWN.
            validateUpdateDeviceInput(url, connection, deviceId, oldDeviceToken, newDeviceToken,
                    deviceType, deviceOS, deviceName);

            String requestType = (String) params.get("REQUESTTYPE");

            log("requestType: " + requestType);

            if (requestType == null || requestType.equals("null")
                    || requestType.trim().length() == 0) {

                // orgId, NS, uid and newDeviceToken come back to saveDeviceToken through reqparams
                // to rebuild the account key uid::orgId::NS.
                Hashtable provParams = new Hashtable();
                provParams.put("reqtype", "updateDeviceToken");
                provParams.put("uid", userId);
                provParams.put("orgId", orgname);
                provParams.put("NS", NS);
                provParams.put("deviceId", deviceId);
                provParams.put("oldDeviceToken", oldDeviceToken);
                provParams.put("newDeviceToken", newDeviceToken);
                provParams.put("deviceType", deviceType);
                provParams.put("deviceOS", deviceOS);
                provParams.put("deviceName", deviceName);


                // Type 5 selects the update-device case of handleResponse.
                final RequestTask task = new RequestTask(5, url,
                        provParams, connection);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        task.execute();
                    }
                });
                t.start();
            }
        } catch (Exception e) {
            log("Exception while processing register device" + e.getMessage());
            if (e instanceof CACommException) throw (CACommException) e;
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }


    /**
     * Same URL-or-connection rule as provisioning, followed by non-blank checks on each device
     * field; the old and new tokens share E_INVALID_DEVICETOKEN. Unlike validateProvisionInput it
     * does not check the callback.
     */
    private void validateUpdateDeviceInput(String url, URLConnection con, String deviceId, String oldDeviceToken, String newDeviceToken, String deviceType, String deviceOS, String deviceName) throws CACommException {
        log("Entering validateUpdateDeviceInput()...");
        if (con == null) {
            if (url == null || url.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_URL);
            }
        } else {
            if (con.getURL() == null || con.getURL().toString().trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);

            }
        }

        if (deviceId == null || deviceId.trim().length() == 0) {
            throw CACommException.create(Err.E_WRONG_DEVICEID);
        }
        if (oldDeviceToken == null || oldDeviceToken.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);
        }
        if (newDeviceToken == null || newDeviceToken.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);
        }
        if (deviceType == null || deviceType.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICETYPE);
        }
        if (deviceOS == null || deviceOS.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICEOS);
        }
        if (deviceName == null || deviceName.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICENAME);
        }
        log("Exiting validateUpdateDeviceInput()...");
    }

    /**
     * Dispatches a server reply by the request type stored in procParams. procParams holds type as
     * decimal text, url as the target actually posted to, activationcode, and reqparams, the table
     * that was posted. Local account changes happen here, after the reply is judged, and before
     * the success call so the caller sees the stored state.
     */
    private void handleResponse(Map procParams, String response) {
        int procType = Integer
                .parseInt((String) procParams.get("type"));
        // NS is the URL actually posted to, which is the passed connection's URL when one was
        // given, and is returned to the caller as URL.
        String NS = (String) procParams.get("url");

        // Without a callback the reply is dropped after logging; no account is saved, deleted or
        // updated in that case.
        if (callback == null) {
            log("Callback is null and hence unable to notify the caller about the server response !!");
        } else {
            Hashtable userParams = new Hashtable();

            switch (procType) {
                case 0: { // provisioning
                    try {
                        log("Provision request(part 1) response received");
                        // The condition is true for any status other than success, ignoring case,
                        // including failure and a missing status; a null response skips it.
                        if (response != null
                                && (isFailureStatus(response) || !isSuccessStatus(response))) {
                            String errMsg = getXmlValue(response, "msg");
                            if (errMsg == null || errMsg.trim().length() == 0) {
                                errMsg = "Error in data from Server";
                            }
                            String code = getXmlValue(response, "error");
                            // One specific server code is reported as
                            // E_REGISTERDEVICE_ALREADY_PROCESSED; other codes as E_SERVER_MSG,
                            // with the server's msg or a default text.
                            if (code.contains("707063353")) {

                                notifyError(procType, new CACommException(
                                        Err.E_REGISTERDEVICE_ALREADY_PROCESSED,
                                        errMsg, code, null));
                            } else
                                notifyError(procType, new CACommException(
                                        Err.E_SERVER_MSG,
                                        errMsg, code, null));

                            return;
                        }
                        String activationCode = (String) procParams
                                .get("activationcode");
                        // The reply may carry an otp section, a push section, both, or neither;
                        // each present section is handled below as its own credential.
                        String xmlString = getXmlValue(response, "otp");
                        String pushString = getXmlValue(response, "push");
                        Map reqParams = (Map) procParams
                                .get("reqparams");
                        // Base result for the caller; the credential branches add CALLBACK_STATE
                        // and either account or PIN details.
                        userParams
                                .put("REQUESTTYPE",
                                        "provisioning");
                        userParams.put("URL", NS);
                        userParams
                                .put("USER_ID",
                                        reqParams.get("uid"));
                        userParams.put(
                                "ACTIVATION_CODE", activationCode);

                        // With neither section, the whole reply is the credential, and the
                        // presence of algo decides whether it is treated as OTP or push.
                        if ((xmlString == null || xmlString.trim().length() < 1) && (pushString == null || pushString.trim().length() < 1)) {
                            String algo = CardStringParser.getValue(response,
                                    "algo");

                            if (algo == null || algo.length() < 1)
                            // If algo is not present treat it as push credential
                            {

                                String displayName = getXmlValue(response, "displayName");
                                String aid = getXmlValue(response, "aid");
                                String logoUrl = getXmlValue(response, "logoUrl");
                                String authUrl = getXmlValue(response, "authUrl");
                                String orgName = getXmlValue(response, "orgName");
                                if (orgName != null && orgName.length() == 0) {
                                }
                                // Stamps the client time in whole seconds under clientts, as the
                                // OTP branches do; 5000123 ms becomes "5000". The push credential
                                // is then stored with the device token sent in the request.
                                String pushXml = CardStringParser.setValue(response,
                                        "clientts", "" + System.currentTimeMillis() / 1000);
                                String deviceToken = (String) reqParams.get("deviceToken");

                                authenticator.provisionPushAccount(pushXml, NS, deviceToken);

                                userParams.put(
                                        "CALLBACK_STATE",
                                        "CB_STATE_DONE");

                            } else {
                                String otpXml = CardStringParser.setValue(response,
                                        "clientts", "" + System.currentTimeMillis() / 1000);
                                // A nonzero minimum PIN length means the credential cannot be
                                // stored yet: the caller gets CB_STATE_PINREQUIRED with the
                                // stamped XML, the PIN type and the minimum, and must call
                                // provisionRequest again with a PIN. Zero stores it at once
                                // without a PIN.
                                int pinlen = CardStringParser.getMinPinLength(otpXml);

                                if (pinlen != 0) {
                                    int pintype = CardStringParser.getPinType(otpXml);
                                    log("pintype: " + pintype);
                                    userParams.put("PIN_TYPE", pintype + "");
                                    userParams.put("MINPINLENGTH", pinlen + "");
                                    userParams.put("XML_OTP", otpXml);
                                    userParams
                                            .put("CALLBACK_STATE",
                                                    "CB_STATE_PINREQUIRED");
                                } else {
                                    String accountkey = saveOtpAccount(NS, otpXml, activationCode,
                                            null).getId();
                                    userParams.put(
                                            "ACCOUNT_KEY",
                                            accountkey);
                                    userParams.put("PIN_VALUE", "");

                                    userParams.put(
                                            "CALLBACK_STATE",
                                            "CB_STATE_DONE");
                                }
                            }
                        }
                        // Sections of one character or less are skipped. The push section is
                        // handled before the otp section, so when both are present the otp branch
                        // sets the final CALLBACK_STATE.
                        if (pushString.trim().length() > 1) {

                            String displayName = getXmlValue(pushString, "displayName");
                            String aid = getXmlValue(pushString, "aid");
                            String logoUrl = getXmlValue(pushString, "logoUrl");
                            String authUrl = getXmlValue(pushString, "authUrl");
                            String orgName = getXmlValue(pushString, "orgName");
                            if (orgName != null && orgName.length() == 0) {
                            }
                            String pushXml = CardStringParser.setValue(pushString,
                                    "clientts", "" + System.currentTimeMillis() / 1000);
                            String deviceToken = (String) reqParams.get("deviceToken");

                            authenticator.provisionPushAccount(pushXml, NS, deviceToken);

                            userParams.put(
                                    "CALLBACK_STATE",
                                    "CB_STATE_DONE");

                        }
                        // Same PIN decision as the no-section OTP branch, applied to the otp
                        // section; if a PIN is required, the push credential above is already
                        // stored while the OTP waits for phase two.
                        if (xmlString.trim().length() > 1) {

                            xmlString = CardStringParser.setValue(xmlString,
                                    "clientts", "" + System.currentTimeMillis() / 1000);
                            int pinlen = CardStringParser.getMinPinLength(xmlString);

                            if (pinlen != 0) {
                                int pintype = CardStringParser.getPinType(xmlString);
                                log("pintype: " + pintype);
                                userParams.put("PIN_TYPE", pintype + "");
                                userParams.put("MINPINLENGTH", pinlen + "");
                                userParams.put("XML_OTP", xmlString);
                                userParams
                                        .put("CALLBACK_STATE",
                                                "CB_STATE_PINREQUIRED");
                            } else {
                                // PIN is not required so lets get on with the
                                // processing
                                String accountkey = saveOtpAccount(NS, xmlString, activationCode,
                                        null).getId();
                                userParams.put(
                                        "ACCOUNT_KEY",
                                        accountkey);
                                userParams.put("PIN_VALUE", "");

                                userParams.put(
                                        "CALLBACK_STATE",
                                        "CB_STATE_DONE");

                            }
                        }

                        // One success call carries whichever state the last branch set.
                        invokeCallback("success", userParams);
                    } catch (Exception e) {
                        // The inner try only guards building and sending the error; if that
                        // throws, a second error is sent with the new exception's text.
                        try {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), " " +
                                    e, null));
                        } catch (Exception ee) {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), "" +
                                    ee, null));

                        }
                    }
                }
                break;
                // Soft-sync reply. Error replies take the code from errcode, unlike provisioning,
                // which reads error.
                case 1: { // soft sync
                    try {
                        userParams
                                .put("REQUESTTYPE",
                                        "softsync");
                        if (response != null
                                && (isFailureStatus(response) || !isSuccessStatus(response))) {
                            String errMsg = getXmlValue(response, "msg");
                            if (errMsg == null || errMsg.trim().length() == 0) {
                                errMsg = "Error in data from Server";
                            }
                            String code = getXmlValue(response, "errcode");
                            notifyError(procType, new CACommException(
                                    Err.E_SERVER_MSG,
                                    errMsg, code, null));
                            return;
                        }
                        // The server's syncvalue is applied to the OTP account named by uid; an
                        // empty or missing value is an E_SERVER_MSG error rather than a success.
                        String syncvalue = getXmlValue(response, "syncvalue");
                        log("syncvalue: " + syncvalue);
                        Map reqParams = (Map) procParams
                                .get("reqparams");
                        if (syncvalue != null && syncvalue.length() > 0) {
                            try {

                                Account acc = authenticator.getAccount((String) reqParams.get("uid"), CommonDBHelper.CredentialType.OTP);
                                // resyncOtp receives no client timestamp here, unlike the utc
                                // resync in saveOtpAccount; a failure is reported with the user id
                                // and sync value in the internal message.
                                authenticator.resyncOtp(
                                        acc, syncvalue,
                                        null);
                            } catch (Exception resyncE) {
                                notifyError(
                                        procType,
                                        new CACommException(
                                                Err.E_UNKNOWN,
                                                "Error in resync",
                                                "Error in resync for userID: "
                                                        + reqParams.get("uid")
                                                        + ", syncvalue: " + syncvalue
                                                        + " Error " + resyncE, null));
                                return;
                            }
                        } else {
                            notifyError(procType, new CACommException(
                                    Err.E_SERVER_MSG,
                                    "Error in resync", "no syncvalue from the server", null));
                            return;
                        }

                        invokeCallback("success", userParams);

                    } catch (Exception e) {
                        // Unexpected errors in this case are reported as E_NETWORK with the raw
                        // reply in the message, while the other cases use E_UNKNOWN.
                        try {
                            log("SYNC_REQUEST Error trace: " + e);
                            notifyError(procType, new CACommException(
                                    Err.E_NETWORK,
                                    "Unknown reponse Msg" + response, null));
                        } catch (Exception ee) {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), "" +
                                    ee, null));

                        }
                    }
                }
                break;

                // Delete-device reply. The success path and one specific error code both remove
                // the local push and OTP credentials and report CB_STATE_DONE; other error codes
                // become E_USER_TRANSACTION_DENIED with reason or a default text.
                case 2: { // delete device
                    try {
                        log(" \"delete device request\" - response received");
                        Map reqParams = (Map) procParams.get("reqparams");
                        if (response != null
                                && (isFailureStatus(response) || !isSuccessStatus(response))) {
                            String errMsg = getXmlValue(response, "reason");
                            if (errMsg == null || errMsg.trim().length() == 0) {
                                errMsg = "Error deleting account";
                            }
                            String code = getXmlValue(response, "error");
                            if (code.contains("707063358")) {
                                deleteAccount(reqParams);
                                userParams.put("REQUESTTYPE", "deleteDevice");
                                userParams.put("URL", NS);
                                userParams.put("CALLBACK_STATE", "CB_STATE_DONE");
                                invokeCallback("success", userParams);
                            } else
                                notifyError(procType, new CACommException(Err.E_USER_TRANSACTION_DENIED, errMsg, code, null));
                            return;
                        }
                        // Reached when the reply is null or has status success; the account is
                        // deleted before the callback so the caller sees it gone.
                        if (isSuccessStatus(response)) {

                            userParams.put("REQUESTTYPE", "deleteDevice");
                            userParams.put("URL", NS);
                            userParams.put("CALLBACK_STATE", "CB_STATE_DONE");
                            deleteAccount(reqParams);
                            invokeCallback("success", userParams);
                        }
                    } catch (Exception e) {
                        try {
                            notifyError(procType, new
                                    CACommException(Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), " " +
                                    e, null));
                        } catch (Exception ee) {
                            notifyError(procType, new CACommException(Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), "" +
                                    ee, null));

                        }
                    }
                }
                break;

                // Authentication reply. The trimmed error code is matched by substring in a fixed
                // order; the first code also updates the account's last-used time before reporting
                // E_USER_TRANSACTION_DENIED, and unmatched codes become E_NETWORK.
                case 3: { // authenticate user
                    try {
                        log(" \"Authenticate user request112\" - response received " + response);
                        Map reqParams = (Map) procParams
                                .get("reqparams");
                        if (response != null
                                && (isFailureStatus(response) || !isSuccessStatus(response))) {
                            String errMsg = getXmlValue(response, "reason");
                            if (errMsg == null || errMsg.trim().length() == 0) {
                                errMsg = "User Transaction Denied";
                            }
                            String code = getXmlValue(response, "error").trim();
                            log(" \"Error Code\" - error response received " + code);
                            if (code.contains("707063361")) {
                                saveUpdatedAccount(reqParams);
                                notifyError(procType, new CACommException(
                                        Err.E_USER_TRANSACTION_DENIED, errMsg,
                                        code, null));
                            } else if (code.contains("707063359")) {
                                notifyError(procType, new CACommException(
                                        Err.E_AUTH_EXPIRED, errMsg,
                                        code, null));
                            } else if (code.contains("707063362")) {
                                notifyError(procType, new CACommException(
                                        Err.E_AUTH_ALREADY_PROCESSED, errMsg,
                                        code, null));
                            } else if (code.contains("707063354") || code.contains("707063355") || code.contains("707063352") || code.contains("707063353")) {
                                notifyError(procType, new CACommException(
                                        Err.E_AUTH_REQUEST_FAILED, errMsg,
                                        code, null));
                            } else {
                                notifyError(procType, new CACommException(
                                        Err.E_NETWORK, errMsg,
                                        code, null));
                            }
                            return;
                        }
                        String displayName = getXmlValue(response, "displayName");
                        String aid = getXmlValue(response, "aid");
                        userParams.put("REQUESTTYPE", "authenticateUser");
                        userParams.put("URL", NS);
                        userParams
                                .put("CALLBACK_STATE",
                                        "CB_STATE_DONE");
                        // On success the account's last-used time is saved before CB_STATE_DONE is
                        // reported; a save failure lands in the catch and becomes an E_UNKNOWN
                        // error instead.
                        saveUpdatedAccount(reqParams);
                        invokeCallback("success", userParams);
                    } catch (Exception e) {
                        try {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), " " +
                                    e, null));
                        } catch (Exception ee) {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), "" +
                                    ee, null));

                        }
                    }
                }
                break;
                // Upload-key reply, reached from phase two of provisionRequest after the OTP
                // account is already stored; success reports the same provisioning completion that
                // phase two reports when no upload is needed.
                case 4: // upload keys
                    try {
                        Map reqParams = (Map) procParams
                                .get("reqparams");
                        log("uploadkey response received");
                        // A failed upload is the server's error, not a finished provisioning.
                        if (response != null
                                && (isFailureStatus(response) || !isSuccessStatus(response))) {
                            String errMsg = getXmlValue(response, "msg");
                            notifyError(procType, new CACommException(Err.E_SERVER_MSG, errMsg == null || errMsg.trim().length() == 0
                                    ? "Error in data from Server" : errMsg, getXmlValue(response, "error"), null));
                            return;
                        }
                        // uidf is the stored account id sent with the upload; it is masked for the
                        // log the same way as in provisionRequest, then used to reload the account
                        // for ACCOUNT_KEY.
                        String uidf = (String) reqParams.get("uidf");

                        String maskedUidf = uidf.length() > 4
                                ? uidf.replaceAll("(?<!^.?).(?!.?$)", "*")
                                : uidf;
                        log("accountID: " + maskedUidf);

                        Account tmp = authenticator.getAccount(uidf, CommonDBHelper.CredentialType.OTP);
                        String activationCode = (String) procParams
                                .get("activationcode");
                        userParams
                                .put("REQUESTTYPE",
                                        "provisioning");
                        userParams.put("URL", NS);
                        userParams
                                .put("USER_ID",
                                        reqParams.get("uid"));
                        userParams.put(
                                "ACTIVATION_CODE", activationCode);
                        userParams
                                .put("ACCOUNT_KEY", tmp.getId());
                        userParams.put("PIN_VALUE", "");

                        userParams
                                .put("CALLBACK_STATE",
                                        "CB_STATE_DONE");

                        invokeCallback("success", userParams);
                    } catch (Exception e) {
                        try {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN, e + "",
                                    "Error in Upload request response handling ", null));
                        } catch (Exception ee) {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), "" +
                                    ee, null));

                        }
                    }
                    break;
                // Update-device reply: errors become E_UPDATE_DEVICE_TOKEN_FAILED with reason or a
                // default text; success stores the new token before reporting.
                case 5: { // update device
                    try {
                        log(" \"Update device request\" - response received");
                        if (response != null
                                && (isFailureStatus(response) || !isSuccessStatus(response))) {
                            String errMsg = getXmlValue(response, "reason");
                            if (errMsg == null || errMsg.trim().length() == 0) {
                                errMsg = "Update devicetoken failed";
                            }
                            String code = getXmlValue(response, "error");
                            notifyError(procType, new CACommException(Err.E_UPDATE_DEVICE_TOKEN_FAILED, errMsg, code, null));
                            return;
                        }

                        if (isSuccessStatus(response)) {
                            Map reqParams = (Map) procParams.get("reqparams");
                            userParams.put("REQUESTTYPE", "updateDevice");
                            userParams.put("URL", NS);
                            userParams.put("CALLBACK_STATE", "CB_STATE_DONE");
                            saveDeviceToken(reqParams);
                            invokeCallback("success", userParams);
                        }
                    } catch (Exception e) {
                        try {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), " " +
                                    e, null));
                        } catch (Exception ee) {
                            notifyError(procType, new CACommException(
                                    Err.E_UNKNOWN,
                                    "Exception while handling response of type :" +
                                            requestTypeName(procType), "" +
                                    ee, null));

                        }
                    }
                }
                break;

                // No request in this class creates a type outside 0 to 5, so this branch only
                // reports an unknown reply as E_UNKNOWN.
                default: {
                    try {
                        notifyError(procType, new CACommException(
                                Err.E_UNKNOWN,
                                "Unknown reponse Msg" + response, response, null));
                    } catch (Exception e) {
                        notifyError(procType, new CACommException(
                                Err.E_UNKNOWN,
                                "Exception while handling response of type :" +
                                        requestTypeName(procType), "" +
                                e, null));

                    }
                }
            }
        }
    }

    /**
     * The key is uid::orgId::hostName, matching the one authenticateUserRequest built, with an
     * empty orgId replaced by "defaultorg". For example, uid "u1" with no orgId and hostName "h"
     * gives "u1::defaultorg::h". A missing account is skipped, and any failure becomes
     * Err.create(Err.E_UNKNOWN).
     */
    private void saveUpdatedAccount(Map map) throws AccountException {
        Account acc = null;
        try {

            String orgId = (String) map
                    .get("orgId");
            orgId = (orgId == null || orgId.length() == 0) ? "defaultorg" : orgId;
            String ns = (String) map
                    .get("hostName");
            String accountKey = map
                    .get("uid") + "::" + orgId + "::" + ns;

            acc = authenticator.getAccount(accountKey, CommonDBHelper.CredentialType.Authenticator);
            if (acc != null) {
                log("Account is not null...");
                acc.setLastUsed(new Date().getTime());
                authenticator.saveAccount(acc);
            }
            log("Leaving saveUpdatedAccount...");


        } catch (Exception e) {
            log("Unexpected error in saving/provisioning account " + e);
            throw Err.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Builds the key from uid, orgName and NS in the posted table, with a blank orgName replaced
     * by defaultorg, and removes the push credential and the OTP credential stored under that key,
     * each only if found. Any failure becomes E_UNKNOWN, which handleResponse reports.
     */
    private void deleteAccount(Map map) throws AccountException {

        try {
            log("Entering deleteAccount");
            String orgId = (String) map
                    .get("orgName");
            orgId = (orgId == null || orgId.length() == 0) ? "defaultorg"
                    : orgId;

            String ns = (String) map.get("NS");
            String accountkey = map.get("uid")
                    + "::" + orgId + "::" + ns;

            Account acc = authenticator.getAccount(accountkey, CommonDBHelper.CredentialType.Authenticator);

            if (acc != null) {
                log("Account is not null...");
                authenticator.deletePushCredentials(accountkey);
            }
            // The OTP credential is looked up under the same key as the push one, so a device
            // holding both under that key loses both.
            Account otpAccount = authenticator.getAccount(accountkey, CommonDBHelper.CredentialType.OTP);
            if (null != otpAccount) {
                authenticator.deleteOtpCredentials(accountkey);
            }

            log("Leaving deleteAccount.");

        } catch (Exception e) {
            log("Unexpected error in deleting account " + e);
            throw Err.create(Err.E_UNKNOWN);
        }

    }

    /**
     * Stores newDeviceToken on the push account keyed uid::orgId::NS from the update request; for
     * uid u1, empty orgId and NS h the key is u1::defaultorg::h. A missing account is skipped
     * without error.
     */
    private void saveDeviceToken(Map map) throws AccountException {
        Account acc = null;
        try {
            log("Entering saveUpdatedAccount");
            String orgId = (String) map.get("orgId");
            orgId = (orgId == null || orgId.length() == 0) ? "defaultorg" : orgId;
            String ns = (String) map.get("NS");
            String newDeviceToken = (String) map.get("newDeviceToken");
            String accountKey = map.get("uid") + "::" + orgId + "::" + ns;

            acc = authenticator.getAccount(accountKey, CommonDBHelper.CredentialType.Authenticator);
            if (acc != null) {
                log("Account is not null...");
                acc.setDeviceToken(newDeviceToken);
                authenticator.saveAccount(acc);
            }
            log("Leaving saveUpdatedAccount...");
        } catch (Exception e) {
            log("Unexpected error in saving/provisioning account " + e);
            throw Err.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Synchronized on this object, so error reports from concurrent request threads are built one
     * at a time; the result table carries the request name, code, message and raw message under a
     * fail call.
     */
    private synchronized void notifyError(int ptype, final CACommException ce) {
        if (callback == null) {
            log("Callback is null and hence unable to notify the caller about the error !!");
        } else {
            String reqType = requestTypeName(ptype);
            Hashtable userParams = new Hashtable();
            userParams.put("REQUESTTYPE", reqType);
            userParams.put("ERR_CODE", ce.getCode() + "");
            userParams.put("ERR_MSG", ce.getMessage());
            userParams.put("INTERNAL_ERROR", ce.getRawMessage());
            invokeCallback("fail", userParams);
        }
    }

    /**
     * Maps a type code to the REQUESTTYPE the caller sees; upload keys (4) reports as
     * provisioning, and an unknown code gives an empty string.
     */
    private String requestTypeName(int ptype) {
        String reqType = "";
        switch (ptype) {
            case 0:
            case 4:
                reqType = "provisioning";
                break;
            case 1:
                reqType = "softsync";
                break;
            case 2:
                reqType = "deleteDevice";
                break;
            case 3:
                reqType = "authenticateUser";
                break;
            case 5:
                reqType = "updateDevice";
                break;
            default:
                break;
        }
        return reqType;
    }


    /**
     * True only for a status of failure, ignoring case; a missing status is neither failure nor
     * success.
     */
    private boolean isFailureStatus(String response) {
        String status = getXmlValue(response, "status");
        if ("failure".equalsIgnoreCase(status)) {
            return true;
        }
        return false;
    }

    private boolean isSuccessStatus(String response) {
        String status = getXmlValue(response, "status");
        if ("success".equalsIgnoreCase(status)) {
            return true;
        }
        return false;

    }


    /**
     * Single place where reply lookups go through CardStringParser.getValue.
     */
    private String getXmlValue(String xml, String tagName) {
        String value = CardStringParser.getValue(xml, tagName);
        return value;
    }


    /**
     * Stores an OTP credential from its XML. The namespace is normalized first and later saved as
     * provUrl, which syncRequest posts to. plainPIN is null when no PIN was required, and is
     * passed on as plain text otherwise.
     */
    private Account saveOtpAccount(String ns, String xmlString,
                                   String activationCode, StringBuffer plainPIN) throws AccountException {
        try {
            String normalizedNS = CardStringParser.getNamespace(ns);
            String maskedCode = activationCode != null && activationCode.length() > 4
                    ? activationCode.replaceAll("(?<!^.?).(?!.?$)", "*")
                    : activationCode;
            log(" activationCode: " + maskedCode + " ns: " + normalizedNS);
            AuthAccount authAcc = authenticator.provisionOtpAccount(xmlString,
                    normalizedNS, activationCode, (plainPIN != null) ? plainPIN.toString() : null);

            String serverUtc = CardStringParser.getValue(xmlString, "utc");
            String clientTs = CardStringParser.getValue(xmlString, "clientts");

            Account otpAccount = authAcc.getOtpAccount();

            // Non-HOTP accounts whose XML has a server utc are resynced against it and the
            // clientts stamped in handleResponse, then reloaded so the saved copy holds the
            // resynced state. HOTP accounts and XML with an empty utc skip this.
            if (serverUtc.length() > 0 && !(authAcc.getAlgo().equalsIgnoreCase("hotp"))) {
                authenticator.resyncOtp(otpAccount, serverUtc, clientTs);
                otpAccount = authenticator.getAccount(authAcc.getId(), CommonDBHelper.CredentialType.OTP);
            }
            // provUrl is set on whichever object is saved last, so it survives the reload above.
            otpAccount.provUrl = normalizedNS;
            authenticator.saveAccount(otpAccount);
            return otpAccount;
        } catch (AccountException ae) {
            System.err.println("Error in saving/provisioning account " + ae);
            throw ae;
        } catch (Exception e) {
            System.err.println("Unexpected error in saving/provisioning account " + e);
            throw Err.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Exceptions thrown by the caller's callback are logged and swallowed, so a failing callback
     * does not trigger a second error report from handleResponse.
     */
    private void invokeCallback(String key, Hashtable userParams) {
        try {
            synchronized (callback) {
                callback.callback(key, userParams);
            }
        } catch (Exception e) {
            log("Exception in client callback().  " + e);
        }
    }

    /**
     * Device registration uses the provisioning path unchanged; a server reply containing
     * Error.NO_HANDLER_SET makes RequestTask retry the same call with reqtype registerDevice.
     */
    @Override
    public void registerDeviceRequest(final Hashtable params) throws CACommException {
        provisionRequest(params);
    }

    /**
     * Posts the user's answer to an authentication transaction (type 3). Errors never propagate:
     * validation failures and exceptions reach the callback through notifyError with type 3. The
     * request is sent only when REQUESTTYPE is non-blank, the reverse of the other request
     * methods, and that value itself is posted as reqtype.
     */
    @Override
    public void authenticateUserRequest(final Hashtable params) {
        try {
            HttpURLConnection urlConnectionObject = null;
            log("Entering authenticateUser()..");
            if (params == null) {
                throw CACommException.create(Err.E_UNKNOWN);
            }

            final String requestType = (String) params.get("REQUESTTYPE");
            final String userId = (String) params.get("userId");
            final String orgId = (String) params.get("orgId");
            final String hostName = (String) params.get("hostName");
            final String txnId = (String) params.get("txnId");
            final String serverData = (String) params.get("serverData");
            final String userResponse = (String) params.get("userResponse");
            final String authUrl = (String) params.get("authUrl");
            Object obj = params.get("CONN_OBJEC");
            if (obj instanceof HttpURLConnection)
                urlConnectionObject = (HttpURLConnection) obj;

            // These five fields must be non-blank; hostName is not checked here, but the put below
            // rejects a null value and the error is reported as E_UNKNOWN.
            validateAuthInput(userId, orgId, txnId, serverData, userResponse);

            log("requestType: " + requestType);

            if (requestType != null && requestType.trim().length() != 0) {

                // The same uid::orgId::hostName key the authenticate reply uses to update the
                // last-used time; for uid u1, org o and host h it is u1::o::h.
                final String accountKey = userId + "::" + orgId + "::" + hostName;
                final Account account = authenticator.getAccount(accountKey, CommonDBHelper.CredentialType.Authenticator);

                String authURL = authUrl;
                if (account != null) {
                    log("acc is not null ");
                    // A caller-supplied authUrl wins; the account's stored one is used only when
                    // none is given.
                    if (authURL == null || authURL.isEmpty()) {
                        authURL = account.getAuthUrl();
                    }

                    final String provURL = account.getProvUrl();
                    final String deviceId = account.getDeviceId();
                    // The use count is incremented and saved before sending, so it counts attempts
                    // whether or not the server accepts them.
                    int uses = account.getUses();
                    account.setUses(uses + 1);
                    authenticator.saveAccount(account);

                    // Without both an auth URL and a provisioning URL nothing is sent and no
                    // callback is made.
                    if (authURL != null && provURL != null) {
                        Hashtable provParams = new Hashtable();
                        provParams.put("reqtype", requestType);
                        provParams.put("uid", userId);
                        provParams.put("deviceId", deviceId);
                        provParams.put("txnId", txnId);
                        provParams.put("userResponse", userResponse);
                        provParams.put("serverData", serverData);
                        provParams.put("orgId", orgId);
                        provParams.put("hostName", hostName);

                        // Posted to the resolved auth URL, not the provisioning URL; orgId and
                        // hostName go along so the reply handler can find the account again.
                        final RequestTask task = new RequestTask(3, authURL,
                                provParams, urlConnectionObject);
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                task.execute();
                            }
                        });
                        t.start();
                    }
                } else {
                    // An unknown account is reported through the callback as E_UNKNOWN with a
                    // descriptive message rather than thrown.
                    log("Acc is null");
                    notifyError(3, new CACommException(Err.E_UNKNOWN,
                            "Account details are not available", null));
                }
            }
            log("Exiting authenticateUser()...");
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(3, e instanceof CACommException ? (CACommException) e : CACommException.create(Err.E_UNKNOWN));
        }
    }


    private void validateAuthInput(String userId, String orgId, String txnId, String serverData, String userResponse) throws CACommException {
        log("Entering validateAuthInput()...");
        if (userId == null || userId.trim().length() == 0) {
            throw CACommException.create(Err.E_WRONG_ACCOUNT);

        }
        if (orgId == null || orgId.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_ORG);

        }

        if (txnId == null || txnId.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_TXNID);

        }
        if (serverData == null || serverData.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_SERVERDATA);

        }
        if (userResponse == null || userResponse.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_USERRESPONSE);
        }
        log("Exiting validateAuthInput()...");
    }


    /**
     * Asks the server to remove this device's token (type 2) under the same blank-REQUESTTYPE rule
     * as updateDeviceRequest; on success, or on one specific error code, deleteAccount removes the
     * local credentials.
     */
    public void deleteDeviceRequest(Hashtable params) throws AccountException {

        try {
            if (params == null) {
                throw CACommException.create(Err.E_UNKNOWN);
            }
            final String url = (String) params.get("URL");
            final String orgname = (String) params.get("orgName");
            final String userId = (String) params.get("USER_ID");
            final String NS = (String) params.get("NS");
            final String deviceId = (String) params.get("deviceId");
            final String deviceToken = (String) params.get("deviceToken");
            final String deviceType = (String) params.get("deviceType");
            final String deviceOS = (String) params.get("deviceOS");
            final String deviceName = (String) params.get("deviceName");
            Object obj = params.get("CONN_OBJEC");
            HttpURLConnection connection = null;

            if (obj instanceof HttpURLConnection)
                connection = (HttpURLConnection) obj;

            validateDeleteDeviceInput(url, connection, deviceId, deviceToken, deviceType
                    , deviceOS, deviceName);

            String requestType = (String) params.get("REQUESTTYPE");

            log("requestType: " + requestType);

            if (requestType == null || requestType.equals("null")
                    || requestType.trim().length() == 0) {

                Hashtable provParams = new Hashtable();
                // orgName, NS and uid are read back by deleteAccount to rebuild the local account
                // key.
                provParams.put("reqtype",
                        "deleteDeviceToken");
                provParams.put("uid", userId);
                provParams.put("orgName", orgname);
                provParams.put("NS", NS);
                provParams.put("deviceId", deviceId);
                provParams.put("deviceToken", deviceToken);
                provParams.put("deviceType", deviceType);
                provParams.put("deviceOS", deviceOS);
                provParams.put("deviceName", deviceName);


                final RequestTask task = new RequestTask(2, url,
                        provParams, connection);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        task.execute();
                    }
                });
                t.start();
            }
        } catch (Exception e) {
            log("Exception while deleting device token" + e.getMessage());
            if (e instanceof AccountException) throw (AccountException) e;
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }


    /**
     * Same checks as validateUpdateDeviceInput, but for a single device token.
     */
    private void validateDeleteDeviceInput(String url, URLConnection con, String deviceId,
                                            String deviceToken, String deviceType, String deviceOS,
                                            String deviceName) throws CACommException {
        log("Entering validateDeleteDeviceInput()...");
        if (con == null) {
            if (url == null || url.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_URL);
            }
        } else {
            if (con.getURL() == null || con.getURL().toString().trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);

            }
        }
        if (deviceId == null || deviceId.trim().length() == 0) {
            throw CACommException.create(Err.E_WRONG_DEVICEID);

        }
        if (deviceToken == null || deviceToken.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);

        }
        if (deviceType == null || deviceType.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICETYPE);

        }
        if (deviceOS == null || deviceOS.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICEOS);

        }
        if (deviceName == null || deviceName.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_DEVICENAME);

        }
        log("Exiting validateDeleteDeviceInput()...");
    }


    /**
     * One HTTP POST plus its reply handling. execute changes params and con as it runs, and
     * re-runs itself at most once for registration.
     */
    class RequestTask {
        String url;
        Hashtable params;
        URLConnection con = null;
        CACommException lastError = null;
        // 0 provisioning, 1 sync, 2 delete device, 3 authenticate, 4 upload keys, 5 update device
        int type;

        /**
         * A passed connection's URL overrides url, so both the request and the URL reported back
         * follow the connection.
         */
        public RequestTask(int type, String url, Hashtable params, HttpURLConnection con) {
            this.url = (con != null) ? con.getURL().toString() : url;
            this.params = params;
            this.type = type;
            this.con = con;
        }

        /**
         * Runs on the calling thread: posts the parameters, reads the status and body, then hands
         * the body to handleResponse. Network and parsing failures become a single fail callback
         * with this task's type.
         */
        public void execute() {
            DataOutputStream printout = null;
            try {

                int statusCode;

                // lang, reqid and version are added to the posted table itself, so they also
                // appear in the reqparams given to handleResponse.
                String lang = Locale.getDefault().getLanguage();
                params.put("lang", lang);
                params.put("reqid", "1");


                String requestType = (String) params.get("reqtype");
                params.put("version", "3.0");
                if (con == null) {
                    if (!(this.url.startsWith("http") || this.url.startsWith("https"))) {
                        int httpUrlIndex = this.url.indexOf("http");
                        this.url = this.url.substring(httpUrlIndex);
                    }

                    URL conurl = new URL(url);
                    log("Connecting to url " + url);
                    if (url.trim().toLowerCase().startsWith("https")) {
                        con = (HttpsURLConnection) conurl.openConnection();
                        // On API level 19 and below, HTTPS uses CustomSSLSocketFactory instead of
                        // the platform default.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            ((HttpsURLConnection) con).setSSLSocketFactory(new CustomSSLSocketFactory());
                        }
                        ((HttpsURLConnection) con).setRequestMethod("POST");
                    } else {
                        con = (HttpURLConnection) conurl.openConnection();
                        ((HttpURLConnection) con).setRequestMethod("POST");
                    }
                    // Timeouts of 60000 ms for both connecting and reading apply only to
                    // connections opened here; a passed connection keeps its own settings.
                    con.setConnectTimeout(60000);
                    con.setReadTimeout(60000);
                } else {
                    log("Connecting using passed in conneciton- url " + con.getURL().toString());
                }
                con.setDoOutput(true);

                String CHAR_SET = "UTF-8";
                con.setRequestProperty("Accept-Charset", CHAR_SET);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHAR_SET);
                // Connection: close asks the server to end the connection after this reply, so no
                // keep-alive state carries between tasks.
                con.setRequestProperty("Connection", "close");

                String postData = buildPostData(params);
                // Content-Length counts characters of the body; DataOutputStream.writeBytes writes
                // only the low byte of each character, so the count matches the bytes sent.
                con.setRequestProperty("Content-Length", "" + postData.length());
                printout = new DataOutputStream(con.getOutputStream());
                printout.writeBytes(postData);
                printout.flush();
                printout.close();

                // Reading the status code completes the request; the code is logged but not
                // checked, and success or failure is decided from the body.
                if (con instanceof HttpsURLConnection) {
                    statusCode = ((HttpsURLConnection) con).getResponseCode();
                    log("reponse code: " + statusCode);
                } else {
                    statusCode = ((HttpURLConnection) con).getResponseCode();
                    log("reponse code: " + statusCode);
                }

                String resp = readResponse(con);
                log("response string length: " + resp.length());

                // A provisioning reply containing Error.NO_HANDLER_SET is retried as
                // registerDevice: con is cleared so a new connection is opened to the same url,
                // and since reqtype then differs from provisioning the retry happens at most once.
                if (requestType.equals("provisioning") && resp.contains("Error.NO_HANDLER_SET")) {

                    // This packet is not for provisioning,
                    // treat it as a registration request
                    params.put("reqtype", "registerDevice");
                    con = null;
                    execute();
                    return;
                }

                // activationcode comes from the posted code entry; it is null for requests that
                // send no code, such as sync.
                Map procParams = new HashMap();
                procParams.put("type", type + "");
                procParams.put("url", url);
                procParams.put("activationcode", params.get("code"));
                procParams.put("reqparams", params);

                handleResponse(procParams, resp);

            } catch (SocketTimeoutException ste) {
                // SocketTimeoutException is caught before IOException, which it extends, so
                // timeouts get E_TIMEOUT and other I/O failures E_NETWORK.
                log("Caught SocketTimeout: " + ste.toString());
                notifyError(type, CACommException
                        .create(Err.E_TIMEOUT));
            } catch (IOException ioe) {
                log("Caught IOException: " + ioe.toString());
                notifyError(type, CACommException.create(Err.E_NETWORK));
            } catch (Exception e) {
                log("Caught Generic Exception: " + e.toString());
                notifyError(type, CACommException.create(Err.E_UNKNOWN));
            } finally {
                // printout is already closed after a normal post; closing again, or on a null
                // stream, is caught and ignored.
                try {
                    printout.close();
                } catch (Exception ioe) {
                }
            }
        }
    }

    /**
     * Prefixes each message with Lib:CL - and forwards it to the library's Log.
     */
    public static void log(String message) {
        Log.log("Lib:CL -" + message );
    }

}
