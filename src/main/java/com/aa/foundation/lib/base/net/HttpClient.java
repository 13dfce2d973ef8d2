/*
 * Returns an HttpConnection opened for the given URL.
 */
package com.aa.foundation.lib.base.net;

public interface HttpClient {
    public HttpConnection open(String url);
}
