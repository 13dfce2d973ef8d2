package com.quateren.aotp.lib.algo;

/**
 * Turns a reduced passcode value into its displayed digits.
 */
public class Formatter
{
	/**
	 * Decimal digits without padding, e.g. 185643081.
	 */
	public static String toBase10(long value)
	{
		return Long.toString(value);
	}

	/**
	 * Base-32 digits 0-9 and A-V without padding, used when the card's IAF asks for an alphanumeric
	 * passcode.
	 */
	public static String toBase32(long value)
	{
		return Long.toString(value, 32).toUpperCase();
	}
}
