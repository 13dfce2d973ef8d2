package com.aa.foundation.lib.base.net;

import java.io.UnsupportedEncodingException;

/**
 * Form decoding (application/x-www-form-urlencoded) of text in UTF-8.
 */
public class URLDecoder {

	public static String decodeUTF8(String s) throws UnsupportedEncodingException {
		return java.net.URLDecoder.decode(s, "UTF-8");
	}
}
