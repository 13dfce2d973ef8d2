/*
 * Builds an account result from a login response by pulling element text out of the XML with plain
 * string searches, and can write a reduced response back out with toXml. The constructor reads
 * status first, and that value chooses the path. A non-success status keeps only msg. A success
 * status requires aid, displayName, logoUrl and authUrl, and also fills orgName, protocolVersion
 * and resetsupport. Every element read goes through getXmlContentOrFail, so a malformed element
 * becomes an AccountException with Err.E_PROC_XML.
 */
package com.ca.sec.aa.mobileAuth.lib;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.log.Log;
import com.aa.foundation.lib.base.txt.XMLFormat;

/**
 * Parser for login response XML.
 */
public class AccountDOM
{
    /**
     * Starts true and is set false only when status lacks "success"; toXml uses it to choose which
     * elements to write.
     */
    public boolean successful = true ;
    public String aid ;
    public String displayName ;
    public String msg;
    public String logoUrl;
    /**
     * expiry, algoType and cs are not assigned by the constructor, so they stay null unless a
     * caller sets them before toXml.
     */
    public String expiry ;
    public String algoType ;
    public String cs ;
    public String status;
    public String authUrl;
    public String orgName;
    public String resetsupport;
    public int pinType;
    public String protocolVersion;


    public AccountDOM(String xml) throws AccountException
    {
        String tmpStatus = getXmlContentOrFail( xml, "status" ) ;
        this.status = tmpStatus;

        // A response without a status element gives null here, and it is rejected before any other
        // field is read.
        if( tmpStatus == null )
            throw Err.create( Err.E_PROC_XML ) ;

        // Otherwise, if login was unsuccessful, try to parse fail msg from server.
        if( tmpStatus.indexOf( "success" ) == -1 )
        {
            this.successful = false ;
            // On failure msg may be null when the response has no msg element, because a missing
            // opening tag yields null rather than an error.
            this.msg = getXmlContentOrFail( xml, "msg" ) ;
        }
        else
        {
            // msg is set to empty so that success responses never leave it null.
            this.msg = "";
            // Login was successful so get the credential info.
            this.aid = getXmlContentOrFail( xml, "aid" ) ;
            this.displayName = getXmlContentOrFail( xml, "displayName" ) ;
            this.logoUrl = getXmlContentOrFail( xml, "logoUrl" ) ;
            this.authUrl = getXmlContentOrFail( xml, "authUrl" ) ;
            //Get Organization Name
            this.orgName = getXmlContentOrFail(xml,"orgName");

            // A missing, empty or whitespace-only orgName falls back to "defaultorg".
            if (this.orgName == null || this.orgName.trim().length() == 0) {
                this.orgName = "defaultorg";
            }

            // Get Protocol Version
            String protocolParam = getAttributeForTag(xml, "response", "xmlns");
            // The version is taken from the end of the response's xmlns value. For example
            // "urn:x/2.0" gives VER20. A null or unrecognised value gives VER10.
            if (protocolParam != null) {
                if (protocolParam.endsWith(AccountFormatPush.VER10)) {
                    protocolVersion = AccountFormatPush.VER10;
                } else if (protocolParam.endsWith(AccountFormatPush.VER20)) {
                    protocolVersion = AccountFormatPush.VER20;
                } else {
                    //Unsupported protocol version fall back to default
                    protocolVersion = AccountFormatPush.VER10;

                    logMessage("Unsupported Protocol version: " +
                            protocolParam + " - Falling back to default :Version 0");
                }
            } else {
                protocolVersion = AccountFormatPush.VER10;
                logMessage("Protocol version missing! Falling back to default :Version 0 ");
            }

            // This check runs after protocol detection, so a missing required element can still
            // produce a log line before the exception.
            if( this.aid == null
                || this.displayName == null
                || this.logoUrl == null
                || this.authUrl == null)
            {
                throw Err.create( Err.E_PROC_XML ) ;
            }
            try
            {
                // A missing resetsupport element leaves this null. Only a malformed element
                // throws, and that case falls back to "false".
                this.resetsupport=getXmlContentOrFail(xml,"resetsupport");
            }

            catch (Exception e)
            {

                e.printStackTrace();
                this.resetsupport = "false";
            }




        }
    }


