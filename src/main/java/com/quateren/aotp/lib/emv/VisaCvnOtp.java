package com.quateren.aotp.lib.emv;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.query.VisaCvnParams;
import com.quateren.base.crypto.HexCodec;

import java.util.Hashtable;

public final class VisaCvnOtp extends TransactionOtp
{
    private String variant;

    // Constructor
    public VisaCvnOtp(VisaCvnParams data)
    {
        super(data);
        // A missing CAPR means vis140.
        variant = lookup("CAPR");
        variant = variant != null ? variant : "vis140";
    }

    /**
     * This replaces the base field checks entirely, so only the variant is checked for this class.
     */
    @Override
    public final void validateFields() throws OTPException
    {
        // Check the variant is not empty. If any of the checks fail throw - error 37
        checkNotEmpty(variant, 37);

        // Make sure the variant is one of the 2 known legal values
        if ((variant.equals("vis140")) || (variant.equals("cvn5")))
        {

        }
        else
        {
            // Any value other than vis140 or cvn5 fails with error 37.
            throw Err.create(37);
        }
    }

    @Override
    public final String generate(Hashtable v) throws OTPException
    {
        return super.generate(v);
    }

    @Override
    public final byte[] sessionKey()
    {
        // cvn5 derives a session key; the default vis140 mode uses the PDKs directly
        if (variant.equals("cvn5"))
        {
            // Derive with the default (all zero) UN
            return deriveKey(HexCodec.decode(pdkA + pdkB + pdkA), HexCodec.decode(atc), HexCodec.decode(defaultUn));
        }
        else
        {
            // Vis 1.40 mode of operation : we just return the first and second PDK bytes
            return HexCodec.decode(pdkA + pdkB);
        }
    }

    @Override
    public final String pad(String text) throws OTPException
    {
        // For cvn5 the 0x80 marker is appended before padding, else the text is padded as is
        if (variant.equals("cvn5"))
        {
            return super.pad(text);
        }
        else
        {
            // vis140 adds no 0x80 marker, only the zero fill to 8 bytes.
            return padHex(text);
        }
    }
}
