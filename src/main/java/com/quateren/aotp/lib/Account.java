package com.quateren.aotp.lib;

import com.quateren.aotp.lib.query.IafQueryString;
import com.quateren.aotp.lib.query.QueryString;
import com.quateren.base.util.Tokenizer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A User Account. It holds the parsed card of the account and
 * may also hold subscription attributes.
 */
public class Account
{
    private static final String A_NAME = "Name";
    private static final String A_DOMAIN = "Domain";
    private static final String A_PROVURL = "ProvUrl";
    private static final String A_LOGOURL = "LogoUrl";
    private static final String A_CREATION = "Creation";
    private static final String A_EXPIRY = "Expiry";
    private static final String A_LASTUSED = "Last";
    private static final String A_USES = "Uses";
    private static final String A_TYPE = "TYPE";
    private static final String A_USER = "USER";
    private static final String A_ORG = "ORG_";

    private static final String A_CROSS_DOMAIN = "crossdomain";

    public static final String A_MPL = "MPL_"; //Minimum PIN length
    public static final String A_PINTYPE = "PTYP";
    public static final String A_DLTA = "DLTA";
    
    public static final String A_RESETSUPPORT = "RSUP"; //ResetPin Supported
    public static final String A_PROTOCOLVER = "PVER"; //Protocol Version

    /**
     * Whether PIN reset is supported for this account.
     */
    protected boolean isResetSupported ;

    /**
     * The PIN type of this account.
     */
    protected int pinType ;
    
    /**
     * The protocol version of this account.
     */
    protected String protocolVersion ;

    /** Alpha-numeric pin type */
    public static final int A_PINTYPE_ALPHANUMERIC=0;
    /** Numeric pin type */
    public static final int A_PINTYPE_NUMERIC=1;

    public String algo = null;
    public String org = null;
    public String accountId= null;

    public String provisioningURL = null; //provisioning url

    public String provUrl = null;
    /**
     * The URL to retrieve a logo image for this account.
     */
    public String logoUrl = null;


    public String ns = null;

    /** A friendly name for this account */
    public String name = null;

    /** Time of last use */
    public long lastUsed;

    /** Time of creation */
    public long creationTime;

    /** Time of Expiry */
    public long expiryTime;

    /** Number of times used */
    public int uses;

    public static final String A_IAF_AA = "amount";

    public static final String A_IAF_TRCC = "currency";

    public static final String A_IAF_UN = "challenge";

    public static final String A_TITR = "TITR"; 
    
    protected String storeId;
    protected String version;

    protected Hashtable att = new Hashtable();
    protected QueryString card;

    /**
     * Create a new Account object with the defaults
     */
    private Account() {
        // Both timestamps come from one clock reading. The expiry is one year later: 365*24*60*60
        // = 31,536,000 as an int, then *1000L widens to long and gives 31,536,000,000 ms, which
        // would overflow an int.
        long time = (new Date()).getTime();

        lastUsed = time;
        creationTime = time;
        expiryTime = creationTime + (365 * 24 * 60 * 60 * 1000L); //1 year

        uses = 0;
        pinType = Account.A_PINTYPE_ALPHANUMERIC;
    }

    /**
     * Builds the account from a card string. The id, the organisation and the algorithm are read
     * from the card's USER, ORG_ and TYPE parameters.
     */
    protected Account(String cs) throws OTPException
    {
        this();
        card = CardParser.createOtp(cs);
        accountId = card.getParam(A_USER);
        org = card.getParam(A_ORG);
        algo = card.getParam(A_TYPE);

        // A missing or non-numeric PTYP makes parseInt throw, so such a card ends up with the
        // alphanumeric PIN type.
        try{
            pinType = Integer.parseInt(card.getParam(A_PINTYPE));
        }catch(Exception e){
            System.out.println("Warning: Can't retrieving PINTYPE for the account ,reverting to default-  " + e );
            pinType = Account.A_PINTYPE_ALPHANUMERIC;
        }

    }

