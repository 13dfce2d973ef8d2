/*
 * Wraps a charset name that is checked when created, so encode can turn a char array into that
 * charset's bytes.
 */
package com.aa.foundation.lib.base.charset;

import java.io.UnsupportedEncodingException;

/**
 * A named character set that turns characters into bytes.
 */
public class Charset {

	private String name;

	private Charset(String name) {
		this.name = name;
	}

	/**
	 * Encoding the empty string throws UnsupportedEncodingException for an unknown name before any
	 * Charset is made.
	 */
	public static Charset forName(String name) throws UnsupportedEncodingException {
		"".getBytes(name);
		return new Charset(name);
	}

	public byte[] encode(char[] chars) throws UnsupportedEncodingException {
		return new String(chars).getBytes(name);
	}
}
