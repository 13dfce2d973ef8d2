/*
 * Contract for one HTTP exchange: set method, headers and redirect handling, open the request and
 * response streams, then close. POST and GET name the methods.
 */
package com.aa.foundation.lib.base.net;

import java.io.InputStream;
import java.io.OutputStream;

public interface HttpConnection{
    public final static String POST = "POST";
    public final static String GET = "GET";    
    public OutputStream openOutputStream();
    public InputStream openInputStream();
    public void setFollowRedirects(boolean followRedirect);
    public void setRequestMethod(String rm);
    public void setRequestProperty(String key, String value);
    public void close();
}
