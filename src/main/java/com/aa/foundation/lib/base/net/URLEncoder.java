package com.aa.foundation.lib.base.net;

import java.io.UnsupportedEncodingException;

/**
 * Form encoding (application/x-www-form-urlencoded) of text in UTF-8.
 */
public class URLEncoder {

	public static String encodeUTF8(String s) throws UnsupportedEncodingException {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}
}
