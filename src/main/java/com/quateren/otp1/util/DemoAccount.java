package com.quateren.otp1.util;

import android.util.Log;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.quateren.otp1.QuaterenOTP;

/**
 * Class to hold OTP Account details for Demo purpose
 */
public class DemoAccount extends Account {

    private static final String logTag = DemoAccount.class.getSimpleName();

    public QuaterenOTP mApp;

    /**
     * Constructor for our DemoAccount
     *
     * @param app
     * @throws AccountException
     */
    public DemoAccount(QuaterenOTP app) throws AccountException {
        super("::ORG_=Organization::VER_=2.2.1::TYPE=TOTP::USER=Demo Account::MPL_=4");

        this.mApp = app;
        name = this.mApp.getDemoAccountName();

    }

    /**
     * Returns the new instance of the DemoOTP account
     *
     * @param app
     * @return new DemoOtpAccount object, or null if it could not be created
     */
    public static DemoAccount newInstance(QuaterenOTP app) {
        DemoAccount obj = null;
        try {
            obj = new DemoAccount(app);
        } catch (AccountException e) {
            Log.d(logTag, e.getMessage());
        }
        return obj;
    }


}
