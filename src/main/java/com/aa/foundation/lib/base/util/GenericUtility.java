/*
 * Parses up to 16 hex digits, after trimming, into a long. Null, blank or longer input is rejected
 * with a checked Exception, and the intermediate strings are printed to standard output.
 */
package com.aa.foundation.lib.base.util;

public class GenericUtility {

    public static long parseHexLong(String hexStr) throws Exception  {
        if(hexStr == null || hexStr.trim().length() == 0) throw new Exception("Invalid input");

        String hexValue = hexStr.trim();

        // length of hexValue is greater than 16 then value is out of bounds
        if (hexValue.length() > 16)
            throw new Exception("Value outof bounds");

        // Value out of negative range check if Most Significant Bit is 1
        if (hexValue.length() == 16) {
            String hex = hexValue.substring(0,1);
            // With 16 digits, a set top bit in the first digit gives the two's complement value,
            // e.g. "FFFFFFFFFFFFFFFF" is -1 and "8000000000000000" is the smallest long.
            long msb = (Long.parseLong(hex, 16) & 0x08) >> 3;

            if (msb ==1) {
                return Long.parseUnsignedLong(hexValue, 16);
            }
        }

        System.out.println("hexValue: " + hexValue);

        return Long.parseLong(hexValue, 16);
    }

}
