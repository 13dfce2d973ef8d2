/*
 * Runs the network side of one-time-password account provisioning and soft resync, sending
 * form-encoded POSTs on background threads and reporting every outcome through the app callback
 * instead of return values. A provisioning request goes in two parts: part 1 posts the user ID and
 * activation code, and the callback either gets a finished account or a PIN-required state
 * carrying the server XML. The caller then calls provisionRequest again with REQUESTTYPE, XML and
 * a PIN, which saves the account and may upload roaming keys. Shared state is the OTP client,
 * which stores accounts, and the callback, which must be set before any request.
 */
package com.aa.foundation.lib.network;

import android.os.Build;

import com.aa.foundation.lib.APIOtp;
import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.net.URLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import unnamed.CardStringParser;

/**
 * Provides communication utility for the OTP operations (an implementation of
 * {@link IQuaterenOTPComm} )
 */
public class OTPCommunicationProvider implements IQuaterenOTPComm {

    // OTP client instance this object is associated with.
    APIOtp                otp;
    // App callback object
    IQuaterenAppCallback     callback;

    /**
     * Hosts the request parameters and the logic to send the request to the
     * server. Server response (success/failure) processing also is done by
     * this object.
     */
    class ServerRequest {
        /**
         * Request kind as used across this class: 0 is provisioning part 1, 1 is softsync and 4 is
         * the key upload. handleResponse switches on it and requestTypeFor maps it to the
         * callback's REQUESTTYPE.
         */
        int           type;
        String        url;
        Hashtable     params;
        CACommException   error = null;
        URLConnection connection = null;

        /**
         * Takes the target from the passed-in connection when there is one, so the url argument is
         * ignored in that case.
         */
        public ServerRequest(int type, String url, Hashtable params,
                HttpURLConnection conn) {
            if (conn != null) {
                this.url = conn.getURL().toString();
            }
            else {
                this.url = url;
            }
            this.params = params;
            this.type = type;
            this.connection = conn;
        }

        /**
         * Runs on a worker thread. It opens or reuses a connection, posts the form, reads the body
         * and passes it to handleResponse. Network and parse failures never propagate; they become
         * error callbacks for this request's type.
         */
        public void send() {
            DataOutputStream wr = null;
            try {
                // These three entries are written into the caller's table, so they also travel in
                // the reqparams handed to handleResponse, and they replace any values the caller
                // put under the same keys.
                String lang = Locale.getDefault().getLanguage();
                params.put("lang", lang);
                params.put("reqid", "1");
                params.put("version", "2.0");
                // Only a connection opened here gets POST and the 60-second connect and read
                // timeouts; a passed-in connection keeps whatever method and timeouts it already
                // has.
                if (connection == null) {
                    URL URLobj = new URL(url);
                    log("Connecting to url " + url);
                    if (url.trim().toLowerCase().startsWith("https")) {
                        connection = (HttpsURLConnection) URLobj
                                .openConnection();
                        // The custom socket factory is installed only on API level 19 or lower;
                        // newer platforms use the default factory.
                        if (Build.VERSION.SDK_INT <= 19) {
                            ((HttpsURLConnection)connection).setSSLSocketFactory(new CustomSSLSocketFactory());
                        }
                        ((HttpsURLConnection)connection).setRequestMethod("POST");
                    }
                    else {
                        connection = (HttpURLConnection) URLobj
                                .openConnection();
                        ((HttpURLConnection)connection).setRequestMethod("POST");
                    }
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                }
                else {
                    log("Connecting using passed in conneciton- url " + connection.getURL().toString());
                }
                
                // Output mode and request headers must be set before getOutputStream connects,
                // because URLConnection rejects these changes once connected.
                connection.setDoOutput(true);
                String encoder="UTF-8";
                connection.setRequestProperty("Accept-Charset", encoder);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoder);
                connection.setRequestProperty("Connection", "close");
                String thepost = buildPostData(params);
                // The length is counted in characters of the encoded form string, and writeBytes
                // below writes one byte per character.
                connection.setRequestProperty("Content-Length", "" + thepost.length());
                wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(thepost);
                wr.flush();
                wr.close();
                // Fetching the status code completes the exchange; the code is only logged. For an
                // error status the later getInputStream call throws, and readResponse rethrows
                // that as a plain Exception, so it is reported as E_UNKNOWN.
                if(connection instanceof HttpsURLConnection){
                	log("reponse code: "+((HttpsURLConnection)connection).getResponseCode());
                }else{
                	log("reponse code: "+((HttpURLConnection)connection).getResponseCode());
                }
                // Builds the map handleResponse reads: the type as text, the URL, the activation
                // code sent as "code" (null for sync and upload requests that omit it), and the
                // full sent parameters.
                String resp = readResponse(connection);
                log("response string length: " + resp.length());
                Map respOb = new HashMap();
                respOb.put("type", "" + type);
                respOb.put("url", url);
                String code = (String) params.get("code");
                respOb.put("activationcode", code);
                respOb.put("reqparams", params);
                handleResponse(respOb, resp);
            }catch(SocketTimeoutException e) {
            	log("Caught SocketTimeout: " + e.toString());
            	notifyError(type, CACommException.create(Err.E_TIMEOUT));
            }catch(IOException e) {
            	log("Caught IOException: " + e.toString());
            	notifyError(type, CACommException.create(Err.E_NETWORK));
            }
            catch (Exception e) {
                log("Caught Generic Exception: " + e.toString());
                notifyError(type, CACommException.create(Err.E_UNKNOWN));
            }
            
