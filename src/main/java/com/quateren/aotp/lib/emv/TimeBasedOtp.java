package com.quateren.aotp.lib.emv;

import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.query.TimeParams;

import java.util.Hashtable;

public final class TimeBasedOtp extends OcraOtp
{
    // Constructor - initializes a couple of fields of interest
    public TimeBasedOtp(TimeParams data)
    {
        super(data);
        baseTime = data.getParam("TVAR");
        timeStep = data.getParam("TSTP");
    }

    // Compute the counter value, massage it to (up to) a 16 digit hex string and use it
    @Override
    public final String generate(Hashtable v) throws OTPException
    {
        // Retrieve time passed in, or the delta if set. The delta is only applied to the current system time
        long delta = 0;
        String at = (String) v.get("time");
        int timeleft;

        // The DLTA offset applies only when no explicit time is given. It is read from the request
        // table, not the configuration.
        if (at == null)
        {
            // Fetch the configured offset
            try
            {
                delta = Long.parseLong((String) v.get("DLTA"));
            }
            catch (Exception e)
            {
                // Null or blank value set : no offset
            }
        }

        // Retrieve "at" (or) current system time if not available
        at = (at == null) ? "" + System.currentTimeMillis() : at;
        // The time is in milliseconds and becomes whole seconds after the offset is added. TVAR
        // and TSTP are taken as seconds.
        long time = (Long.parseLong(at) + delta) / 1000;
        long t0 = Long.parseLong(baseTime);
        long step = Long.parseLong(timeStep);

        // Compute the ctr = floor(( now - T0 )/T1), massage it and put it in as the ctr value
        long newCtrL = (time - t0) / step;
        // Seconds left in the current time step
        timeleft = (int) (t0 + step * (((time - t0) / step) + 1) - (time));

        String newCtr = Long.toString(newCtrL, 16);
        newCtr = padLeft(newCtr, ctrPadding);

        counter = newCtr;

        // TIMELEFT is written into the caller's table.
        v.put("TIMELEFT", "" + timeleft);

        // The parent uses this counter unless v also carries an atvalue, which overrides it.
        return super.generate(v);
    }

    // Overridden. For time based strategies, only the optional UCTR usage counter is incremented
    @Override
    protected final void incrementCounter()
    {
        // CTR_ is never written here, so the time-derived counter is not persisted.
        if (data.getParam("UCTR") != null)
        {
            long change = Long.parseLong(data.getParam("UCTR")) + 1;
            data.setParam("UCTR", String.valueOf(change));
        }
    }

    // Time parameters
    private String baseTime;
    private String timeStep;
}
