package com.quateren.aotp.lib.emv;

import com.quateren.aotp.lib.BitMask;
import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.query.DualKeyParams;
import com.quateren.base.crypto.HexCodec;

import java.util.Hashtable;

public class EmvBaseOtp extends OtpBase
{
    // Default values to use for null / non provided parameters
    private static String defaultAip = zeros(4);
    private static String defaultAtc = zeros(4);
    private static String defaultCid = zeros(2);
    public static final String defaultIaf = zeros(2);

    private static String defaultAo = zeros(12);
    private static String defaultTd = zeros(6);
    private static String defaultTecc = zeros(4);
    private static String defaultTt = zeros(2);

    /**
     * "8" plus nine zeros gives 10 hex digits (5 bytes).
     */
    private static String defaultTvr = "8" + zeros(9);

    public static final String defaultAmount = zeros(12);
    public static final String defaultUn = zeros(8);
    public static final String defaultTrcc = zeros(4);

    // Constructor
    public EmvBaseOtp(DualKeyParams data)
    {
        super(data);

        // Get all inputs. Note remember to fall back on default
        aip = lookupOrDefault("AIP_", defaultAip);
        atc = lookupOrDefault("ATC_", defaultAtc);
        cid = lookupOrDefault("CID_", defaultCid);
        iaf = lookup("IAF_");
        ipb = lookup("IPB_");

        // When neither IAF nor IPB is configured, plug in a default IAF and IPB.
        if (iaf == null && ipb == null)
        {
            iaf = defaultIaf;
            ipb = "80007FFFFF00000000000000000020A9EE0000";
        }

        iad = lookup("IAD_");
        pan = lookup("PAN_");
        pans = lookup("PANS");

        pdkA = lookup("PDKA");
        pdkB = lookup("PDKB");
        amountOther = lookupOrDefault("AO__", defaultAo);
        cvr = lookupOrDefault("CVR_", "800001240000");
        td = lookupOrDefault("TD__", defaultTd);
        tecc = lookupOrDefault("TECC", defaultTecc);
        tt = lookupOrDefault("TT__", defaultTt);
        tvr = lookupOrDefault("TVR_", defaultTvr);
        aa = lookupOrDefault("AA__", defaultAmount);
        trcc = lookupOrDefault("TRCC", defaultTrcc);
        un = lookupOrDefault("UN__", defaultUn);
    }

    public void validateFields() throws OTPException
    {
        // Validate the required fields to check not null/ blank. If any of the checks fail throw - error 37
        checkNotEmpty(aip, 37);
        checkNotEmpty(atc, 37);
        checkNotEmpty(cid, 37);
        checkNotEmpty(iaf, 37);
        checkNotEmpty(ipb, 37);
        checkNotEmpty(iad, 37);
        checkNotEmpty(pan, 37);
        // iaf is checked above, before needsPans decodes it. PANS is required only when IAF
        // bit 0x40 is set.
        if (needsPans())
        {
            checkNotEmpty(pans, 37);
        }

        checkNotEmpty(pdkA, 37);
        checkNotEmpty(pdkB, 37);
        checkNotEmpty(amountOther, 37);
        checkNotEmpty(cvr, 37);
        checkNotEmpty(td, 37);
        checkNotEmpty(tecc, 37);
        checkNotEmpty(tt, 37);
        checkNotEmpty(tvr, 37);
        checkNotEmpty(aa, 37);
        checkNotEmpty(un, 37);
        checkNotEmpty(trcc, 37);
    }