    /**
     * Reject reserved attribute names; the name is compared in upper case.
     */
    private static void checkAttribute(String n) throws OTPException
    {
        // Names are upper-cased before matching, so "user" is refused just like "USER"; the
        // mixed-case account keys are matched ignoring case, so "NAME" is refused like "Name".
        String upper = n.toUpperCase();
        if ((upper == null)
            || upper.equals(A_USER)
            || upper.equals(A_ORG)
            || upper.equals(A_TYPE)

            || upper.equalsIgnoreCase(A_NAME)
            || upper.equalsIgnoreCase(A_DOMAIN)
            || upper.equalsIgnoreCase(A_PROVURL)
            || upper.equalsIgnoreCase(A_LOGOURL)
            || upper.equalsIgnoreCase(A_CREATION)
            || upper.equalsIgnoreCase(A_EXPIRY)
            || upper.equalsIgnoreCase(A_LASTUSED)
            || upper.equalsIgnoreCase(A_USES)
            || upper.equals(A_RESETSUPPORT)
            || upper.equals(A_PROTOCOLVER)


            || upper.equals(A_ORG)
            || upper.equals(A_TYPE)
            || upper.equals(A_USER)
            || upper.equals("VER_")

            || upper.equals("UDK_")
            || upper.equals("UID_")
            || upper.equals("UIDS")
            || upper.equals("CTR_")
            || upper.equals("DIGS")
            || upper.equals("PDK_")

            || upper.equals("TVAR")
            || upper.equals("UCTR")
            || upper.equals("TSTP")

            || upper.equals("AIP_")
            || upper.equals("ATC_")
            || upper.equals("CID_")
            || upper.equals("IAF_")
            || upper.equals("IPB_")
            || upper.equals("IAD_")
            || upper.equals("PAN_")
            || upper.equals("PANS")
            || upper.equals("PDKA")
            || upper.equals("PDKB")
            || upper.equals("UDKA")
            || upper.equals("UDKB")
            || upper.equals("AO__")
            || upper.equals("CVR_")
            || upper.equals("TD__")
            || upper.equals("TECC")
            || upper.equals("TT__")
            || upper.equals("TVR_")

                                    || upper.equals("AA__")
                                    || upper.equals("TRCC")
                                    || upper.equals("UN__")

        ) {
            // Every reserved name fails with error 38, the same code getAttribute uses for a null
            // name.
            throw Err.error(38);
        }
    }

    /**
     * add domain to existing setting or new one
     *
     * @param domain the domain to add to the cross domain list
     * @throws OTPException
     */
    protected void addDomain(String domain) throws OTPException{
        //can be multiple domains seperated by ,

        try {
            // Domains are stored lower-cased in a comma-separated list. Adding "B.com" to "a.com"
            // gives "a.com,b.com", and adding "a.com" again leaves it unchanged.
            String dom = domain.toLowerCase();
            String value = getAttribute(A_CROSS_DOMAIN);

            if (value!=null ){
                //split check for duplication
                Tokenizer st = new Tokenizer( value, "," );
                String tmp = st.next();
                while( tmp != null ) {
                    if( tmp.equals(dom) ) {
                        return ; //do nothing already there
                    }
                    tmp = st.next();
                } 
                this.setAttribute( A_CROSS_DOMAIN, value + "," + dom );
            }else{
                //new one
                this.setAttribute( A_CROSS_DOMAIN,  dom );
            }

        } catch (Exception e) {
            // Failures are printed and swallowed, so the caller never learns that the domain was
            // not added.
            System.out.println("Error while adding domain"+e );
        }
    }

