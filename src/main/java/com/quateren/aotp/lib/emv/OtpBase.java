package com.quateren.aotp.lib.emv;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.query.QueryString;
import com.quateren.base.crypto.CryptoFactory;

public abstract class OtpBase
{
    public OtpBase(QueryString queryString)
    {
        data = queryString;
    }

    /**
     * Returns numZeros "0" characters; zero or a negative count gives an empty string.
     */
    protected static String zeros(int numZeros)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < numZeros; i++)
        {
            buf.append("0");
        }
        return buf.toString();
    }

    protected static byte[] computeMac(byte[] key, byte[] input)
    {
        return CryptoFactory.blockCipher().compute(key, input);
    }

    protected static byte[] computeKeyedMac(byte[] keyLeft, byte[] keyRight, byte[] input)
    {
        return CryptoFactory.dualKeyMac().mac(keyLeft, keyRight, input);
    }

    /**
     * Right-aligns text to the width of paddingSample, e.g. padLeft("1a", "0000") gives "001a".
     * Text longer than the sample keeps only its rightmost characters.
     */
    protected static String padLeft(String text, String paddingSample)
    {
        String paddedText = paddingSample + text;

        return paddedText.substring(paddedText.length() - paddingSample.length());
    }

    // Get a value from the query string entry
    protected final String lookup(String key)
    {
        return data.getParam(key);
    }

    // Get a value from the query string (or) return default
    protected final String lookupOrDefault(String key, String defaultValue)
    {
        String returnVal = lookup(key);
        return returnVal != null ? returnVal : defaultValue;
    }

    // Utility to check null / empty for required fields. Throws errCode when it fails
    public static void checkNotEmpty(String value, int errCode) throws OTPException
    {
        if (value == null || value.length() == 0)
        {
            throw Err.create(errCode);
        }
    }

    // The query string
    protected QueryString data;
}