    // Increment the ATC value
    public final void incrementAtc() throws OTPException
    {
        // The ATC is parsed as hex, so a non-hex value throws NumberFormatException. At FFFF it
        // raises 71 rather than growing to five digits.
        int iatc = Integer.parseInt(atc, 16);
        if (iatc >= 0xFFFF) // The legal value is a 4 hex digit number
        {
            throw Err.create(71);
        }
        iatc++;
        // e.g. "00ff" is 255, becomes 256, prints as "100" and pads to "0100".
        atc = Integer.toString(iatc, 16); // The ATC is represented with a radix of 16
        atc = padLeft(atc, defaultAtc); // Padded on the left
        // The ATC is persisted before any MAC, so a counter value is used up even if a later step
        // throws.
        data.setParam("ATC_", atc); // The new value is persisted back in the configuration
    }

    public String generate(Hashtable v) throws OTPException
    {
        // Mandatory check to make sure all fields are sent in
        validateFields();

        // Increment atc
        incrementAtc();

        // Pad the transaction data to a multiple of 8 bytes
        String otpSource = aa + amountOther + tecc + tvr + trcc + td + tt + un + aip + atc + cvr;
        // Unlike TransactionOtp.pad, no 0x80 marker is added here.
        String padded = padHex(otpSource);

        // MAC the transaction data with the two PDKs
        byte[] transactionCryptogram = computeKeyedMac(HexCodec.decode(pdkA), HexCodec.decode(pdkB), HexCodec.decode(padded));

        // Derive the OTP digits, and return them
        return computeDigits(transactionCryptogram);
    }

    // Compute the OTP digits from the application cryptogram, using the IPB bit mask
    public final String computeDigits(byte[] ac) throws OTPException
    {
        // The ATC here is the incremented value.
        String concatenated = cid + atc + HexCodec.encode(ac) + iad;

        byte[] paddedIpb = HexCodec.decode(ipb);

        // IPB picks which source bits form the OTP. When PANS is prefixed, the IPB must be laid
        // out for that longer source.
        byte[] otpSource = BitMask.extractMaskedBits(needsPans() ? HexCodec.decode(pans + concatenated) : HexCodec.decode(concatenated), paddedIpb);

        // The extracted bits must fit a signed long. Long.parseLong throws on 16 hex digits with
        // the top bit set.
        long otpSourceLong = Long.parseLong(HexCodec.encode(otpSource), 16);

        byte[] iafBytes = HexCodec.decode(iaf);

        // IAF bit 0x10 selects the alternate digit format.
        boolean useAlternateFormat = (iafBytes[0] & 0x10) != 0;

        return useAlternateFormat ? OtpDigits.formatAlternate(otpSourceLong) : OtpDigits.format(otpSourceLong);
    }

    // Pad the hex string to a multiple of 16 hex digits (8 bytes), first making its length even
    public static String padHex(String text)
    {
        int length = text.length();
        StringBuffer buf = new StringBuffer();

        buf.append(text);

        if (length % 2 == 1)
        {
            buf.append("0");
            length++;
        }

        // e.g. 22 hex digits are 11 bytes, so 5 zero bytes are added, giving 32 digits. An exact
        // multiple of 8 bytes gets nothing.
        int numZeros = (8 - (length / 2) % 8) % 8;
        buf.append(zeros(numZeros << 1));
        return buf.toString();
    }

    public boolean needsAmount()
    {
        return (HexCodec.decode(iaf)[0] & 0x80) != 0;
    }

    public boolean needsTrcc()
    {
        // Returns true when bit 0x20 is clear.
        return (HexCodec.decode(iaf)[0] & 0x20) == 0;
    }

    // When IAF bit 0x40 is set, the PAN sequence number is prefixed to the OTP source data
    private boolean needsPans()
    {
        return (HexCodec.decode(iaf)[0] & 0x40) != 0;
    }

    // Member variables
    protected String aip;
    protected String atc;
    private String cid;
    private String iaf;
    private String ipb;
    private String iad;
    private String pan;
    private String pans;
    protected String pdkA;
    protected String pdkB;
    protected String amountOther;
    protected String cvr;
    protected String td;
    protected String tecc;
    protected String tt;
    protected String tvr;
    protected String aa;
    protected String trcc;
    protected String un;
}