    /**
     * Writes status, then either msg or the credential elements. displayName, logoUrl and expiry
     * appear only when non-null, and the algo block is always written on success.
     */
    public String toXml()
    {
        StringBuffer xml = new StringBuffer() ;

        xml.append( "<response>" ) ;
        xml.append( toXmlElement( "status", this.status )) ;
        if( !this.successful )
            xml.append( toXmlElement( "msg", this.msg )) ;
        else
        {
            xml.append( toXmlElement( "aid", this.aid )) ;

            if( this.displayName != null )
                xml.append( toXmlElement( "displayName", this.displayName )) ;

            if( this.logoUrl != null )
                xml.append( toXmlElement( "logoUrl", this.logoUrl )) ;

            if( this.expiry != null )
                xml.append( toXmlElement( "expiry", this.expiry )) ;

            xml.append( "<algo>" ) ;

            xml.append( toXmlElement( "algoType", this.algoType )) ;
            xml.append( toXmlElement( "cs", this.cs )) ;
            xml.append( "</algo>" ) ;
        }
        xml.append( "</response>" ) ;

        return xml.toString() ;
    }


    /**
     * Extract contents of the given XML element, by getting all string data between the
     * given tags. NOTE: This is a really simple and fragile XML parser -- if the input
     * XML is not well-formed, then this method will fail.
     */
    private static String getXmlContentOrFail( String xml, String xmlElement )
        throws AccountException
    {
        try
        {
            // Any runtime failure inside getXMLContent, such as a missing closing tag or a closing
            // tag placed before the opening one, is wrapped as Err.E_PROC_XML.
            return AccountDOM.getXMLContent( xml, xmlElement ) ;
        }
        catch( Exception e )
        {
            throw Err.create( Err.E_PROC_XML, e ) ;
        }
    }


    public static String getXMLContent( String xml, String xmlElement )
    {
        // Only the exact attribute-free form "<tag>" matches, and only the first occurrence of
        // each tag is used.
        String startElement = "<" + xmlElement + ">" ;
        String endElement = "</" + xmlElement + ">" ;

        // Check for opening tag.
        int start = xml.indexOf( startElement ) ;
        // A missing element is reported as null, not as an error, so callers must handle null
        // separately.
        if( start == -1 )
            return null ;

        // Check for closing tag.
        int end = xml.indexOf( endElement ) ;
        if( end == -1)
            throw new RuntimeException( "Error parsing XML - missing " + endElement ) ;

        // If ok, then pull out the string contained between the tags.
        String s = xml.substring( start + startElement.length(), end ) ;
        // The raw text between the tags is passed through XMLFormat.parse before it is returned.
        return XMLFormat.parse( s ) ;
    }


    private static String toXmlElement( String tag, String e )
    {
        return "<" + tag + ">" + XMLFormat.format( e ) + "</" + tag + ">" ;
    }

  //Utility method to find an attribute value
    public static String getAttributeForTag(String xml, String tagName, String attrName) {
        String value = null;
        try {
            // Worked example: for '<response xmlns="urn:x/2.0">', the tag content after "<response
            // " is 'xmlns="urn:x/2.0"'. The value starts at attrIndex plus the name length plus 2,
            // which skips '="', and ends at the next quote, giving "urn:x/2.0".
            int start = xml.indexOf("<" + tagName);
            int end = xml.indexOf(">", start);
            String tagContent = xml.substring(start + tagName.length() + 1, end);
            int attrIndex = tagContent.indexOf(attrName);
            if (attrIndex != -1) {
                value = tagContent.substring(
                        attrIndex + attrName.length() + 2,
                        tagContent.indexOf("\"",
                                attrIndex + attrName.length() + 2));
            }
        } catch (Exception e) {}
        // Every parsing failure is swallowed, so the result is null both when the attribute is
        // absent and when the markup is malformed.
        return value;

    }
    private static void logMessage(String msg) {
        Log.log("Lib - " + msg);
    }

}
