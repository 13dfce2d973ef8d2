/*
 * Provisions a new account from a provisioning URL and a card string, and saves it to storage. run
 * validates both inputs, picks the PIN bytes, and parses the card and its expiry. It applies the
 * PINs to the card's cipher unless the card is roamable, then unlocks the card. Finally it builds
 * an Account, whose constructor reads the card's id, organisation, type and PIN type before
 * several of those fields are overwritten from the parser.
 */
package com.quateren.aotp.lib;

import com.quateren.aotp.lib.crypto.PinCipher;
import com.quateren.aotp.lib.query.QueryString;
import com.quateren.base.url.ProvisioningUrl;
import com.quateren.base.util.net.DomainUtil;
import java.util.Date;

final class AccountProvisionJob extends Job
{
    private API api;
    private char[] pin;
    private String provisioningUrl;
    private String cardString;
    private char[] secondaryPin;

    AccountProvisionJob(API api, char[] pin, String provisioningUrl, String cardString, char[] secondaryPin){
        this.api = api;
        this.pin = pin;
        this.provisioningUrl = provisioningUrl;
        this.cardString = cardString;
        this.secondaryPin = secondaryPin;
    }

    @Override
    public final Object run() throws Exception{

        char[] localPin = pin;
        byte[] pinBytes = null;
        byte[] domainKeyBytes = null;
        // check parameters
        if (!API.validStr(provisioningUrl))
            throw API.err(31);
        
        if (!API.validStr(cardString))
            throw API.err(32);
        
        // parse the provisioning url
        ProvisioningUrl pu;
        try {
            pu = new ProvisioningUrl(provisioningUrl);
        } catch(Exception e) {
            throw Err.error(31);
        }

        // With a secondary PIN, an MPL counter of zero means no user PIN is needed, so the same
        // fixed PIN that GenerateOtpJob uses for a zero minimum PIN length is substituted; a
        // nonzero counter with no PIN fails with error 35.
        if (secondaryPin != null) {
            domainKeyBytes = API.toBytes(secondaryPin);
            int mplCounter= CardParser.parseMplCounter(cardString);
            if ( (mplCounter  != 0) && (localPin == null) ) {
                throw API.err(35);
            }

            if (mplCounter == 0) {
                //using static PIN value! here
                localPin = "7356278".toCharArray();
            }
        }

        if (localPin != null)
            pinBytes = API.toBytes(localPin);

        CardParser parser=new CardParser(cardString);
        String isRoaming = CardParser.getXmlElement(cardString,"roam");
        boolean roamable = (isRoaming!=null) &&isRoaming.equalsIgnoreCase("true");

        if (!parser.success)
            throw Err.error(42, parser.message);


        long current = (new Date()).getTime();
        long expiry = 0;

        // The card's expiry is in seconds, so "1800000000" becomes 1800000000000 ms; a missing or
        // zero value falls back to one year from now, and an expiry already past fails with error
        // 44.
        String expStr = parser.expiry;

        if (expStr != null) {
            expiry = Long.parseLong(expStr) * 1000L; //translate to milliseconds
        }

        if (expiry == 0) { //set default expiry of 1 year from today
            expiry = current + (365 * 24 * 60 * 60 * 1000L);
        }
        if ((expiry - current) < 0)  {
            throw API.err(44);
        }

        QueryString card = CardParser.createOtp(parser.challengeSeed);
        // A roamable card keeps its seed with no PIN applied; otherwise both secrets are applied
        // when a secondary PIN was given, else the single PIN, which may be empty.
        if(!roamable){
            PinCipher cipher = CardParser.convertOtp(card);
            if (secondaryPin != null) {
                // use both secrets
                cipher.applyPins(domainKeyBytes, pinBytes);
            } else if (localPin != null) {
                //use PIN which can be "" and is valid
                cipher.applyPin(pinBytes);
            }
        }

        // unlock the card
        api.locking.unlock(card);

        // Create the new Account with all the new account parameters

        Account acct = new Account( card.toQueryString());

        // now add and save the account
        String ns = pu.getNamespace();
        // The namespace's domain is added, lower-cased and only once, to the cross-domain list
        // that allowHost consults when accounts are listed for a host.
        String  domain = DomainUtil.extractDomain(ns);
        if( domain != null ) {
            acct.addDomain( domain );
        }

        acct.ns = ns;
        acct.accountId = parser.accountId;
        acct.name = (parser.displayName!=null)? parser.displayName : parser.accountId;
        acct.provUrl = provisioningUrl;
        acct.provisioningURL = provisioningUrl;
        acct.logoUrl = parser.logoUrl;

        acct.creationTime = current;
        // Zero marks the account as never used, replacing the current time the constructor set.
        acct.lastUsed = 0;
        acct.expiryTime = expiry;
        acct.uses = 0;

        acct.protocolVersion = parser.protocolVersion;
        // Reset support is off for protocol 1.0, and otherwise only on when the card says exactly
        // "true" after trimming; the value goes straight into att because setAttribute rejects
        // RSUP as a reserved name.
        acct.isResetSupported = (!"1.0".equals(parser.protocolVersion))&&parser.resetSupported!=null && parser.resetSupported.trim().equals("true");
        acct.att.put(Account.A_RESETSUPPORT, acct.isResetSupported ?"true":"false");
        // Forced to alphanumeric, overriding the PIN type the constructor read from the card.
        acct.pinType = Account.A_PINTYPE_ALPHANUMERIC;
        // store the new account
        api.storage.save(acct);

        return acct;
    }
}
