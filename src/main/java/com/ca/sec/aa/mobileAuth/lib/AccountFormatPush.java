/*
 * Converts an Account to and from a single "&"-separated string of URL-encoded key=value pairs.
 * Only format version 1.0 is supported. parse first splits the input into a raw table and then
 * hands it to parseVersion10, which URL-decodes each value and maps keys to setters. format writes
 * the same keys through formatVersion10, and both methods return null for any other version.
 * encodeId separately turns a user id into a lowercase hex digest string.
 */
package com.ca.sec.aa.mobileAuth.lib;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.base.crypto.Crypto;
import com.aa.foundation.lib.base.crypto.Digester;
import com.aa.foundation.lib.base.crypto.Hex;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.net.URLDecoder;
import com.aa.foundation.lib.base.net.URLEncoder;
import com.aa.foundation.lib.base.util.StringTokenizer;
import com.aa.foundation.lib.store.CommonDBHelper;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utils to serialize and deserialize an Account object into a printable string.
 */

public class AccountFormatPush
{

    /**
     * parse and format accept only VER10. AccountDOM maps a response namespace suffix to VER10 or
     * VER20.
     */
    public static final String VER10 = "1.0";
    public static final String VER11 = "1.1";
    public static final String VER20 = "2.0";

	public static Account parse( String input )
	{

        logMessage("Entering parse()");
        String line;
        StringTokenizer t = new StringTokenizer( input, "&" ) ;
        Hashtable paramTbl = new Hashtable() ;
        // Each token is split at its first "=", so a value may itself contain "=". A repeated key
        // overwrites the earlier one in the table.
        while( ( line = t.nextToken() ) != null )
        {
            int index = line.indexOf( "=" ) ;
            String key = line.substring( 0, index ) ;
            String value = line.substring( index + 1 ) ;

            paramTbl.put( key, value ) ;
        }

        Account acc = null;
        // A missing version parameter is treated as 1.0, the same as an explicit VER10.
        String version = (String) paramTbl.get("version");


        try {
            if ((version != null && !version.equals(VER10))) {
                acc = null;
            } else {

                // Failures during field conversion, such as a non-numeric uses value, are caught
                // below, so parse returns null instead of throwing.
                acc = parseVersion10(paramTbl);
            }
        }
        catch(Exception e){ }

        if(acc!=null)
            logMessage("ACC not is null");
        else
        {
            logMessage("ACC is null");
        }
        logMessage("Exiting parse()");

        return acc;
	}

	public static String format( Account acc )
	{
        String serializedValue = null;
	    // A null version is formatted as 1.0. Any other non-1.0 version produces null.
	    String version = acc.getVersion();

	    if ((version != null && !version.equals(VER10))) {
            serializedValue = null;
        } else {
           serializedValue = formatVersion10( acc );
        }

        return serializedValue;
	}

	private static String formatVersion10(Account acc )
	{

	    logMessage("Entering formatVersion10()");
        StringBuffer s = new StringBuffer() ;

        // Sample output: "version=1.0&userid=a%40b&...&last=0". Null string fields are omitted
        // entirely, not written as empty.
        s.append( "version="+VER10+"&" );

        s.append( urlEncodeParam( "userid", acc.accountId ) ) ;
        s.append( urlEncodeParam( "domain", acc.ns ) ) ;
        s.append( urlEncodeParam( "org", acc.org ) ) ;

        s.append( urlEncodeParam( "name", acc.name ) ) ;
        s.append( urlEncodeParam( "algo", acc.algo ) ) ;
        s.append( urlEncodeParam( "logoUrl", acc.logoUrl ) ) ;
        s.append( urlEncodeParam( "provUrl", acc.provUrl ) ) ;
        s.append( urlEncodeParam( "authUrl", acc.authUrl ) ) ;
        s.append( urlEncodeParam( "deviceToken", acc.deviceToken ) ) ;

        s.append( urlEncodeParam( "deviceId", acc.deviceId ) ) ;
        s.append( urlEncodeParam( "deviceType", acc.deviceType ) ) ;
        s.append( urlEncodeParam( "deviceOS", acc.deviceOS ) ) ;
        s.append( urlEncodeParam( "deviceName", acc.deviceName ) ) ;


        // These four numeric fields are always present because they are converted from primitives.
        // The string therefore always ends with "&", which the deletion below relies on.
        s.append( urlEncodeParam( "uses", ""+acc.uses ) ) ;
        s.append( urlEncodeParam( "begin", ""+acc.creationTime ) ) ;
        s.append( urlEncodeParam( "end", ""+acc.expiryTime ) ) ;
        s.append( urlEncodeParam( "last", ""+acc.lastUsed ) ) ;

        // Delete trailing '&'

        s.deleteCharAt( s.length() - 1 ) ;

        logMessage("Exiting formatVersion10()");

        return s.toString() ;
	}

