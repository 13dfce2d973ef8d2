package com.quateren.aotp.lib.emv;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.query.EmvParams;
import com.quateren.base.crypto.HexCodec;

import java.util.Hashtable;
import java.util.Vector;

public class TransactionOtp extends EmvBaseOtp
{
    // Derive the 16 byte session key from the PDKs, the ATC and the UN
    public byte[] sessionKey()
    {
        // The master key is pdkA, pdkB, then pdkA again.
        return deriveKey(HexCodec.decode(pdkA + pdkB + pdkA), HexCodec.decode(atc), HexCodec.decode(un));
    }

    /**
     * The 8-byte input holds the ATC in bytes 0-1, a marker in byte 2, zero in byte 3 and the UN
     * in bytes 4-7. Enciphering it with marker 0xF0 and then 0x0F gives the two 8-byte halves of
     * the key. atc needs at least 2 bytes and un at least 4, else arraycopy throws.
     */
    public static byte[] deriveKey(byte[] masterKey, byte[] atc, byte[] un)
    {
        byte[] input = new byte[8];

        System.arraycopy(atc, 0, input, 0, 2);
        System.arraycopy(un, 0, input, 4, 4);

        input[2] = (byte) 0xf0;
        byte[] a = computeMac(masterKey, input);

        input[2] = 0x0f;
        byte[] b = computeMac(masterKey, input);

        byte[] derivedKey = new byte[16];
        System.arraycopy(a, 0, derivedKey, 0, 8);
        System.arraycopy(b, 0, derivedKey, 8, 8);

        return derivedKey;
    }

    // Join the data elements (up to 10, each of up to 10 digits) into one string, each element followed by "F"
    private static String joinDataElements(Vector elements) throws OTPException
    {
        // Too many elements, an empty or over-long element, or one that Long.parseLong rejects all
        // raise error 54.
        if (elements.size() > 10)
        {
            throw Err.create(54);
        }

        for (int i = 0; i < elements.size(); i++)
        {
            String elem = (String) elements.elementAt(i);

            if (elem.length() == 0 || elem.length() > 10) // Max 10 digits per data element
            {
                throw Err.create(54);
            }

            try
            {
                Long.parseLong(elem);
            }
            catch (Exception e)
            {
                throw Err.create(54);
            }
        }

        StringBuffer message = new StringBuffer();

        for (int i = 0; i < elements.size(); i++)
        {
            message.append((String) elements.elementAt(i));
            message.append("F");
        }

        // e.g. "123" and "45" give "123F45F" (7 characters), trimmed to "123F45". Only the last
        // element's F is ever dropped.
        if (message.length() % 2 == 1)
        {
            // If the length turned out to be odd, we need to
            // have an even length string before reencoding with BCD.
            message.deleteCharAt(message.length() - 1);
        }
        return message.toString();
    }

    // Constructor
    public TransactionOtp(EmvParams data)
    {
        super(data);
    }

    public String generate(Hashtable params) throws OTPException
    {
        Vector dataElements = new Vector();

        // Get input parameters
        String mode = (String) params.get("mode");
        // Mode is matched case-insensitively, and a missing mode means identify.
        if (mode == null)
        {
            // Default mode
            mode = "identify";
        }
        mode = mode.toLowerCase();

        // Check mode validity
        if (!(mode.equals("sign") || mode.equals("identify") || mode.equals("respond") || mode.equals("tds")))
        {
            // Bad value supplied for 'mode'
            throw Err.create(52);
        }

        // We use overridden values where available
        String un = null;
        String aa = null;
        String trcc = null;

        // Sign mode
        if (mode.equals("sign"))
        {
            // Any of these may be null; a null keeps the configured un, aa or trcc.
            un = (String) params.get("challenge");
            aa = (String) params.get("amount");
            trcc = (String) params.get("currency");

            needsAmount(); // Checks IAF bit 0x80; the result is not used
            needsTrcc(); // Checks IAF bit 0x20; the result is not used
        }

        // Challenge to use for this mode
        String challenge = un;

        // Identify mode
        if (mode.equals("identify"))
        {
            // Do nothing
        }

        // Respond mode
        if (mode.equals("respond"))
        {
            challenge = (String) params.get("challenge");
        }

        // Tds mode
        if (mode.equals("tds"))
        {
            // Fetch the up to 10 data elements, put them in a vector
            for (int i = 0; i < 10; i++)
            {
                // Keys data0 to data9 are scanned in order, and absent ones are skipped, so the
                // elements close up without gaps.
                String elem = (String) params.get("data" + i);
                if (elem != null)
                {
                    // We'll skip nulls for convenience
                    dataElements.addElement(elem);
                }
            }
        }

        // At this point we can do just the crypto. The TDS mode is the 'odd one', where an extra MAC is applied over the data elements. The other modes
        // differ only in parameter handling

        byte[] transactionCryptogram;

        if (mode.equals("tds"))
        {
            // Validate mandatory param fields
            validateFields();

            // Increment ATC value
            incrementAtc();

            // Compute the cryptogram and MAC the data elements with it
            byte[] message = computeCryptogram(null, null, null);
            // Nulls keep the configured un, aa and trcc. The cryptogram is then the key for both
            // halves of a MAC over the 0x80-marked data elements.
            transactionCryptogram = computeKeyedMac(message, message, HexCodec.decode(padHex(joinDataElements(dataElements) + "80")));
        }
        else
        {
            // Validate mandatory param fields
            validateFields();

            // Increment ATC value
            incrementAtc();

            // Compute the cryptogram
            transactionCryptogram = computeCryptogram(challenge, aa, trcc);
        }

        // Derive the OTP, and return it
        return computeDigits(transactionCryptogram);
    }

    public String pad(String text) throws OTPException
    {
        // Append the 0x80 marker, then pad to a multiple of 8 bytes
        String payload = text + "80";

        return padHex(payload);
    }

    private byte[] computeCryptogram(String challenge, String amount, String currency) throws OTPException
    {
        // If un, aa and trcc present, validate and right-align
        if (challenge != null)
        {
            // Accepted values overwrite the fields and stay for later calls on this object. Empty
            // or over-long input raises 56, 53 or 55; shorter input is zero-filled on the left,
            // e.g. challenge "123" becomes "00000123".
            un = padChecked(challenge, defaultUn, 56);
        }

        if (amount != null)
        {
            aa = padChecked(amount, defaultAmount, 53);
        }

        if (currency != null)
        {
            trcc = padChecked(currency, defaultTrcc, 55);
        }

        // Obtain the session key
        byte[] key = sessionKey();

        // Retrieve the left and right halves of the session key
        byte[] keyLeft = new byte[8];
        byte[] keyRight = new byte[8];
        System.arraycopy(key, 0, keyLeft, 0, 8);
        System.arraycopy(key, 8, keyRight, 0, 8);

        // MAC the transaction data with the session key
        return computeKeyedMac(keyLeft, keyRight, HexCodec.decode(pad(aa + amountOther + tecc + tvr + trcc + td + tt + un + aip + atc + cvr)));
    }

    // Utility method : right align and validate
    private static String padChecked(String input, String ref, int errorCode) throws OTPException
    {
        // The input is invalid if it's zero length, or length exceeds the length of the reference string (e.g. defaultUn)
        if (input.length() == 0 || input.length() > ref.length())
        {
            throw Err.create(errorCode);
        }

        // Return the right aligned string
        return padLeft(input, ref);
    }
}
