package com.quateren.aotp.lib.emv;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.query.OcraParams;
import com.quateren.base.crypto.CryptoFactory;
import com.quateren.base.crypto.HexCodec;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class OcraOtp extends OtpBase
{
    // OCRA and time based otp : counter default
    public static final String ctrPadding = zeros(16); // The ctr is 16 hex digits long

    // Constructor
    public OcraOtp(OcraParams params)
    {
        super(params);

        counter = params.getParam("CTR_");
        pdk = params.getParam("PDK_");
        digits = params.getParam("DIGS");
    }

    public String generate(Hashtable v) throws OTPException
    {
        // Retrieve "challenge" specific to OCRA mode. No biggie as we don't validate it for now
        String challenge = (String) v.get("challenge");

        // Retrieve at value
        String at = (String) v.get("atvalue");

        // If the at field contains a counter value, we use
        // the input 'at' value as the counter
        if (at != null)
        {
            try
            {
                // The at value is read as hex and stored padded to 16 digits. If it fails to
                // parse, the counter falls back to the stored CTR_.
                counter = Long.toString(Long.parseLong(at, 16), 16); // Formatted in hex
                counter = padLeft(counter, ctrPadding);
                data.setParam("CTR_", counter); // Persist the value with updated format
            }
            catch (Exception e)
            {
                // Do nothing
            }

            // Use the persisted counter value
            counter = data.getParam("CTR_");
        }

        // Compute the byte array for the PDK
        byte[] key = HexCodec.decode(pdk);
        byte[] challengeBytes;

        // Without a challenge, the MAC input is only the counter bytes.
        challengeBytes = HexCodec.decode(counter);

        // Append and use the challenge only if it was passed in
        if (challenge != null && challenge.trim().length() > 0)
        {
            // Get complete suitename
            String completeSuite = suite + Integer.parseInt(digits) + suffix;
            System.out.println("OCRA suitename : " + completeSuite);
            byte[] suiteName = completeSuite.getBytes();

            // The challenge as UTF-8 bytes
            byte[] challengeUtf8;
            try
            {
                challengeUtf8 = challenge.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                System.out.println("Unable to UTF-8 decode the challenge string (OCRA handling) ! " + e);
                e.printStackTrace();
                throw Err.create(45);
            }

            // Fill to 128 bytes
            byte[] challenge128 = new byte[128];
            int i;
            // A challenge over 128 UTF-8 bytes overruns challenge128 and throws.
            for (i = 0; i < challengeUtf8.length; i++)
            {
                challenge128[i] = challengeUtf8[i];
            }
            for (; i < 128; i++)
            {
                challenge128[i] = 0;
            }

            int pos = 0;
            // Now for the payload
            byte[] counterBytes = challengeBytes;

            // The layout is the suite name, a zero byte, the counter, then the 128-byte challenge.
            // The suite is ASCII, so its character count equals its byte count.
            challengeBytes = new byte[counterBytes.length + 128 + 1 + completeSuite.length()];

            // Copy the suite name
            System.arraycopy(suiteName, 0, challengeBytes, pos, suiteName.length);
            pos += suiteName.length;

            // Put the null byte
            challengeBytes[pos] = 0;
            pos += 1;

            // Copy the ctr
            System.arraycopy(counterBytes, 0, challengeBytes, pos, counterBytes.length);
            pos += counterBytes.length;

            // Copy the challenge
            System.arraycopy(challenge128, 0, challengeBytes, pos, challenge128.length);
        }

        // Compute the mac
        byte[] sha1 = CryptoFactory.hmac().compute(key, challengeBytes);

        // Compute the dynamic truncation and OTP
        int i = sha1[sha1.length - 1] & 0x0f;
        // Masking the top byte with 0x7F keeps binCode non-negative.
        int binCode = (sha1[i] & 0x7F) << 24 | (sha1[i + 1] & 0xFF) << 16 | (sha1[i + 2] & 0xFF) << 8 | (sha1[i + 3] & 0xFF);

        // Keep only the rightmost 'digits' digits, left padded with zeros

        int realDigits = Integer.parseInt(digits, 16);
        // e.g. binCode 1234567890 with 6 digits gives 567890. A digit count above 9 is outside
        // powersOfTen and throws.
        String fullNumber = Integer.toString((binCode % powersOfTen[realDigits]), 10);
        String otpValueStr = zeros(realDigits - fullNumber.length()) + fullNumber;

        // Update the counter and persist it back into the configuration
        incrementCounter();

        return otpValueStr;
    }

    // Add 1 to the counter and persist it
    protected void incrementCounter()
    {
        long tmp = Long.parseLong(counter, 16);
        tmp++;
        counter = Long.toString(tmp, 16);
        counter = padLeft(counter, ctrPadding);

        // Put the value into the configuration
        data.setParam("CTR_", counter);
    }

    // Powers of ten used to truncate the OTP to the configured number of digits
    private static int[] powersOfTen =
    { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    // Member variables. The AOTP config structure for OCRA generation - used to store the counter value, and other defaults
    protected String counter;
    private String pdk;
    private String digits;
    private String suite = new String("OCRA-1:HOTP-SHA1-");
    private String suffix = new String(":C-QA64");
}