            finally {
                // The writer was closed already; this second close covers paths that failed before
                // it, and any failure here is ignored, including when the writer was never
                // created.
                try {
                    wr.close();
                } catch (Exception e) {
                    
                }
            }
        }
    }

    /**
     * Prefixes every message from this class with "Lib:CL -" before handing it to the shared
     * logger.
     */
    public static void log(String str) {
        Log.log("Lib:CL -" + str);
    }

    /**
     * Constructs a communication provider for the passed in {@link APIOtp}
     * instance. The APIOtp instance is used to provision and save the
     * accounts from the server responses.
     * 
     * @param otp
     *            An {@link APIOtp} instance
     */
    public OTPCommunicationProvider(APIOtp otp) {
        // No callback is set here; setCallback must be called before any request, since both
        // validators reject a null callback with E_INVALID_CALLBACK.
        this.otp = otp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.aa.foundation.lib.network.IQuaterenOTPComm#provisionRequest(java.util
     * .Hashtable)
     */
    @Override
    public void provisionRequest(Hashtable parms) throws CACommException {
        // Validation errors are thrown to the caller synchronously, while network and server
        // results arrive later through the callback from a worker thread. Which part runs depends
        // only on REQUESTTYPE: empty means part 1, anything else means part 2.
        try {
            if (parms == null)
                throw CACommException.create(Err.E_UNKNOWN);
            String url = (String) parms.get("URL");
            String userID = (String) parms
                    .get("USER_ID");
            String activationCode = (String) parms
                    .get("ACTIVATION_CODE");
            // The connection is optional; a value of any other type is ignored and the URL entry
            // is used instead.
            Object o = parms.get("CONN_OBJEC");
            HttpURLConnection connection = null;
            if (o instanceof HttpURLConnection) {
                connection = (HttpURLConnection) o;
            }
            // Identifiers longer than four characters are masked in the log, keeping the first two
            // and last two characters, so "abcdef" is logged as "ab**ef"; shorter values are
            // logged as is.
            log("url: " + url + ", accountID: "
                    + (userID != null && userID.length() > 4 ? userID.replaceAll("(?<!^.?).(?!.?$)", "*") : userID) + ", activationCode: "
                    + (activationCode != null && activationCode.length() > 4 ? activationCode.replaceAll("(?<!^.?).(?!.?$)", "*") : activationCode)
                    + " connection: " + connection);

            // Runs for both parts, so part 2 also needs URL, USER_ID and ACTIVATION_CODE present.
            validateRequest(url, userID, activationCode, connection);
            String requestType = (String) parms
                    .get("REQUESTTYPE");
            log("requestType: " + requestType);
            /*
             * If the REQUESTTYPE is not specified, then Part 1 request
             * i.e. request for data
             */
            if (requestType == null || requestType.equals("null")
                    || requestType.trim().length() == 0) {
                // The literal text "null" and whitespace-only values also count as missing; for
                // example, a REQUESTTYPE of "  " selects part 1.
                Hashtable postdata = new Hashtable();
                postdata.put("reqtype", "provisioning");
                postdata.put("uid", userID);
                postdata.put("code", activationCode);
                // Type 0 sends the reply to the part-1 branch of handleResponse, which decides
                // whether a PIN is needed.
                final ServerRequest req = new ServerRequest(
                        0, url, postdata,
                        connection);
                /*
                 * Send the request in a separate thread.
                 */
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        req.send();
                    }
                });
                // Returns at once; the result reaches the app only through the callback.
                t.start();
            }
            /*
             * Part 2 - Provisioning response data
             */
            else {
                // XML, PIN_TYPE and MINPINLENGTH are the keys the part-1 PIN-required reply
                // carries, so the caller is expected to pass them back unchanged with the PIN
                // added.
                final String xml = (String) parms
                        .get("XML");
                if (xml == null || xml.trim().length() == 0)
                    throw CACommException.create(Err.E_WRONG_XML);
                Object pinObject = parms.get("PIN_VALUE");
                // The PIN must come as a StringBuffer; a String with the same digits is rejected
                // with E_WRONG_PIN.
                if (pinObject instanceof StringBuffer == false) {
                    throw CACommException.create(Err.E_WRONG_PIN);
                }
                // Works on a copy, so the worker thread does not read the caller's buffer after
                // this point.
                final StringBuffer pin = new StringBuffer(pinObject.toString());
                Object pinTypeOb = parms
                        .get("PIN_TYPE");
                if (pinTypeOb == null || !(pinTypeOb instanceof String)
                        || ((String)pinTypeOb).trim().length() == 0)
                    throw new CACommException(Err.E_WRONG_PIN,
                            " PINTYPE cannot be determined ", null);

                // PIN_TYPE must be an integer string; "1" adds the numeric check below, and any
                // other number skips it.
                try {
                    Integer.parseInt((String) pinTypeOb);
                } catch (Exception e) {
                    throw new CACommException(Err.E_WRONG_PIN,
                            " wrong PINTYPE " + e, null);
                }
                // pin type 1 requires a numeric PIN
                if (Integer.parseInt((String) pinTypeOb) == 1) {
                    try {
                        // For type 1, surrounding spaces are allowed but any other non-digit
                        // fails; for example, " 1234 " passes and "12a4" throws E_WRONG_PIN.
                        Integer.parseInt(pin.toString().trim());
                    } catch (Exception e) {
                        throw new CACommException(Err.E_WRONG_PIN,
                                " PIN doesn't meet type criteria", null);
                    }
                }
                // A missing or non-numeric MINPINLENGTH makes parseInt throw, and the outer catch
                // turns that into E_UNKNOWN.
                int lengthOfPin = Integer.parseInt((String) parms
                        .get("MINPINLENGTH"));
                log("PinLength: " + lengthOfPin);
                // The check uses the trimmed PIN; with MINPINLENGTH "4", a PIN of " 12 " has
                // length 2 and is rejected. A negative minimum turns the check off.
                if (lengthOfPin >= 0 && pin.toString().trim().length() < lengthOfPin) {
                    throw new CACommException(Err.E_WRONG_PIN,
                            " Min PIN length is " + lengthOfPin, null);
                }
                // A final copy so the worker below can use the optional connection for the upload
                // request.
                final HttpURLConnection conn = connection;
                // Saving the account and any key upload run off the caller's thread. Every failure
                // inside is reported as a type 4 (provisioning) error.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        Hashtable response;
                        try {
                            boolean roaming = CardStringParser.getNodeText(xml,
                                    "roam")
                                    .equalsIgnoreCase("true");
                            String nsURI = CardStringParser.getAttribute(xml,
                                    "response", "xmlns");
                            // The response counts as version 2 when the response element's xmlns
                            // ends in "2.0", e.g. "urn:x:2.0".
                            boolean v2 = (nsURI != null && nsURI
                                    .endsWith("2.0"));
                            /*
                             * save the account
                             */
                            Account acc = saveProvisionedAccount(url, xml,
                                    activationCode, pin);
                            // Keys are uploaded only for a non-roaming, version 2, TOTP account;
                            // for example, roam "true" with algo "totp" still finishes here
                            // without an upload.
                            if (roaming || !v2 || acc.algo.equalsIgnoreCase("totp") == false) {
                                response = new Hashtable();
                                response.put("REQUESTTYPE",
                                        "provisioning");
                                response.put("URL", url);
                                response.put("USER_ID",
                                        userID);
                                response.put(
                                        "ACTIVATION_CODE",
                                        activationCode);
                                response.put(
                                    "ACCOUNT_KEY",
                                    acc.getId());
                                // The PIN is never echoed back; the value is always empty in this
                                // reply.
                                response.put("PIN_VALUE",
                                        "");
                                response.put(
                                        "CALLBACK_STATE",
                                        "CB_STATE_DONE");
                                notifyCallback("success", response);
                            }
                            else {
                                // The "identify" mode OTP made with the user's PIN authenticates
                                // the upload request that follows.
                                Hashtable acctProperties = new Hashtable();
                                acctProperties.put("mode", "identify");
                                String accid = acc.getId();
                                String pinStr = pin.toString();
                                String otpForUploadKeys = otp
                                        .generateOTP(accid, pinStr, acctProperties);
                                log("Generated OTP for Upload Keys");
                                String roamingKeys = otp.getRomingKeys(acc);
                                Hashtable postdata = new Hashtable();
                                postdata.put("reqtype", "uploadkey");
                                postdata.put("uid", acc.accountId);
                                postdata.put("uids", acc
                                        .getAttribute("UIDS"));
                                postdata.put("keys", roamingKeys);
                                postdata.put("otp", otpForUploadKeys);
                                postdata.put("code", activationCode);
                                postdata.put("uidf", acc.getId());
                                // acc.provUrl was set by saveProvisionedAccount to the normalized
                                // provisioning URL; when the caller passed a connection, its URL
                                // takes precedence.
                                final ServerRequest req = new ServerRequest(
                                        4,
                                        acc.provUrl, postdata, conn);
                                // Sent on this same worker thread; the type 4 branch of
                                // handleResponse reports completion with CB_STATE_DONE.
                                req.send();
                            }
                        } catch (Exception e) {
                            log("Error in provisionUsingResponseParams " + e);
                            notifyError(4,CACommException.create(Err.E_UNKNOWN));
                        }
                    }
                });
                t.start();
            }
        } catch (Exception e) {
            // CACommExceptions from validation keep their specific code; anything else, such as a
            // bad number format, is reported as E_UNKNOWN.
            if (e instanceof CACommException) {
                throw (CACommException) e;
            }
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aa.foundation.lib.network.IQuaterenOTPComm#syncRequest(java.util.
     * Hashtable)
     */
    @Override
    public void syncRequest(Hashtable parms) throws CACommException {
        // Starts a soft resync for an existing account: checks the callback, account and optional
        // connection, then posts a "softsync" request on a new thread. The type 1 branch of
        // handleResponse applies the server's sync value.
        Account acc = null;
        HttpURLConnection conn = null;
        try {
            // A missing or wrongly typed entry, or a null table, leaves the account null so
            // validateSync reports E_WRONG_ACCOUNT instead of a cast error.
            acc = (Account) parms.get("ACCOUNT_OBJ");
        } catch (Exception e) {
        }
        try {
            // A wrongly typed connection entry is ignored, so the request falls back to the
            // account's provUrl.
            conn = (HttpURLConnection) parms.get("CONN_OBJEC");
        }catch(Exception e){}
        try {
            validateSync(acc, conn);
            Hashtable postdata = new Hashtable();
            postdata.put("reqtype", "softsync");
            postdata.put("uid", acc.getId());
            postdata.put("uids", acc.getAttribute("UIDS"));
            log("Syncing request...(starting thread) to url "
                            + acc.provUrl);
            // When a connection was passed, its URL overrides acc.provUrl.
            final ServerRequest req = new ServerRequest(
                    1, acc.provUrl, postdata, conn);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    req.send();
                }
            });
            t.start();
        } catch (Exception e) {
            if (e instanceof CACommException)
                throw (CACommException) e;
            throw CACommException.create(Err.E_UNKNOWN);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.aa.foundation.lib.network.IQuaterenOTPComm#setCallback(com.aa.foundation
     * .lib.network.IQuaterenAppCallback)
     */
    @Override
    public void setCallback(IQuaterenAppCallback clientCallback) {
        // Stored without checks; validation at request time is what rejects a null callback.
        this.callback = clientCallback;
    }

    /**
     * Validates the parameters of a provisioning request. Throws
     * {@link CACommException} if any of them is invalid.
     */
    private void validateRequest(String url, String userID,
            String activationCode, URLConnection connection)
            throws CACommException {
        // Checks run in a fixed order, so the first failure wins: callback, then target, then user
        // ID, then activation code. When a connection is given, only its URL is checked and the
        // url argument is not.
        if (callback == null)
            throw CACommException.create(Err.E_INVALID_CALLBACK);
        if (connection == null) {
            if (url == null || url.trim().length() == 0)
                throw CACommException.create(Err.E_WRONG_URL);
        }
        else {
            if (connection.getURL() == null
                    || connection.getURL().toString().trim().length() == 0)
                throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);
        }
        if (userID == null || userID.trim().length() == 0) {
            throw CACommException.create(Err.E_WRONG_ACCOUNT);
        }
        if (activationCode == null || activationCode.trim().length() == 0) {
            throw CACommException.create(Err.E_INVALID_ACTIVATIONCODE);
        }
    }

    /**
     * Unlike provisioning, the connection is optional here; only a passed connection with an empty
     * or missing URL is rejected.
     */
    private void validateSync(Account acc, URLConnection connection)
            throws CACommException {
        if (callback == null)
            throw CACommException.create(Err.E_INVALID_CALLBACK);
        if (acc == null)
            throw CACommException.create(Err.E_WRONG_ACCOUNT);
        if ( connection != null
                && ( connection.getURL() == null
                || connection.getURL().toString().trim().length() == 0 ) )
            throw CACommException.create(Err.E_WRONG_CONNECTION_OBJ);
    }

    /**
     * Joins the entries as key=value pairs separated by "&", with only the values passed through
     * the UTF-8 encoder. Order follows the Hashtable's enumeration, so a table with
     * reqtype=softsync and uid=X may give "uid=X&reqtype=softsync". A null table yields null.
     */
    private String buildPostData(Hashtable map) throws Exception {
        String postdata = null;
        if (map == null)
            return postdata;
        try {
            Enumeration e = map.keys();
            StringBuffer sb = new StringBuffer();
            while (e.hasMoreElements()) {
                if (sb.length() != 0)
                    sb.append("&");
                String key = (String) e.nextElement();
                sb.append(key + "=" + URLEncoder.encodeUTF8((String) map.get(key)));
            }
            log("post data length: " + sb.length());
            postdata = sb.toString();
        } catch (Exception e) {
            log("Error constructing post data " + e);
            // Any failure, such as a non-String value, is logged and rethrown with an empty
            // message, which send reports as E_UNKNOWN.
            throw new Exception("");
        }
        return postdata;
    }

    /**
     * Reads the whole body and decodes it as UTF-8. With an unknown length it reads to end of
     * stream; otherwise it reads at most the declared length.
     */
    private String readResponse(URLConnection connection) throws Exception {
        String resp = null;
        InputStream in = null;
        try {
            in = connection.getInputStream();
            int length = connection.getContentLength();
            log("Content length of the Response " + length);
            // A content length of -1 means the server gave none, so the stream is read one byte at
            // a time until it ends.
            if (length == -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int val = -2;
                while ((val = in.read()) != -1) {
                    baos.write(val);
                }
                byte[] set = baos.toByteArray();
                resp = new String(set, "UTF-8");
                baos.close();
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read until the whole body is in or the stream ends
                int remaining = length;
                // For a declared length of 10000, the loop reads up to 4096, 4096 and then 1808
                // bytes; a stream that ends early just yields a shorter body.
                while (remaining > 0) {
                    int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (count == -1)
                        break;
                    body.write(buffer, 0, count);
                    remaining -= count;
                }
                resp = new String(body.toByteArray(), "UTF-8");
                body.close();
            }
            log("resp! " + resp.length() + " chars");
        } catch (Exception e) {
            log("Unable to read from the Stream! " + e);
            // Every read failure is rethrown as a plain Exception, which send maps to E_UNKNOWN
            // rather than E_NETWORK.
            throw new Exception("Unable to read from the Stream " + e);
        } finally {
            try {
                // Closing is best effort; a failure here, or a stream that was never opened, does
                // not hide the result or the original error.
                in.close();
            } catch (Exception e) {
            }
        }
        return resp;
    }

    /**
     * Handles the server response of the given request type and notifies the
     * callback about the result.
     * 
     * @param respOb
     * @param resp
     */
  
    private void handleResponse(Map respOb, String resp) {
        // Parses the type back from the text send stored in the map, then runs the matching
        // branch. Each branch ends in exactly one success or error callback.
        int type = Integer.parseInt((String) respOb.get("type"));
        Hashtable response;
        String url = (String) respOb.get("url");
        // Without a callback there is nowhere to report to, so the response is dropped after
        // logging.
        if (callback == null) {
            log("Callback is null and hence unable to notify the caller about the server response !!");
            return;
        }
        switch (type) {
        case 0: {
            try {
                log("Provision request(part 1) response received");
                response = new Hashtable();
                // Any status other than "success" is an error, e.g. a reply with status "pending";
                // a null body skips this test.
                if (resp != null
                        && (isFailure(resp) || !isSuccess(resp))) {
                    // The server's msg text is used when present; otherwise a generic message is
                    // used, and errcode is passed on as given.
                    String errMsg = textOf(resp, "msg");
                    if (errMsg == null || errMsg.trim().length() == 0)
                        errMsg = "Error in data from Server";
                    String errCode = textOf(resp, "errcode");
                    notifyError(type, new CACommException(Err.E_SERVER_MSG,
                            errMsg, errCode, null));
                    return;
                } else {
                    String actCode = (String) respOb
                            .get("activationcode");
                    // Stamps the reply with the client's receipt time in whole seconds; for
                    // example, 5500 ms gives "5". saveProvisionedAccount later passes this to the
                    // resync.
                    String xml = CardStringParser.insertNode(resp,
                            "clientts", (""+(System.currentTimeMillis()/1000)));
                    // A minimum PIN length other than 0 means the account needs a PIN, so
                    // provisioning stops here and the app must call back with part 2.
                    int lengthofPin = CardStringParser.parseMpl(xml);
                    String account = null;
                    Map nvpmap = (Map) respOb.get("reqparams");
                    response.put("REQUESTTYPE",
                            "provisioning");
                    response.put("URL", url);
                    response.put("USER_ID",
                            (String) nvpmap.get("uid"));
                    response.put("ACTIVATION_CODE", actCode);
                    if (lengthofPin != 0) {
                        int pinType = CardStringParser.parsePtyp(xml);
                        log("pintype: " + pinType);
                        response.put("PIN_TYPE", ""
                                + pinType);
                        response.put("MINPINLENGTH", ""
                                + lengthofPin);
                        response.put("XML", xml);
                        response.put(
                                "CALLBACK_STATE",
                                "CB_STATE_PINREQUIRED");
                    } else {
                        // With no PIN needed, the account is saved right away and the reply is
                        // final.
                        Account acc = saveProvisionedAccount(url, xml,
                                actCode, null);
                        account = acc.getId();
                        response.put(
                                "ACCOUNT_KEY",
                                account);
                        response.put("PIN_VALUE",
                                "");
                        response.put(
                                "CALLBACK_STATE",
                                "CB_STATE_DONE");
                    }
                    notifyCallback("success", response);
                    return;
                }
            } catch (Exception e) {
                try { 
                notifyError(
                        type,
                        new CACommException(
                                Err.E_UNKNOWN, "Exception while handling response of type :" //$NON-NLS-1$
                                        + requestTypeFor(type), " " + e, null));
                }catch(Exception e1) {
                    notifyError(type, new CACommException(Err.E_UNKNOWN,
                            "Exception while handling response of type :"
                                    + requestTypeFor(type), "" + e1, null));
                }
                return;
            }
        }
        // Soft resync reply: on success, the server's syncvalue is applied to the stored account
        // found by the uid that was sent.
        case 1: {
            try {
                response = new Hashtable();
                response.put("REQUESTTYPE",
                        "softsync");
                if (resp != null && (isFailure(resp) || !isSuccess(resp))) {
                    String errMsg = textOf(resp, "msg");
                    if (errMsg == null || errMsg.trim().length() == 0) {
                        errMsg = "Error in data from Server";
                    }
                    String errCode = textOf(resp, "errcode");
                    notifyError(type,
                                new CACommException(
                                        Err.E_SERVER_MSG,
                                        errMsg, errCode, null));
                    return;
                } else {
                    String syncVal = CardStringParser.getNodeText(resp,
                            "syncvalue");
                    log("syncvalue: " + syncVal);
                    Map respOb2 = (Map) respOb
                            .get("reqparams");
                    // A success status without a syncvalue is still reported as a server error.
                    if (syncVal != null && syncVal.length() > 0) {
                        try {
                            Account acc = otp.getAccount((String) respOb2
                                    .get("uid"));
                            otp.resync(acc, syncVal);
                        } catch (Exception e) {
                            notifyError(type, new CACommException(
                                    Err.E_UNKNOWN, "Error in resync",
                                    "Error in resync for userID: "
                                            + (String) respOb2
                                                    .get("uid")
                                            + ", syncvalue: " + syncVal
                                            + " Error " + e, null));
                            return;
                        }
                    } else {
                        notifyError(type, new CACommException(
                                Err.E_SERVER_MSG,
                                "Error in resync",
                                "no syncvalue from the server", null));
                        return;
                    }
                }
                // Reached only after the resync succeeded; the success reply carries only
                // REQUESTTYPE.
                notifyCallback("success", response);
            } catch (Exception e) {
            	try {
                log("SYNC_REQUEST Error trace: " + e);
                // Anything thrown in this branch, such as a missing account, is reported as
                // E_NETWORK, with the raw response in the message.
                notifyError(type,
                            new CACommException(Err.E_NETWORK,
                                    "Unknown reponse Msg" + resp, null));
            	} catch(Exception e1) {
                    notifyError(type, new CACommException(Err.E_UNKNOWN,
                            "Exception while handling response of type :"
                                    + requestTypeFor(type), "" + e1, null));
                } 
            }
            break;
        }
        // Key upload reply: completes provisioning for the account whose local ID was sent as
        // "uidf".
        case 4:
            try {
                Map nvpmap = (Map) respOb.get("reqparams");
                log("uploadkey response received");
                // A failed upload is the server's error, not a finished provisioning.
                if (resp != null && (isFailure(resp) || !isSuccess(resp))) {
                    String errMsg = textOf(resp, "msg");
                    notifyError(type, new CACommException(Err.E_SERVER_MSG, errMsg == null || errMsg.trim().length() == 0
                            ? "Error in data from Server" : errMsg, textOf(resp, "errcode"), null));
                    return;
                }
                // Reads back the local account ID the upload request carried, so the reply can
                // name the saved account.
                String uidf = (String) nvpmap.get("uidf");
                log("accountID: "
                        + (uidf.length() > 4 ? uidf.replaceAll("(?<!^.?).(?!.?$)", "*") : uidf));
                Account acc = otp.getAccount(uidf);
                String actCode = (String) respOb
                        .get("activationcode");
                response = new Hashtable();
                response.put("REQUESTTYPE",
                        "provisioning");
                response.put("URL", url);
                response.put("USER_ID",
                        (String) nvpmap.get("uid"));
                response.put("ACTIVATION_CODE", actCode);
                response.put("ACCOUNT_KEY",
                        acc.getId());
                response.put("PIN_VALUE", "");
                response.put("CALLBACK_STATE",
                        "CB_STATE_DONE");
                notifyCallback("success", response);
            } catch (Exception e) {
                try {
                    notifyError(
                            type,
                            new CACommException(
                                    Err.E_UNKNOWN,
                                    "" //$NON-NLS-1$
                                            + e,
                                    "Error in Upload request response handling ", //$NON-NLS-1$
                                    null));
                } catch (Exception e1) {
                    notifyError(type, new CACommException(Err.E_UNKNOWN,
                            "Exception while handling response of type :"
                                    + requestTypeFor(type), "" + e1, null));
                }
                return;
            }
            break;
        // Any other type code gets an E_UNKNOWN error; requestTypeFor maps it to an empty
        // REQUESTTYPE.
        default: {
            try { 
                notifyError(type,
                        new CACommException(Err.E_UNKNOWN, "Unknown reponse Msg" + resp,
                                resp, null));
            }catch(Exception e) {
                notifyError(type, new CACommException(Err.E_UNKNOWN,
                        "Exception while handling response of type :"
                                + requestTypeFor(type), "" + e, null));
            }
        }
        }
    }

    /**
     * Turns the exception into a "fail" callback with REQUESTTYPE, ERR_CODE, ERR_MSG and
     * INTERNAL_ERROR. It is synchronized because worker threads from separate requests may report
     * at the same time.
     */
    private synchronized void notifyError(int requestType, CACommException coex) {
        if (callback == null) {
            log("Callback is null and hence unable to notify the caller about the error !!");
            return;
        }
        String reqType = requestTypeFor(requestType);
        Hashtable result = new Hashtable();
        result.put("REQUESTTYPE", reqType);
        result.put("ERR_CODE", "" + coex.getCode()); //$NON-NLS-1$ //$NON-NLS-2$
        result.put("ERR_MSG", coex.getMessage()); //$NON-NLS-1$
        result.put("INTERNAL_ERROR", coex.getRawMessage()); //$NON-NLS-1$
        notifyCallback("fail", result);
    }

    /**
     * Types 0 and 4 both report as "provisioning", since the upload is the last step of
     * provisioning; 1 reports as "softsync", and any other value gives an empty string.
     */
    private String requestTypeFor(int requestType) {
        String reqType = ""; //$NON-NLS-1$
        switch (requestType) {
            case 0: // fall through
            case 4: {
                reqType = "provisioning";
                break;
            }
            case 1: {
                reqType = "softsync";
                break;
            }
        }
        return reqType;
    }

    /**
     * A missing status node matches neither "failure" nor "success", so the callers' test treats
     * it as an error.
     */
    private boolean isFailure(String resp) {
        String status = textOf(resp, "status");
        return ("failure".equalsIgnoreCase(status));

    }

    private boolean isSuccess(String resp) {
        String status = textOf(resp, "status");
        return ("success".equalsIgnoreCase(status));

    }

    private String textOf(String resp, String node) {
        return CardStringParser.getNodeText(resp, node);
    }

    /**
     * Provisions the account from the server XML, with the PIN when there is one, under the
     * normalized URL as namespace. For non-HOTP accounts with a utc node it resyncs to server time
     * and re-reads the account before saving. It also records the namespace as provUrl, which
     * later sync and upload requests use.
     */
    private Account saveProvisionedAccount(String url,
                                           String xml,
                                           String activationCode,
                                           StringBuffer pin)
            throws AccountException {
        Account acc;
        String namespace;
        
        try {
            namespace = CardStringParser.normalizeUrl( url );
            log(" activationCode: "
                    + (activationCode != null && activationCode.length() > 4
                            ? activationCode.replaceAll("(?<!^.?).(?!.?$)", "*") : activationCode)
                    + " ns: " + namespace);
            acc = otp.provisionAccount(xml, namespace, activationCode, 
                                       pin != null ? pin.toString() : null);
            String utc =  CardStringParser.getNodeText(xml, "utc");
            String clienttsStr = CardStringParser.getNodeText(xml, "clientts");

            // HOTP accounts are never time-synced; for other algorithms, an empty utc skips the
            // resync.
            if ( utc.length() > 0 && !acc.algo.equalsIgnoreCase("hotp") ) {
                otp.resync(acc, utc, clienttsStr);
                // acc obj may have changed.
                acc = otp.getAccount(acc.getId()); 
            }
            
            // Set after any resync and re-read, so the saved record keeps the namespace.
            acc.provUrl = namespace;
            otp.saveAccount(acc);
        }
        catch ( AccountException e) {
            // Account errors keep their own code for the caller; any other exception below becomes
            // E_UNKNOWN.
            System.err.println("Error in saving/provisioning account " + e); //$NON-NLS-1$
            throw e;
        }
        catch ( Exception e ) {
            System.err.println("Unexpected error in saving/provisioning account " + e); //$NON-NLS-1$
            throw Err.create(Err.E_UNKNOWN);
        }
        return acc;
    }
    
    /**
     * Synchronizes on the callback object, so callbacks from concurrent worker threads reach the
     * app one at a time. Anything thrown, including from the app's own callback, is only logged
     * and never reaches the worker thread.
     */
    private void notifyCallback(String status, Hashtable response) {
        try {
            synchronized (callback) {
                callback.callback(status, response);
            }
        } catch (Exception e) {
            log("Exception in client callback().  " + e);
        }
    }
}
