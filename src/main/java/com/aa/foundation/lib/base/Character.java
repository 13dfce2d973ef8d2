package com.aa.foundation.lib.base;

/**
 * A subset of character helper methods.
 */

public class Character {

	/**
	 * Determines if the specified character is white space. A character
	 * is considered white space if and only if it is one of the following:
	 * <ul>
	 *  <li> U+0009 to U+000D (tab, line feed, vertical tab, form feed, carriage return).
	 *  <li> U+001C to U+0020 (file, group, record and unit separators, space).
	 *  <li> U+1680.
	 *  <li> U+2000 to U+200B, except U+2007.
	 *  <li> U+2028, U+2029 or U+3000.
	 * </ul>
	 * 
	 * @param ch The character to be tested.
	 * @return <code>true</code> if the character is a whitespace
     *			character; <code>false</code> otherwise.
	 */

	public static boolean isWhitespace (char ch) {
		// Fixed ranges that do not depend on the platform's Unicode tables. U+00A0 and U+2007
		// count as non-whitespace.
		return ((ch >= 0x1c && ch <= 0x20) || (ch == 0x09) || (ch >= 0x0a && ch <= 0x0d)
											|| (ch == 0x1680)
											|| (ch >= 0x2000 && ch != 0x2007 && ch <= 0x200b)
											|| (ch == 0x2028) || (ch == 0x2029) || (ch == 0x3000));
	}
	
	/**
	 * Returns the numeric value of the character <code>ch</code> in the
     * specified radix.
     * 
	 * @param ch The character to be converted. 
	 * @param radix The radix. 
	 * @return The numeric value represented by the character in the specified radix.
	 */
	public static int digit (char ch, int radix) {
		// Returns -1 if ch is not a digit in radix or the radix is out of range.
		return java.lang.Character.digit(ch, radix);
    }

}
