/*
 * Time-based variant of HOTPAlgo: process turns a timestamp into a step counter, stores it in ctr
 * and records the seconds left in the current step as TIMELEFT in the params before handing over
 * to the HOTP calculation.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.quateren.aotp.lib.card.TOTP;

import java.util.Hashtable;

public class TOTPAlgo extends HOTPAlgo {

    private String timeStart;
    private String timeStep;

    public TOTPAlgo(TOTP totp) {
        super(totp);
        timeStart = totp.get(TOTP.TVAR);
        timeStep = totp.get(TOTP.TSTP);
    }

    public String process(Hashtable params) throws AccountException {
        String timeStamp = (String) params.get("time");
        long deltaTime = 0;

        // The DLTA offset, in milliseconds, applies only when no explicit time is given; a missing
        // or unparsable value leaves it at 0.
        if (timeStamp == null) {
            try {
                deltaTime = Long.parseLong((String) params.get("DLTA"));
            } catch (Exception e) {
                // We don't care now. Discard and continue.
            }
        }

        long globalTime = timeStamp == null
                ? System.currentTimeMillis() : Long.parseLong(timeStamp);
        globalTime = (globalTime + deltaTime) / 1000;

        long tStart = Long.parseLong(timeStart);
        long tStep = Long.parseLong(timeStep);

        // Both values are in seconds: with start 0, step 30 and time 95, counter is 3 and timeLeft
        // is 0 + 30 * 4 - 95 = 25.
        long counter = (globalTime - tStart) / tStep;
        long timeLeft = tStart + tStep * (1 + (globalTime - tStart) / tStep)
                - globalTime;

        // HOTPAlgo.process rereads ctr from the card when an atvalue parameter is present, so this
        // time-derived value is used only when atvalue is absent.
        ctr = Long.toString(counter, 16);
        ctr = fix(ctr, _CTR);
        params.put("TIMELEFT", "" + (int) timeLeft);

        return super.process(params);
    }

    protected void updateCTR() {
        // The counter is derived from the time on every call. If the card keeps
        // a "UCTR" value, it is incremented once per generated passcode.
        
        if(card.get(TOTP.UCTR) != null) {
            long count = Long.parseLong(card.get(TOTP.UCTR)) + 1;
            card.set(TOTP.UCTR, String.valueOf(count));
        }
    }
}