    protected boolean allowHost(String host) throws OTPException{
        boolean allowed = false;

        System.out.println("doing Domain check for: " + getId() + " with host "+ host);

        String value = getAttribute(A_CROSS_DOMAIN);
        String tmp;
        String h = host.toLowerCase();
        if (value!=null ){
            System.out.println(" crossdomain list : " + value);
            //split and check for each one
            Tokenizer st = new Tokenizer( value, "," );
            tmp = st.next();
            while( tmp != null ) {
                String tmp1 = tmp.toLowerCase();
                if (tmp1.startsWith(".")) {
                    //the domain itself and its subdomains are allowed

                    if( h.endsWith(tmp1) || h.equals(tmp1.substring(1)) ) {
                        allowed = true;
                    }
                } else {
                    // Plain assignment is enough here because the loop stops at the first match.
                    allowed = h.equals(tmp1);
                }

                if (allowed) break;
                //check next
                tmp = st.next();

            }
        } else {
            System.out.println(" no crossdomain specified reverting to ns: " + ns );
            //No crossdomain attrib specified
            //check with ns
            String ns1 = ns.toLowerCase();

            allowed = (  h.equals(ns1) || ( h.endsWith("." + ns1)  ));
        }
        System.out.println(" result: " + allowed);
        return allowed;
    }

    /**
     * Retrieve an account's attribute
     * @param n The name of the attribute to retrieve.
     * @return The value of the attribute or null if the attribute does not exist.
     * @throws OTPException If the name is null
     */
    public String getAttribute(String n) throws OTPException
    {
        IafQueryString iCard;

        String val = null;

        if (n == null)
            throw Err.error(38);

        // transaction attributes are only available from an IAF card
        if (n.equals(A_IAF_AA) || n.equals(A_IAF_TRCC) || n.equals(A_IAF_UN)) {
            if (card instanceof IafQueryString) {
                iCard = (IafQueryString) card;

                if (n.equals(A_IAF_AA)) {
                    val = "" + iCard.getAmount();
                } else if (n.equals(A_IAF_TRCC)) {
                    val = "" + iCard.getCurrency();
                } else if (n.equals(A_IAF_UN)) {
                    val = "" + true;
                }
            }
        } else {
            // Attributes set on the account shadow card parameters of the same name.
            val = (String) att.get(n);
            if (val == null)
                val = card.getParam(n);
        }

        return val;
    }

    protected Enumeration getAttributeNames()
    {
        return att.keys();
    }

    /**
     * Retrieve this account's identifier.
     * @return An identifier built from the account id, the organisation and the namespace.
     */
    public String getId()
    {
        // For example, accountId "U", org "O" and ns "example.com" give "u::o::example.com". A
        // null part is dropped together with its separator, and the result is lower-cased.
        StringBuffer sb = new StringBuffer();

        sb.append((accountId == null) ? "" : (accountId + "::"));
        sb.append((org == null) ? "" : (org + "::"));
        sb.append((ns == null) ? "" : ns);

        return sb.toString().toLowerCase();
    }

    /**
     * Return the minimun pin length for this account.
     * @return Returns the minimun pin length for this account
     */
    public int getMinPINLength() {
        // Defaults to 1 when MPL is missing, non-numeric or -1. A value of 0 is returned as is,
        // and GenerateOtpJob treats it as a static PIN.
        int minPINLength =1;
        try {
            int intPinValue = Integer.parseInt( getAttribute(A_MPL));
            if (intPinValue != -1) {
                minPINLength = intPinValue ;
            }
        }
        catch(Exception e) {//no MPL attrib set
            System.out.println("No MPL attrib set! " );
        }
        return minPINLength;
    }

    public int getPINType(){
        return this.pinType;
    }

    protected String getString()
    {
        // Writes the current id, organisation and algorithm back into the card before serializing,
        // so changes to these fields persist.
        card.setParam(A_USER,  accountId );
        card.setParam(A_ORG, org);
        card.setParam(A_TYPE,  algo);

        return card.toQueryString();
    }

    /**
     * Set an account attribute
     * @param n The name of the attribute to set (reserved names are rejected)
     * @param v The value of the attribute to set
     * @throws OTPException If the name is reserved
     */
    public void setAttribute(String n, String v) throws OTPException
    {
        // Transaction names and TITR cannot be set. After this check, checkAttribute rejects the
        // reserved card and account keys.
        if (n.equals(A_IAF_AA) || n.equals(A_IAF_TRCC) || n.equals(A_IAF_UN) || n.equals(A_TITR))
            throw Err.error(38);
        
        checkAttribute(n);
        att.put(n, v);
    }
}
