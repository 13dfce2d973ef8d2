/*
 * Sends four kinds of account requests to a server: register device, update device token, delete
 * device, and authenticate user. Each is a URL-encoded form POST sent on a new background thread,
 * so each public entry method returns before any response arrives. A public method validates its
 * Hashtable input, copies chosen fields into a parameter table, and starts a PushRequest tagged 0
 * to 3. PushRequest.execute opens or reuses a connection, writes the body from buildPostData,
 * reads the reply with readResponse, and passes it to handleResponse. handleResponse parses the
 * XML status, updates the stored account through the shared authenticator, and reports "success"
 * or "fail" to the shared callback.
 */
package com.aa.foundation.lib.network;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.net.URLEncoder;
import com.ca.sec.aa.mobileAuth.lib.CAMobileAuthenticator;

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

import unnamed.XmlNodeUtil;

/**
 * Sends register, update, delete and authenticate requests on background threads and reports
 * results to IQuaterenAppCallback as "success" or "fail" with a Hashtable of details.
 */
public class PushCommunicationProvider implements IQuaterenPushComm
{

    /**
     * Looks up, provisions, saves and deletes accounts. Every lookup uses an id of the form
     * userId::org::host, built the same way in authenticateUserRequest, updateLastUsed,
     * saveDeviceToken and deleteAccount.
     */
    CAMobileAuthenticator authenticator;
    /**
     * Shared by every request thread. While it is null, handleResponse and notifyError log and
     * return, so results are dropped and handleResponse also skips the account changes.
     * notifyCallback synchronizes on this object.
     */
    IQuaterenAppCallback callback;