    private static Account parseVersion10( Hashtable paramTbl ) 
    {
        logMessage("Entering parseVersion10()");
        Account acc = new Account(CommonDBHelper.CredentialType.Authenticator);
        acc.setVersion(VER10);
        // Hashtable enumeration order is unspecified, but each key sets an independent field, so
        // the order does not change the result. Keys are matched without regard to case, and
        // unknown keys are ignored.
        for( Enumeration e = paramTbl.keys();
            e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            String value = urlDecodeValue( (String) paramTbl.get( key ) ) ;

            if( key.equalsIgnoreCase( "userid" ) )
                acc.setAccountId( value );
            if( key.equalsIgnoreCase( "domain" ) )
                acc.setNs( value );
            if( key.equalsIgnoreCase( "org" ) )
                acc.setOrg( value);
            if( key.equalsIgnoreCase( "name" ) )
                acc.setName( value );
            if( key.equalsIgnoreCase( "algo" ) )
                acc.setAlgo( value );
            if( key.equalsIgnoreCase( "logoUrl" ) )
                acc.setLogoUrl( value );
            if( key.equalsIgnoreCase( "provUrl" ) )
                acc.setProvUrl( value );
            if( key.equalsIgnoreCase( "uses" ) )
                acc.setUses( Integer.parseInt( value ) );
            if( key.equalsIgnoreCase( "begin" ) )
                acc.setCreationTime( Long.parseLong( value ) );
            if( key.equalsIgnoreCase( "end" ) )
                acc.setExpiryTime( Long.parseLong( value ) );
            if( key.equalsIgnoreCase( "last" ) )
                acc.setLastUsed( Long.parseLong( value ) );
            if( key.equalsIgnoreCase( "authUrl" ) )
                acc.setAuthUrl( value );
            if( key.equalsIgnoreCase( "deviceToken" ) )
                try
                {
                    URLDecoder.decodeUTF8( value );
                    // The stored token is the value already decoded by urlDecodeValue.
                    acc.setDeviceToken( value );
                }
                catch( UnsupportedEncodingException e1 )
                {
                    throw new RuntimeException( "Error formatting account - " + e1.getMessage() );
                }

            if( key.equalsIgnoreCase( "deviceId" ) )
                acc.setDeviceId( value );
            if( key.equalsIgnoreCase( "deviceType" ) )
                acc.setDeviceType( value );
            if( key.equalsIgnoreCase( "deviceOS" ) )
                acc.setDeviceOS( value );
            if( key.equalsIgnoreCase( "deviceName" ) )
                acc.setDeviceName( value );
            if( key.equalsIgnoreCase( "isAccountDeleted" ) )
                acc.setIsAccountDeleted( Boolean.parseBoolean( value ) );
            // This runs once per key inside the loop, so any parsed account ends with reset
            // support off.
            acc.setResetSupported(false);
        }
        logMessage("Exiting parseVersion10()....");

        return acc ;
    }
    public static String encodeId(String userId) throws UnsupportedEncodingException {

	    // The digest is taken over the UTF-8 bytes of the id, and the result is returned as
	    // lowercase hex.
	    Digester digester = Crypto.digester(1);
        digester.update(userId.getBytes("UTF-8"));
        byte[] digest = digester.digest();
        String hexValue = Hex.encode(digest);
        return hexValue.toLowerCase();
    }

	/**
	 * Helper function to url encode a param, and to return string in format: param=<value>& 
	 * Returns empty string if value is null.
	 */
	private static String urlEncodeParam( String param, String value )
	{
	    logMessage("Entering urlEncode()....");
        // A null value produces no output at all, so neither the key nor its "&" separator
        // appears.
        if( value == null )
            return "" ;

 		try
 		{
 		    logMessage("Exiting urlEncode()....");
			return param + "=" + URLEncoder.encodeUTF8( value )  + "&" ;
		}
		catch( UnsupportedEncodingException e )
		{
			throw new RuntimeException( "Error formatting account - " + e.getMessage() ) ;
		}
	}


	private static String urlDecodeValue( String value )
	{
	    logMessage("Entering urlDecode()....");

        
	    // A null value decodes to an empty string. The setters therefore receive "" and never null
	    // from this path.
	    if( value == null )
            return "" ;

		try
		{
		    logMessage("Exiting urlDecode()....");
		    return URLDecoder.decodeUTF8( value ) ;
		}
		catch( UnsupportedEncodingException e )
		{
			throw new RuntimeException( "Error formatting account - " + e.getMessage() ) ;
		}
	}

    private static void logMessage(String msg) {
        Log.log("Lib:AccountFormatOtp - " + msg);
    }
}
