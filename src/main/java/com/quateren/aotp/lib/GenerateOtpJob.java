package com.quateren.aotp.lib;

import com.quateren.aotp.lib.query.QueryString;
import java.util.Date;
import java.util.Hashtable;

/**
 * Job that generates an OTP value for an account and a PIN.
 */
final class GenerateOtpJob extends OtpJob {

    private String accountId;
    private String pin;

    private API api;

    GenerateOtpJob(API api, String accountId, String pin) {
        this.api = api;
        this.accountId = accountId;
        this.pin = pin;
    }

    /**
     * Generate the OTP value
     */
    @Override
    public final Object run() throws Exception {
        if (accountId == null)
            throw API.err(34);

        Account acc = api.storage.find(accountId);
        if (acc == null)
            throw API.err(34);

        // An expired account is refused with error 44 before any PIN handling.
        long diff = acc.expiryTime - (new Date()).getTime();
        if (diff < 0)  {
            throw API.err(44);
        }

        byte[] pinArray;

        // A minimum PIN length of 0 means the fixed PIN is used and the caller's PIN is ignored.
        // This matches provisioning with an MPL counter of 0.
        if (acc.getMinPINLength() == 0) {
            // static PIN
            pinArray = API.toBytes( "7356278".toCharArray());

        } else {
            if ((pin == null) || !API.validArr(pin.toCharArray())) {
                throw API.err(35);
            }

            pinArray = API.toBytes( pin.toCharArray());

        }
        QueryString card = acc.card;


        // lock the card
        api.locking.lock(card);

        // Retrieve input parameters
        Hashtable params = null;
        // Parameters cached from the previous run are reused and kept again at the end.
        if(cache!=null){
            params =  cache; //reuse
        }else{
            params = new Hashtable();
        }

        if("totp".equalsIgnoreCase(acc.algo)){
            try {
                // Hashtable rejects null values, so a missing DLTA throws here and is skipped.
                params.put(Account.A_DLTA, acc.getAttribute(Account.A_DLTA));
            } catch (Exception e) {
            }
        }
        
        String otp = CardParser.convertOtp(card).generate(pinArray, params);

        // unlock the card
        api.locking.unlock(card);

        // Update the account usage statistics
        acc.lastUsed = System.currentTimeMillis();

        // Usage statistics are saved after every generated OTP.
        acc.uses += 1;
        
        api.storage.save(acc);
        
        this.cache = params; //keep the parameters for reuse, not stored
        
       
        return otp;
    }
}