    /**
     * Only the authenticator is set here. The callback stays null until setCallback is called.
     */
    public PushCommunicationProvider(CAMobileAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Results reach the caller only if this has been called before a request thread finishes. A
     * thread that finds a null callback discards its result.
     */
    public void setCallback(IQuaterenAppCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns once the request thread has started; the server's answer arrives later through the
     * callback as type 0. Validation errors and a null table are thrown to the caller as
     * CACommException. Any other exception, including the NullPointerException that Hashtable.put
     * throws for a null value, becomes E_UNKNOWN.
     */
    @Override
    public void registerDeviceRequest(Hashtable inputHashTable) throws CACommException {


        log("Entering registerDeviceRequest ");

        try {


            // The catch below rethrows this exception unchanged, because it is already a
            // CACommException.
            if (inputHashTable == null)
                throw CACommException.create(Err.E_UNKNOWN);

            String url = (String) inputHashTable.get("URL");
            String uid = (String) inputHashTable.get("USER_ID");
            String otp = (String) inputHashTable.get("serverOTP");
            String orgName = (String) inputHashTable.get("orgName");
            String deviceId = (String) inputHashTable.get("deviceId");
            String deviceToken = (String) inputHashTable.get("DEVICETOKEN");
            String deviceType = (String) inputHashTable.get("deviceType");
            String deviceOS = (String) inputHashTable.get("deviceOS");
            String deviceName = (String) inputHashTable.get("deviceName");

            // This optional key may hold a ready HttpURLConnection. A value of any other type is
            // ignored. When a connection is given, its URL replaces the URL value, both in
            // validation and in PushRequest.
            Object connObj = inputHashTable.get("CONN_OBJEC");
            HttpURLConnection conn = null;
            if (connObj != null && connObj instanceof HttpURLConnection) {
                conn = (HttpURLConnection) connObj;
            }

            // Checks only the URL or connection, the user id, the activation code and the device
            // token. deviceId, deviceType, deviceOS and deviceName are not checked here. If any of
            // them is null, the t.put calls below throw, because Hashtable rejects null values,
            // and the method fails with E_UNKNOWN.
            validateRegisterInput(url, uid, otp, conn,deviceToken);

            String requestType = (String) inputHashTable.get("REQUESTTYPE");
            log("requestType: " + requestType);

            // The request is sent only when REQUESTTYPE is absent, the literal text "null", or
            // blank, such as "  ". Any other value makes the method return after validation, with
            // nothing sent and no callback.
            if (requestType == null || requestType.equals("null") || requestType.trim().length() == 0) {
                final Hashtable t = new Hashtable();
                // Each key becomes a form field. The same table is later handed to handleResponse
                // as reqparams, where case 0 reads "uid" and "deviceToken", so those key names
                // must stay in step. The OTP is sent under the name act_code.
                t.put("reqtype", "registerDevice");
                t.put("uid", uid);
                t.put("act_code", otp);
                t.put("deviceId", deviceId);
                t.put("deviceToken", deviceToken);
                t.put("deviceType", deviceType);
                t.put("deviceOS", deviceOS);
                t.put("deviceName", deviceName);



                // Type 0 selects the register branch in handleResponse and the name
                // "registerDevice" in notifyError.
                final PushRequest request = new PushRequest(0, url, t, conn);
                // From here on, network and server errors reach the caller only through the
                // callback, never as exceptions from this method.
                Thread thr = new Thread(new Runnable() {
                    public void run() {
                        request.execute();
                    }
                });
                thr.start();
            }


            log("Exiting registerDeviceRequest ");

        } catch (Exception exc) {
            log("Exception while processing register device" + exc.getMessage());
            // Validation exceptions keep their specific error code. Anything else is collapsed to
            // E_UNKNOWN, and only its message reaches the log.
            if (exc instanceof CACommException) throw (CACommException) exc;
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Follows the same pattern as registerDeviceRequest but sends type 1. uid, orgName and NS are
     * not validated. A null value for any of them makes the later Hashtable.put throw, which
     * becomes E_UNKNOWN. saveDeviceToken later uses these same values to find the account to
     * update.
     */
    @Override
    public void updateDeviceRequest(Hashtable inputHashTable) throws CACommException {
        try {


            if (inputHashTable == null)
                throw CACommException.create(Err.E_UNKNOWN);

            String url = (String) inputHashTable.get("URL");
            String orgName = (String) inputHashTable.get("orgName");
            String uid = (String) inputHashTable.get("USER_ID");
            String ns = (String) inputHashTable.get("NS");
            String deviceId = (String) inputHashTable.get("deviceId");
            String oldDeviceToken = (String) inputHashTable.get("oldDeviceToken");
            String newDeviceToken = (String) inputHashTable.get("newDeviceToken");
            String deviceType = (String) inputHashTable.get("deviceType");
            String deviceOS = (String) inputHashTable.get("deviceOS");
            String deviceName = (String) inputHashTable.get("deviceName");

            Object connObj = inputHashTable.get("CONN_OBJEC");
            HttpURLConnection conn = null;
            if (connObj != null && connObj instanceof HttpURLConnection) {
                conn = (HttpURLConnection) connObj;
            }

            validateUpdateDeviceInput(url, conn, deviceId, oldDeviceToken, newDeviceToken, deviceType, deviceOS, deviceName);

            String requestType = (String) inputHashTable.get("REQUESTTYPE");
            log("requestType: " + requestType);

            // The same REQUESTTYPE rule as in registration applies: only an absent, "null" or
            // blank value causes a send.
            if (requestType == null || requestType.equals("null") || requestType.trim().length() == 0) {
                final Hashtable t = new Hashtable();
                // orgName is sent under the key orgId, and the host value under NS.
                // saveDeviceToken later reads orgId, NS, uid and newDeviceToken from this table.
                t.put("reqtype", "updateDeviceToken");
                t.put("uid", uid);
                t.put("orgId", orgName);
                t.put("NS", ns);
                t.put("deviceId", deviceId);
                t.put("oldDeviceToken", oldDeviceToken);
                t.put("newDeviceToken", newDeviceToken);
                t.put("deviceType", deviceType);
                t.put("deviceOS", deviceOS);
                t.put("deviceName", deviceName);

                // Type 1 routes the response to the update branch of handleResponse.
                final PushRequest request = new PushRequest(1, url, t, conn);
                Thread thr = new Thread(new Runnable() {
                    public void run() {
                        request.execute();
                    }
                });
                thr.start();
            }
        } catch (Exception exc) {
            log("Exception while processing register device" + exc.getMessage());
            if (exc instanceof CACommException) throw (CACommException) exc;
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Sends type 2 using the same REQUESTTYPE rule as the register and update methods. uid,
     * orgName and NS are not validated, and a null value for any of them fails at Hashtable.put
     * with E_UNKNOWN. The catch passes on any AccountException unchanged.
     */
    public void deleteDeviceRequest(Hashtable inputHashTable) throws AccountException {
        try {


            if (inputHashTable == null)
                throw CACommException.create(Err.E_UNKNOWN);

            String url = (String) inputHashTable.get("URL");
            String orgName = (String) inputHashTable.get("orgName");
            String uid = (String) inputHashTable.get("USER_ID");
            String ns = (String) inputHashTable.get("NS");
            String deviceId = (String) inputHashTable.get("deviceId");
            String deviceToken = (String) inputHashTable.get("deviceToken");
            String deviceType = (String) inputHashTable.get("deviceType");
            String deviceOS = (String) inputHashTable.get("deviceOS");
            String deviceName = (String) inputHashTable.get("deviceName");

            Object connObj = inputHashTable.get("CONN_OBJEC");
            HttpURLConnection conn = null;
            if (connObj != null && connObj instanceof HttpURLConnection) {
                conn = (HttpURLConnection) connObj;

            }

            validateDeleteDeviceInput(url, conn, deviceId, deviceToken, deviceType, deviceOS, deviceName);

            String requestType = (String) inputHashTable.get("REQUESTTYPE");
            log("requestType: " + requestType);

            if (requestType == null || requestType.equals("null") || requestType.trim().length() == 0) {
                final Hashtable t = new Hashtable();
                t.put("reqtype", "deleteDeviceToken");
                t.put("uid", uid);
                // Unlike the update request, the organisation goes under the key orgName, which is
                // the key deleteAccount reads when it rebuilds the account id.
                t.put("orgName", orgName);
                t.put("NS", ns);
                t.put("deviceId", deviceId);
                t.put("deviceToken", deviceToken);
                t.put("deviceType", deviceType);
                t.put("deviceOS", deviceOS);
                t.put("deviceName", deviceName);

                // Type 2 routes the response to the delete branch, which removes the local account
                // when the server succeeds.
                final PushRequest request = new PushRequest(2, url, t, conn);
                Thread thr = new Thread(new Runnable() {
                    public void run() {
                        request.execute();
                    }
                });
                thr.start();
            }
        } catch (Exception exc) {
            log("Exception while deleting device token" + exc.getMessage());
            if (exc instanceof AccountException) throw (AccountException) exc;
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Never throws. Every problem, including a null table and validation failures, is reported to
     * the callback as type 3. Unlike the other requests, this one is sent only when REQUESTTYPE is
     * non-blank, and that value is passed to the server as reqtype.
     */
    @Override
    public void authenticateUserRequest(Hashtable inputHashTable) {
        try {
            String requestType = null, userId = null, orgId = null, host = null;
            String url = null;
            String txnId = null, serverData = null, userResponse = null;
            HttpURLConnection conn = null;

            log("Entering authenticateUser()..");
            if (inputHashTable == null)
                throw CACommException.create(Err.E_UNKNOWN);

            requestType = (String) inputHashTable.get("REQUESTTYPE");
            userId = (String) inputHashTable.get("userId");
            orgId = (String) inputHashTable.get("orgId");
            host = (String) inputHashTable.get("hostName");

            txnId = (String) inputHashTable.get("txnId");
            serverData = (String) inputHashTable.get("serverData");
            userResponse = (String) inputHashTable.get("userResponse");

            url = (String) inputHashTable.get("authUrl");
            Object connObj = inputHashTable.get("CONN_OBJEC");
            if (connObj != null && connObj instanceof HttpURLConnection) {
                conn = (HttpURLConnection) connObj;
            }

            // Checks userId, orgId, txnId, serverData and userResponse. The URL and connection are
            // not checked. When no URL is given, the account's stored auth URL is used instead.
            validateAuthInput(userId, orgId, txnId, serverData, userResponse);
            log("requestType: " + requestType);

            // A null or blank REQUESTTYPE ends the method quietly: nothing is sent and nothing is
            // reported.
            if (requestType != null && requestType.trim().length() != 0) {
                // The id is built from the three inputs. For example, userId "u1", orgId "o1" and
                // hostName "h" give "u1::o1::h". A missing hostName gives "u1::o1::null", because
                // string concatenation turns null into the text "null".
                String accountId = userId + "::" + orgId + "::" + host;
                Account acc = authenticator.getAccount(accountId);

                if (acc != null) {
                    log("acc is not null ");
                    // An authUrl in the input takes priority. An empty or missing one falls back
                    // to the account's stored auth URL.
                    if (url == null || url.isEmpty())
                        url = acc.getAuthUrl();
                    String provUrl = acc.getProvUrl();
                    String deviceId = acc.getDeviceId();

                    // If the chosen URL or the account's provisioning URL is null, nothing is sent
                    // and no callback is made. The provisioning URL is used only for this check.
                    if (url != null && provUrl != null) {

                        final Hashtable t = new Hashtable();
                        t.put("reqtype", requestType);
                        t.put("uid", userId);
                        // The device id comes from the stored account, not from the input table.
                        t.put("deviceId", deviceId);
                        t.put("txnId", txnId);
                        t.put("userResponse", userResponse);
                        t.put("serverData", serverData);
                        t.put("orgId", orgId);
                        // orgId, hostName and uid are the values updateLastUsed reads after the
                        // response to find the same account again.
                        t.put("hostName", host);

                        final PushRequest request = new PushRequest(3, url, t, conn);
                        Thread thr = new Thread(new Runnable() {
                            public void run() {
                                request.execute();
                            }
                        });
                        thr.start();
                    }

                } else {
                    log("Acc is null");
                    // A missing account is reported through the callback, not thrown, which keeps
                    // this method's never-throw behaviour.
                    notifyError(3, new CACommException(Err.E_UNKNOWN, "Account details are not available", null));
                }
            }
            log("Exiting authenticateUser()...");
        } catch (Exception ex) {
            // Every exception here, including validation failures, is printed and reported to the
            // callback; this method never throws.
            ex.printStackTrace();
            // Validation failures keep their own code. Any other exception is reported as
            // E_UNKNOWN.
            notifyError(3, ex instanceof CACommException ? (CACommException) ex : CACommException.create(Err.E_UNKNOWN));
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: the URL or connection first, then
     * user id, activation code and device token. When a connection is supplied, apiBaseURL is
     * ignored, and the connection's URL must be non-null and non-blank or E_WRONG_CONNECTION_OBJ
     * is thrown.
     */
    private void validateRegisterInput(String apiBaseURL, String userId, String actCode, URLConnection conn, String deviceToken)
            throws CACommException {

        if (conn == null) {
            if (apiBaseURL == null || apiBaseURL.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_URL);
            }
        } else {
            String url = null;
            if (conn.getURL() != null) {
                url = conn.getURL().toString();
            }
            if (url == null || url.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);
            }
        }

        if (userId == null || userId.trim().length() == 0)
            throw CACommException.create(Err.E_WRONG_ACCOUNT);

        if (actCode == null || actCode.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_ACTIVATIONCODE);

        if (deviceToken == null || deviceToken.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);
    }

    /**
     * Checks run in order and stop at the first failure. For example, if both txnId and serverData
     * are blank, the caller gets E_INVALID_TXNID. Strings made only of whitespace count as missing
     * because each value is trimmed first.
     */
    private void validateAuthInput(String userId, String orgName, String txnId, String serverData, String userResponse)
            throws CACommException {
        log("Entering validateAuthInput()...");

        if (userId == null || userId.trim().length() == 0)
            throw CACommException.create(Err.E_WRONG_ACCOUNT);

        if (orgName == null || orgName.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_ORG);

        if (txnId == null || txnId.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_TXNID);

        if (serverData == null || serverData.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_SERVERDATA);

        if (userResponse == null || userResponse.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_USERRESPONSE);

        log("Exiting validateAuthInput()...");
    }

    /**
     * Applies the same URL-or-connection rule as validateRegisterInput, then checks the device
     * fields. The old and new tokens share E_INVALID_DEVICETOKEN, so the error code does not say
     * which of the two was blank.
     */
    private void validateUpdateDeviceInput(String apiBaseURL, URLConnection conn, String deviceId, String oldDeviceToken, String newDeviceToken, String deviceType, String deviceOS, String deviceName)
            throws CACommException {
        log("Entering validateUpdateDeviceInput()...");
        if (conn == null) {
            if (apiBaseURL == null || apiBaseURL.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_URL);
            }
        } else {
            String url = null;
            if (conn.getURL() != null) {
                url = conn.getURL().toString();
            }
            if (url == null || url.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);
            }
        }
        if (deviceId == null || deviceId.trim().length() == 0)
            throw CACommException.create(Err.E_WRONG_DEVICEID);

        if (oldDeviceToken == null || oldDeviceToken.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);

        if (newDeviceToken == null || newDeviceToken.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);

        if (deviceType == null || deviceType.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICETYPE);

        if (deviceOS == null || deviceOS.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICEOS);

        if (deviceName == null || deviceName.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICENAME);
        log("Exiting validateUpdateDeviceInput()...");
    }

    /**
     * Applies the same URL-or-connection rule as the other validators, then checks the device id,
     * token, type, OS and name in that order. The first blank value decides the error code.
     */
    private void validateDeleteDeviceInput(String apiBaseURL, URLConnection conn, String deviceId, String deviceToken, String deviceType, String deviceOS, String deviceName)
            throws CACommException {
        log("Entering validateDeleteDeviceInput()...");
        if (conn == null) {
            if (apiBaseURL == null || apiBaseURL.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_URL);
            }
        } else {
            String url = null;
            if (conn.getURL() != null) {
                url = conn.getURL().toString();
            }
            if (url == null || url.trim().length() == 0) {
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);
            }
        }
        if (deviceId == null || deviceId.trim().length() == 0)
            throw CACommException.create(Err.E_WRONG_DEVICEID);

        if (deviceToken == null || deviceToken.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICETOKEN);

        if (deviceType == null || deviceType.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICETYPE);

        if (deviceOS == null || deviceOS.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICEOS);

        if (deviceName == null || deviceName.trim().length() == 0)
            throw CACommException.create(Err.E_INVALID_DEVICENAME);
        log("Exiting validateDeleteDeviceInput()...");
    }

    /**
     * Joins the fields as key=value pairs separated by "&". Only the value passes through
     * URLEncoder.encodeUTF8; keys are used as they are. The order follows Hashtable key
     * enumeration, not insertion order. A null table returns null. A non-String key or value
     * causes a ClassCastException, which is replaced below by an exception with an empty message.
     */
    private String buildPostData(Hashtable paramMap) throws Exception {
        String postData = null;
        try {
            if (paramMap == null)
                return postData;

            String key = null, value = null;
            StringBuffer buf = new StringBuffer();

            for (Enumeration enumer = paramMap.keys(); enumer.hasMoreElements();) {
                if (buf.length() != 0)
                    buf.append("&");
                key = (String) enumer.nextElement();
                value = (String) paramMap.get(key);
                buf.append(key + "=" + URLEncoder.encodeUTF8(value));
            }
            postData = buf.toString();
        } catch (Exception ex) {
            log("Error constructing post data " + ex);
            // The original cause is kept only in the log. execute catches this as a generic
            // exception and reports E_UNKNOWN.
            throw new Exception("");
        }
        return postData;

    }

    /**
     * read the response from the server using connection
     */
    private String readResponse(URLConnection conn) throws Exception {
        // A content length of -1 means the size is unknown, for example with a chunked reply, so
        // the body is read one byte at a time until end of stream. Otherwise the method reads at
        // most the declared length. Both paths decode the bytes as UTF-8. Every failure, including
        // an IOException from getInputStream on an HTTP error status, is rethrown as a plain
        // Exception, so execute reports it as E_UNKNOWN.
        String resp = null;

        InputStream is = null;
        try {
            is = conn.getInputStream();
            if (is != null) {
                log("input steam has some data");
            }
            // Despite its name, this variable holds the body length in bytes, not a content type.
            int contentType = conn.getContentLength();
            log("Content length of the Response " + contentType);
            if (contentType == -1) // Chunked response
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;
                while ((ch = is.read()) != -1) {
                    bos.write(ch);
                }
                resp = new String(bos.toByteArray(), "UTF-8");
                bos.close();
            } else // some data is sent with content length
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // a single read may return fewer bytes than requested
                int total = 0;
                // Each read is capped at the bytes still expected. For example, a length of 10000
                // is read as 4096, 4096 and 1808. A stream that ends early stops the loop and
                // keeps what was received.
                while (total < contentType) {
                    int count = is.read(buf, 0, Math.min(buf.length, contentType - total));
                    if (count == -1) {
                        break;
                    }
                    bos.write(buf, 0, count);
                    total += count;
                }
                resp = new String(bos.toByteArray(), "UTF-8");
                bos.close();
            }
            log("resp! " + resp.length() + " chars");
        } catch (Exception ex) {
            log("Unable to read from the Stream! " + ex);
            throw new Exception("Unable to read from the Stream " + ex);
        } finally {
            try {
                // Close failures are ignored, so they cannot replace the response or the exception
                // already being thrown.
                is.close();
            } catch (Exception ex) {
            }
        }

        return resp;
    }

    /**
     * Runs on the request thread. respInfo carries the request type as a string, the URL and the
     * sent parameter table. Each case returns after one notifyError or notifyCallback. Control
     * reaches the notifyError after the switch only when a notifyError inside a case throws. If
     * the callback is null, nothing is reported and no account is provisioned, updated or deleted.
     */
    private void handleResponse(Map respInfo, String responseXml) {

        // The type round-trips as text because execute stores it in respInfo as "" + requestType.
        int respType = Integer.parseInt((String) respInfo.get("type"));
        String apiURL = (String) respInfo.get("url");

        if (callback == null) {
            log("Callback is null and hence unable to notify the caller about the server response !!");
            return;
        }

        Exception respEx = null;
        Hashtable outputHashTable = new Hashtable();
        switch (respType) {

            case 0: // register device
                try {
                    log(" \"register device request\" - response received");
                    // Any status other than a case-insensitive "success" counts as an error,
                    // including a missing status node. A null response body skips this check.
                    if (responseXml != null && (isFailure(responseXml) || !isSuccess(responseXml))) {

                        String reason = getResponseField(responseXml, "reason");
                        if (reason == null || reason.trim().length() == 0)
                            reason = "Error in data from Server";
                        String errorCode = getResponseField(responseXml, "error");
                        log(" \"Error Code\" - error response received " + errorCode);

                        // Matching is a substring test on the error field. Text containing
                        // 707063353 maps to E_REGISTERDEVICE_ALREADY_PROCESSED, and every other
                        // error maps to E_NETWORK. Both carry the server reason and the raw error
                        // code.
                        if (errorCode.contains("707063353")) {
                            notifyError(respType, new CACommException(Err.E_REGISTERDEVICE_ALREADY_PROCESSED, reason, errorCode, null));
                            return;
                        } else {
                            notifyError(respType, new CACommException(Err.E_NETWORK, reason, errorCode, null));
                            return;
                        }
                    }

                    String aid = getResponseField(responseXml, "aid");
                    String displayName = getResponseField(responseXml, "displayName");
                    String authUrl = getResponseField(responseXml, "authUrl");
                    String logoUrl = getResponseField(responseXml, "logoUrl");
                    String orgName = getResponseField(responseXml, "orgName");
                    if (orgName != null && orgName.length() == 0) ;
                    // This is whole seconds since the epoch, using integer division. For example,
                    // 5500 ms gives "5".
                    String clientTS = "" + (System.currentTimeMillis() / 1000);
                    // The timestamp is added as a clientts node before provisioning, so the stored
                    // account data includes it.
                    responseXml = XmlNodeUtil.insertNode(responseXml, "clientts", clientTS);
                    Map reqParams = (Map) respInfo.get("reqparams");
                    outputHashTable.put("REQUESTTYPE", "registerDevice");
                    outputHashTable.put("URL", apiURL);
                    outputHashTable.put("USER_ID", (String) reqParams.get("uid"));
                    String deviceToken = (String)reqParams.get("deviceToken");

                    // The account is provisioned from the full response XML, the request URL and
                    // the sent device token. Success is reported only after this returns. If it
                    // throws, the catch reports E_UNKNOWN with the exception text as the internal
                    // error.
                    authenticator.provisionAccount(responseXml, apiURL, deviceToken);
                    outputHashTable.put("CALLBACK_STATE", "CB_STATE_DONE");
                    notifyCallback("success", outputHashTable);
                    return;
                } catch (Exception e) {
                    // If reporting the error itself throws, the exception is kept, and the
                    // notifyError after the switch makes a second attempt.
                    try {
                        notifyError(respType, new CACommException(Err.E_UNKNOWN, "Exception while handling response of type :" + requestTypeName(respType), " " + e, null));
                        return;
                    } catch (Exception ex) {
                        respEx = ex;
                    }
                }
                break;

            case 1: // update device
                try {
                    log(" \"Update device request\" - response received");
                    String errCode, reason;
                    // Any non-success status is reported as E_UPDATE_DEVICE_TOKEN_FAILED, whatever
                    // the error code is.
                    if (responseXml != null && (isFailure(responseXml) || !isSuccess(responseXml))) {

                        reason = getResponseField(responseXml, "reason");
                        if (reason == null || reason.trim().length() == 0) {
                            reason = "Update devicetoken failed";
                        }
                        errCode = getResponseField(responseXml, "error");
                        notifyError(respType, new CACommException(Err.E_UPDATE_DEVICE_TOKEN_FAILED, reason, errCode, null));
                        return;
                    }
                    if (isSuccess(responseXml)) {
                        Map reqParams = (Map) respInfo.get("reqparams");
                        outputHashTable.put("REQUESTTYPE", "updateDevice");
                        outputHashTable.put("URL", apiURL);
                        outputHashTable.put("CALLBACK_STATE", "CB_STATE_DONE");
                        // The new token is saved before success is reported. A save failure lands
                        // in the catch as E_UNKNOWN, so the caller never sees success when the
                        // save threw. If no matching account exists, nothing is saved and success
                        // is still reported.
                        saveDeviceToken(reqParams);
                        notifyCallback("success", outputHashTable);
                    }
                    return;
                } catch (Exception e) {
                    try {
                        notifyError(respType, new CACommException(Err.E_UNKNOWN, "Exception while handling response of type :" + requestTypeName(respType), " " + e, null));
                        return;
                    } catch (Exception ex) {
                        respEx = ex;
                    }
                }
                break;

            case 2: // delete device
                try {
                    log(" \"delete device request\" - response received");
                    String errCode, reason;
                    // The parameters are read before the status check because both the error path
                    // and the success path may delete the account.
                    Map reqParams = (Map) respInfo.get("reqparams");

                    if (responseXml != null && (isFailure(responseXml) || !isSuccess(responseXml))) {

                        reason = getResponseField(responseXml, "reason");
                        if (reason == null || reason.trim().length() == 0) {
                            reason = "Error deleting account";
                        }
                        errCode = getResponseField(responseXml, "error");
                        // An error containing 707063358 is treated like success: the local account
                        // is deleted and success is reported. Every other error maps to
                        // E_USER_TRANSACTION_DENIED.
                        if (errCode.contains("707063358")) {
                            deleteAccount(reqParams);
                            outputHashTable.put("REQUESTTYPE", "deleteDevice");
                            outputHashTable.put("URL", apiURL);
                            outputHashTable.put("CALLBACK_STATE", "CB_STATE_DONE");
                            deleteAccount(reqParams);
                            notifyCallback("success", outputHashTable);
                            return;
                        } else {
                            notifyError(respType, new CACommException(Err.E_USER_TRANSACTION_DENIED, reason, errCode, null));
                            return;
                        }

                    }
                    if (isSuccess(responseXml)) {
                        outputHashTable.put("REQUESTTYPE", "deleteDevice");
                        outputHashTable.put("URL", apiURL);
                        outputHashTable.put("CALLBACK_STATE", "CB_STATE_DONE");
                        // The local account is removed only after the server reports success, and
                        // before the caller is told.
                        deleteAccount(reqParams);
                        notifyCallback("success", outputHashTable);
                    }
                    return;
                } catch (Exception e) {
                    try {
                        notifyError(respType, new CACommException(Err.E_UNKNOWN, "Exception while handling response of type :" + requestTypeName(respType), " " + e, null));
                        return;
                    } catch (Exception ex) {
                        respEx = ex;
                    }
                }
                break;

            case 3: // authenticate user
                try {
                    log(" \"Authenticate user request\" - response received");
                    log(" \"Authenticate user request112\" - response received " + responseXml);
                    Map reqParams = (Map) respInfo.get("reqparams");


                    if (responseXml != null && (isFailure(responseXml) || !isSuccess(responseXml))) {
                        String reason = getResponseField(responseXml, "reason");
                        if (reason == null || reason.trim().length() == 0) {
                            reason = "User Transaction Denied";
                        }
                        // The error text is trimmed before matching. Each branch tests for a
                        // substring, in this order, and the first match decides the Err code.
                        String errCode = getResponseField(responseXml, "error").trim();
                        log(" \"Error Code\" - error response received " + errCode);

                        // Only this code also records the last-used time before reporting the
                        // denial. All the other error branches leave the account untouched.
                        if (errCode.contains("707063361")) {
                            updateLastUsed(reqParams);
                            notifyError(respType, new CACommException(Err.E_USER_TRANSACTION_DENIED, reason, errCode, null));
                            return;
                        } else if (errCode.contains("707063359")) {
                            notifyError(respType, new CACommException(Err.E_AUTH_EXPIRED, reason, errCode, null));
                            return;
                        } else if (errCode.contains("707063362")) {
                            notifyError(respType, new CACommException(Err.E_AUTH_ALREADY_PROCESSED, reason, errCode, null));
                            return;
                        } else if (errCode.contains("707063354")
                                || errCode.contains("707063355")
                                || errCode.contains("707063352")
                                || errCode.contains("707063353")) {
                            notifyError(respType, new CACommException(Err.E_AUTH_REQUEST_FAILED, reason, errCode, null));
                            return;
                        } else {
                            notifyError(respType, new CACommException(Err.E_NETWORK, reason, errCode, null));
                            return;
                        }
                    }
                    String aid = getResponseField(responseXml, "aid");
                    String displayName = getResponseField(responseXml, "displayName");
                    outputHashTable.put("REQUESTTYPE", "authenticateUser");
                    outputHashTable.put("URL", apiURL);
                    outputHashTable.put("CALLBACK_STATE", "CB_STATE_DONE");
                    // The last-used time is saved before success is reported. A save failure turns
                    // the result into an E_UNKNOWN failure.
                    updateLastUsed(reqParams);
                    notifyCallback("success", outputHashTable);
                    return;
                } catch (Exception e) {
                    try {
                        notifyError(respType, new CACommException(Err.E_UNKNOWN, "Exception while handling response of type :" + requestTypeName(respType), " " + e, null));
                        return;
                    } catch (Exception e1) {
                        respEx = e1;
                    }
                }
                break;

            // Types outside 0 to 3 are reported with the raw body as both message and internal
            // error, and with an empty request name from requestTypeName.
            default:
                try {
                    notifyError(respType, new CACommException(Err.E_UNKNOWN, "Unknown reponse Msg" + responseXml, responseXml, null));
                    return;
                } catch (Exception ex) {
                    respEx = ex;
                    break;
                }
        }

        // This is the second attempt to report a failure after a notifyError inside the switch has
        // thrown.
        notifyError(respType, new CACommException(Err.E_UNKNOWN, "Exception while handling response of type :" + requestTypeName(respType), "" + respEx, null));
    }

    /**
     * Updates the account's last used time.
     *
     * @throws AccountException
     */
    private void updateLastUsed(Map params)
            throws AccountException {
        try {
            // An empty or missing orgId becomes "defaultorg". For example, uid "u1", orgId "" and
            // hostName "h" give "u1::defaultorg::h". If no account matches, the method does
            // nothing and raises no error. Any exception, including one from saveAccount, is
            // replaced by Err.create(E_UNKNOWN).
            String orgName = (String) params.get("orgId");
            orgName = (orgName != null && orgName.length() != 0) ? orgName : "defaultorg";
            String host = (String) params.get("hostName");

            String userId = (String) params.get("uid");
            String accountId = userId + "::" + orgName + "::" + host;
            Account acc = authenticator.getAccount(accountId);

            if (acc != null) {
                log("Account is not null...");
                // Stores milliseconds since the epoch.
                acc.setLastUsed(new Date().getTime());
                authenticator.saveAccount(acc);
            }
            log("Leaving saveUpdatedAccount...");
        } catch (Exception ex) {
            log("Unexpected error in saving/provisioning account " + ex);
            throw Err.create(Err.E_UNKNOWN);
        }
    }

    private void saveDeviceToken(Map params)
            throws AccountException {
        try {
            log("Entering saveUpdatedAccount");

            // Reads the keys that updateDeviceRequest wrote: orgId, NS for the host part, uid and
            // newDeviceToken. An empty orgId becomes "defaultorg", as in updateLastUsed.
            String orgName = (String) params.get("orgId");
            orgName = (orgName != null && orgName.length() != 0) ? orgName : "defaultorg";
            String host = (String) params.get("NS");
            String newToken = (String) params.get("newDeviceToken");

            String userId = (String) params.get("uid");
            String accountId = userId + "::" + orgName + "::" + host;
            Account acc = authenticator.getAccount(accountId);
            if (acc != null) {
                log("Account is not null...");
                acc.setDeviceToken(newToken);
                authenticator.saveAccount(acc);
            }
            log("Leaving saveUpdatedAccount...");
        } catch (Exception ex) {
            log("Unexpected error in saving/provisioning account " + ex);
            throw Err.create(Err.E_UNKNOWN);
        }
    }

    private void deleteAccount(Map params)
            throws AccountException {
        try {
            log("Entering deleteAccount");

            // Reads orgName, not orgId, to match deleteDeviceRequest's table, and NS for the host
            // part. The account is deleted only if getAccount finds it, so a missing account is
            // not an error.
            String orgName = (String) params.get("orgName");
            orgName = (orgName != null && orgName.length() != 0) ? orgName : "defaultorg";
            String host = (String) params.get("NS");

            String userId = (String) params.get("uid");
            String accountId = userId + "::" + orgName + "::" + host;
            Account acc = authenticator.getAccount(accountId);
            if (acc != null) {
                log("Account is not null...");
                authenticator.deleteAccount(accountId);
            }
            log("Leaving deleteAccount.");
        } catch (Exception ex) {
            log("Unexpected error in deleting account " + ex);
            throw Err.create(Err.E_UNKNOWN);
        }
    }

    /**
     * Builds a "fail" result containing the request name, the numeric code as a string, the
     * message and the raw message. Hashtable.put rejects null values, so a null message or raw
     * message makes this method throw NullPointerException. The catch blocks in handleResponse
     * absorb that. The method is synchronized on this provider, so error reports from different
     * threads are serialized.
     */
    private synchronized void notifyError(int respType, CACommException pe) {
        if (callback == null) {
            log("Callback is null and hence unable to notify the caller about the error !!");
            return;
        }
        String requestType = "";
        requestType = requestTypeName(respType);
        Hashtable outputHT = new Hashtable();
        outputHT.put("REQUESTTYPE", requestType);
        outputHT.put("ERR_CODE", "" + pe.getCode());
        outputHT.put("ERR_MSG", pe.getMessage());
        outputHT.put("INTERNAL_ERROR", pe.getRawMessage());
        notifyCallback("fail", outputHT);
    }

    /**
     * Maps 0 to 3 to the names used in REQUESTTYPE. Any other value is logged and returns an empty
     * string.
     */
    private String requestTypeName(int respType) {
        String requestType = "";
        switch (respType) {
            case 0:
                requestType = "registerDevice";
                break;
            case 1:
                requestType = "updateDevice";
                break;
            case 2:
                requestType = "deleteDevice";
                break;
            case 3:
                requestType = "authenticateUser";
                break;
            default:
                log("Invalid Request type");
        }
        return requestType;
    }

    /**
     * Matches the status node case-insensitively. A status such as "pending" is neither failure
     * nor success, and handleResponse treats it as an error.
     */
    private boolean isFailure(String resp) {
        return ("failure".equalsIgnoreCase(getResponseField(resp, "status")));
    }

    private boolean isSuccess(String resp) {
        return ("success".equalsIgnoreCase(getResponseField(resp, "status")));
    }

    /**
     * All response parsing goes through XmlNodeUtil.getNodeText by node name, so nothing more than
     * a flat node lookup is done here.
     */
    private String getResponseField(String respData, String fieldName) {
        String fieldVal = XmlNodeUtil.getNodeText(respData, fieldName);
        return fieldVal;
    }

    /**
     * Locking on the callback object means concurrent request threads deliver results one at a
     * time. An exception thrown by the client callback is logged and swallowed, so it is never
     * turned into a second, "fail" notification.
     */
    private void notifyCallback(String stateID, Hashtable htData) {
        try {
            synchronized (callback) {
                callback.callback(stateID, htData);
            }
        } catch (Exception ex) {
            log("Exception in client callback().  " + ex);
        }
    }

    /**
     * Adds a fixed prefix so every message from this class can be recognised in the shared log.
     */
    public static void log(String msg) {
        Log.log("Lib:CommunicationProvider - " + msg);
    }

    /**
     * Holds one outgoing request. As an inner class, it reports through the outer provider's
     * handleResponse and notifyError. execute changes params and url, so each instance is meant to
     * be run once.
     */
    class PushRequest {

        int requestType;
        /**
         * This is the same table later passed to handleResponse as reqparams. execute adds lang,
         * reqid and version to it, so those fields are sent too.
         */
        Hashtable params;
        String url;
        CACommException lastError = null;
        HttpURLConnection connection = null;
        /**
         * httpsConnection is used only for https URLs opened here; connection covers http URLs and
         * any supplied connection; secure says which one is live.
         */
        HttpsURLConnection httpsConnection = null;

        /**
         * This is true only when execute opens an https URL itself. A supplied connection always
         * leaves it false.
         */
        boolean secure = false;

        /**
         * A supplied connection's URL takes the place of apiBaseURL. Its getURL() must not be
         * null, and the validators already require a non-blank URL.
         */
        public PushRequest(int requestType, String apiBaseURL, Hashtable params, HttpURLConnection conn) {
            this.url = (conn != null) ? conn.getURL().toString() : apiBaseURL;
            this.params = params;
            this.requestType = requestType;
            this.connection = conn;
        }

        /**
         * Sets up the connection, writes the form body, reads the reply and hands it to
         * handleResponse. Every failure becomes a callback. SocketTimeoutException is caught
         * before IOException because it is a subclass of IOException; it maps to E_TIMEOUT, other
         * IOExceptions map to E_NETWORK, and everything else maps to E_UNKNOWN.
         */
        public void execute() {

            DataOutputStream wr = null;
            DataOutputStream wr1 = null;
            String encParam = null;
            String encParam1 = null;

            try {
                // Adds the default locale's language code, for example "en", to every request.
                String lang = Locale.getDefault().getLanguage();
                params.put("lang", lang);
                params.put("reqid", "1");
                params.put("version", "1.0");

                if (connection == null) {
                    // Any text before the first "http" is removed. For example, a URL with two
                    // leading spaces is cut from index 2.
                    if (!(url.startsWith("http") || url.startsWith("https"))) {
                        int loc = url.indexOf("http");
                        url = url.substring(loc);
                    }
                    URL urlObj = new URL(url.trim());
                    log("Connecting to url " + url);

                    // The cast to HttpsURLConnection relies on the https protocol handler
                    // returning that type.
                    if (url.startsWith("https")) {

                        httpsConnection = (HttpsURLConnection) urlObj.openConnection();
                        secure = true;

                    } else {
                        connection = (HttpURLConnection) urlObj.openConnection();

                    }
                    if(secure)

                    {
                        // The timeouts are 60000 ms, or 60 seconds, each for connecting and
                        // reading. A supplied connection keeps whatever timeouts it already had.
                        httpsConnection.setConnectTimeout(60000);
                        httpsConnection.setReadTimeout(60000);
                    }
                    else{
                        connection.setConnectTimeout(60000);
                        connection.setReadTimeout(60000);
                    }

                } else {
                    // A supplied connection is used as it is and goes down the plain branch. This
                    // works even for an https URL, because HttpsURLConnection extends
                    // HttpURLConnection.
                    log("Connecting using passed in conneciton- url " + connection.getURL().toString());
                }

                String ctype = "application/x-www-form-urlencoded;charset="
                        + "UTF-8";


                // The two branches do the same work and differ only in which connection object
                // they use.
                if (secure) {
                    httpsConnection.setDoOutput(true);
                    httpsConnection.setRequestMethod("POST");
                    httpsConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    httpsConnection.setRequestProperty("Content-Type", ctype);
                    httpsConnection.setRequestProperty("Connection", "close");
                    encParam1 = buildPostData(params);
                    // The length is counted in characters, and DataOutputStream.writeBytes writes
                    // one byte per character, so the header matches the bytes actually written.
                    httpsConnection.setRequestProperty("Content-Length", "" + encParam1.length());
                    if (httpsConnection.getOutputStream() != null) {
                        wr1 = new DataOutputStream(httpsConnection.getOutputStream());
                        wr = wr1;
                        wr1.writeBytes(encParam1);
                        wr1.flush();
                        wr1.close();
                    }
                    // The status code is only logged. The body is always passed on, but for error
                    // statuses getInputStream throws inside readResponse, which leads to
                    // E_UNKNOWN.
                    log("reponse code: " + httpsConnection.getResponseCode());
                    String response = readResponse(httpsConnection);
                    log("response string length: " + response.length());

                    // handle resp!
                    Map respInfo = new HashMap();
                    // handleResponse reads "type", "url" and "reqparams" from this map. The type
                    // is stored as text and parsed back there.
                    respInfo.put("type", "" + requestType);
                    respInfo.put("url", url);
                    respInfo.put("activationcode", params.get("act_code"));
                    respInfo.put("reqparams", params);

                    // The callback therefore runs on this background thread, not on the thread
                    // that made the request.
                    handleResponse(respInfo, response);
                } else {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    connection.setRequestProperty("Content-Type", ctype);
                    connection.setRequestProperty("Connection", "close");
                    encParam = buildPostData(params);
                    connection.setRequestProperty("Content-Length", "" + encParam.length());
                    if (connection.getOutputStream() != null) {
                        wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(encParam);
                        wr.flush();
                        wr.close();
                    }
                    log("reponse code: " + connection.getResponseCode());
                    String response = readResponse(connection);
                    log("response string length: " + response.length());

                    // handle resp!
                    Map respInfo = new HashMap();
                    respInfo.put("type", "" + requestType);
                    respInfo.put("url", url);
                    respInfo.put("activationcode", params.get("act_code"));
                    respInfo.put("reqparams", params);

                    handleResponse(respInfo, response);

                }
            } catch (SocketTimeoutException ste) {
                log("Caught SocketTimeout: " + ste.toString());
                // Only timeouts raised outside readResponse arrive here, for example while
                // connecting or in getResponseCode. Timeouts while reading the body come back
                // wrapped by readResponse and are reported as E_UNKNOWN.
                notifyError(requestType, CACommException.create(Err.E_TIMEOUT));
            } catch (IOException iox) {
                log("Caught IOException: " + iox.toString());
                notifyError(requestType, CACommException.create(Err.E_NETWORK));
            } catch (Exception exx) {
                log("Caught Generic Exception: " + exx.toString());
                notifyError(requestType, CACommException.create(Err.E_UNKNOWN));
            } finally {
                try {
                    // wr is null when no output stream was opened. The empty catch absorbs that
                    // case as well as the second close.
                    wr.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
