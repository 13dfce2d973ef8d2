/*
 * Sends one form-encoded POST request and hands the reply to a CommunicationProvider. The
 * constructor takes either a URL string or a ready HttpURLConnection. send() opens a connection if
 * none was given, adds fixed fields to the caller's params, writes the body built by the provider,
 * then reads the reply through the provider and passes it with a context map to handleResponse.
 * Failures are not thrown: each is mapped to a numbered QuaterenOTPCommException and reported
 * through handleError.
 */
package com.quateren.aotp.lib.network;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class RequestSender
{
    private URLConnection connection;
    private String url;
    private CommunicationProvider provider;
    private int type;
    private Hashtable params;

    public RequestSender(CommunicationProvider provider, int type, String url, Hashtable params, HttpURLConnection connection)
    {
        this.connection = null;
        this.provider = provider;
        // A supplied connection wins, and its URL is kept so the context map later reports the
        // address actually used.
        this.url = connection != null ? connection.getURL().toString() : url;
        this.params = params;
        this.type = type;
        this.connection = connection;
    }

    public final void send()
    {
        DataOutputStream outst = null;
        try {
            String lang = Locale.getDefault().getLanguage();
            // These puts change the caller's Hashtable itself, so the table later placed in the
            // context under reqparams includes them.
            params.put("lang", lang);
            params.put("reqid", "1");
            params.put("version", "2.0");

            if (this.connection == null) {
                // The local URL shadows the url field; this.url stays the string form.
                URL url = new URL(this.url);

                CommunicationProvider.log("Connecting to url "  + this.url);

                if(this.url.trim().toLowerCase().startsWith("https")) {
                    connection = (HttpsURLConnection) url.openConnection();
                    // On API level 19 and below, a CompatSslSocketFactory replaces the default TLS
                    // socket factory.
                    if(Build.VERSION.SDK_INT <= 19)
                        ((HttpsURLConnection)connection).setSSLSocketFactory( new CompatSslSocketFactory());
                    ((HttpsURLConnection)connection).setRequestMethod("POST");
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                    ((HttpURLConnection) connection).setRequestMethod("POST");
                }
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
            }
            else {
                // A passed-in connection keeps its own method and timeouts; only the headers and
                // body below are applied to it.
                CommunicationProvider.log("Connecting using passed in conneciton- url " + connection.getURL().toString());
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");
            connection.setRequestProperty("Connection", "close");

            String paramString = provider.getPOSTData(params);

            connection.setRequestProperty("Content-Length", paramString.length() + "");

            outst = new DataOutputStream(connection.getOutputStream());
            outst.writeBytes(paramString);
            outst.flush();
            outst.close();
            // Asking for the response code completes the request before the provider reads the
            // body.
            if (connection instanceof HttpsURLConnection)
                CommunicationProvider.log("reponse code: " + ((HttpsURLConnection)connection).getResponseCode());
            else
                CommunicationProvider.log("reponse code: " + ((HttpURLConnection)connection).getResponseCode());

            String dataResponse = provider.getConectionData(connection);
            CommunicationProvider.log("response string: " + dataResponse);

            Map context = new HashMap();
            context.put("type", "" + this.type);
            context.put("url", this.url);
            // Null when params has no code entry, which HashMap accepts.
            context.put("activationcode", this.params.get("code"));
            context.put("reqparams", this.params);

            provider.handleResponse(context, dataResponse);

        } catch (SocketTimeoutException ex) {
            // SocketTimeoutException is an IOException, so it must be caught first to report code
            // 21 rather than 20.
            CommunicationProvider.log("Caught SocketTimeout: " + ex.toString());
            provider.handleError(this.type, QuaterenOTPCommException.create(21));
        } catch (IOException ex) {
            CommunicationProvider.log("Caught IOException: " + ex.toString());
            provider.handleError(this.type, QuaterenOTPCommException.create(20));
        }
        catch (Exception ex) {
            CommunicationProvider.log("Caught Generic Exception: " + ex.toString());
            provider.handleError(this.type, QuaterenOTPCommException.create(1));
        }
        finally {
            // Closing again covers failures between opening the stream and the close above; errors
            // from this close are ignored.
            try {
                if(outst != null)
                    outst.close();
            }
            catch(Exception ex) {
            }
        }
    }
}
