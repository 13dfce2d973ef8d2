/*
 * Generates HOTP-style numeric codes with HMAC-SHA1 over a hex counter kept on the card, or over
 * an OCRA-style message of suite name, counter and challenge when a challenge is supplied. process
 * applies an optional counter override, builds the message, truncates the HMAC to a decimal string
 * of the card's digit count, then calls updateCTR so the next call uses the next counter. TOTPAlgo
 * reuses this path by setting ctr from the clock before delegating here and by overriding
 * updateCTR.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.crypto.Crypto;
import com.quateren.aotp.lib.card.HOTP;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class HOTPAlgo extends Algo {
    public static final String _CTR = zeros(16);
    protected String suiteNamePart1 = new String("OCRA-1:HOTP-SHA1-");
    protected String suiteNamePart2 = new String(":C-QA64");
    protected String ctr, pdk, digs;
    public static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000,
        100000, 1000000, 10000000, 100000000, 1000000000};

    public HOTPAlgo(HOTP hotp) {
        super(hotp);
        ctr = hotp.get(HOTP.CTR);
        pdk = hotp.get(HOTP.PDK);
        digs = hotp.get(HOTP.DIGS);
    }

    public String process(Hashtable params) throws AccountException {
        String ocraChallenge = (String) params.get("challenge");
        String lastCTRValue = (String) params.get("atvalue");

        // An atvalue parameter resets the counter: it is parsed as hex and stored as 16 digits,
        // e.g. "1f" becomes "000000000000001f". A value that fails to parse is ignored, and ctr is
        // then reread from the card either way.
        if (lastCTRValue != null) {
            try {
                ctr = Long.toString(Long.parseLong(lastCTRValue, 16), 16);
                ctr = fix(ctr, _CTR);
                card.set(HOTP.CTR, ctr);
            } catch (Exception e) {
            }
            ctr = card.get(HOTP.CTR);
        }

        byte[] pdkBytes = hexDec(pdk);
        byte[] ctrBytes = hexDec(ctr);

        byte[] messageToDigest = null;
        // Check if we have to handle the OCRA data here or come back to normal method
        if (ocraChallenge != null && ocraChallenge.trim().length() > 0) {
            // Generate the OCRA data and use it to calculate the hash
            // OCRA Format:   <OcraSuite>0<counter>[<challenge>] 
            String ocraSuiteName = suiteNamePart1 + Integer.parseInt(digs) + suiteNamePart2;
            System.out.println("OCRA suitename : " + ocraSuiteName);

            // Let us convert the Strings to byte arrays
            // 1. Suite name
            // 2. Challenges - make sure that the challenges are of 128 bytes. If less, pad with 0s
            byte[] sName = ocraSuiteName.getBytes();
            byte[] chBytes;
            try {
                chBytes = ocraChallenge.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Unable to UTF-8 decode the challenge string (OCRA handling) ! " + ex);
                ex.printStackTrace();
                throw Err.create(Err.E_UNSUPPORTED_ENCODING);
            }
            // The challenge's UTF-8 bytes are copied into a fixed 128-byte block, with zeros after
            // them.
            byte[] challengeBytes = new byte[128];
            int dc = 0;
            for (; dc < chBytes.length; dc++) {
                challengeBytes[dc] = chBytes[dc];
            }
            for (; dc < challengeBytes.length; dc++) {
                challengeBytes[dc] = 0;
            }
            // 3. Now let us finally concatenate and create the byte stream for digest calculation
            byte[] ocraBytes = new byte[ctrBytes.length + challengeBytes.length + 1 + ocraSuiteName.length()];

            // The message is laid out as suite name, one zero separator byte, counter bytes, then
            // the 128-byte challenge block.
            System.arraycopy(sName, 0, ocraBytes, 0, sName.length);
            ocraBytes[sName.length + 1] = 0;
            System.arraycopy(ctrBytes, 0, ocraBytes, sName.length + 1, ctrBytes.length);
            System.arraycopy(challengeBytes, 0, ocraBytes, sName.length + 1 + ctrBytes.length, challengeBytes.length);
            messageToDigest = ocraBytes;
        } else {
            // The standard data is what needs to be digested
            messageToDigest = ctrBytes;
        }

        byte[] digestedBytes = Crypto.hmacSha1().process(pdkBytes, messageToDigest);

        // Dynamic truncation: the low 4 bits of the last HMAC byte pick an offset from 0 to 15,
        // and the 4 bytes there, with the top bit cleared, form a non-negative 31-bit number.
        int offset = digestedBytes[digestedBytes.length - 1] & 0xf;

        int binCode = (digestedBytes[offset] & 0x7f) << 24;
        binCode |= ((digestedBytes[offset + 1] & 0xff) << 16);
        binCode |= ((digestedBytes[offset + 2] & 0xff) << 8);
        binCode |= (digestedBytes[offset + 3] & 0xff);

        // The digit count is parsed as hex and indexes DIGITS_POWER, e.g. "6" gives modulus
        // 1000000; the result is left-padded with zeros, so 4521 becomes "004521".
        int dig = Integer.parseInt(digs, 16);
        int dval = binCode % DIGITS_POWER[dig];

        String hContent = Integer.toString(dval, 10);
        String rs;

        rs = zeros(dig - hContent.length()) + hContent;

        updateCTR();

        return rs;
    }

    /**
     * Advances the hex counter by one, re-pads it to 16 digits and writes it back to the card.
     */
    protected void updateCTR() {
        ctr = Long.toString(Long.parseLong(ctr, 16) + 1, 16);
        ctr = fix(ctr, _CTR);
        card.set(HOTP.CTR, ctr);
    }

}
