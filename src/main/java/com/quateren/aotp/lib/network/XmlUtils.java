/*
 * String helpers that pull values out of reply text by plain index searches rather than an XML
 * parser, insert an element into a response, and turn a loose server address into a full URL. Most
 * methods catch their own index and parse errors and fall back to a fixed value (0, empty string,
 * null, -1 or defaultMpl) instead of throwing, so callers must check for these results.
 */
package com.quateren.aotp.lib.network;

import java.util.Hashtable;

final class XmlUtils
{
    private static int defaultMpl = 4;

    public static int parsePtyp(String cardString)
    {
        int result = 0;
        if (cardString == null)
            CommunicationProvider.log("Null xml");
        else {
            try {
                // Parse the PTYP value out of the card string
                int ptype_start = cardString.indexOf("::PTYP=");
                // With "...::PTYP=3::..." the text between the markers is "3" and the result is 3;
                // a missing start marker or closing "::", or a non-numeric value, leaves 0.
                int ptype_end = cardString.indexOf("::", ptype_start + "::PTYP=".length());
                if (ptype_start < 0 || ptype_end < 0) {
                    CommunicationProvider.log("No PTYP found in card string, reverting to default");
                    throw new Exception("No PTYP found in card string");
                }
                String ptype_string = cardString.substring(ptype_start + "::PTYP=".length(), ptype_end);
                result = Integer.parseInt(ptype_string);
            }
            catch(Exception ex) {
                // default return value is 0
            }
        }
        return result;
    }

    public static String getNodeText(String xml, String nodeName)
    {
        if(xml == null) {
            CommunicationProvider.log("Null xml");
            return null;
        }
        if(nodeName == null) {
            CommunicationProvider.log("Null node");
            return null;
        }
        // Search case-insensitively, but return the text in its original case
        String lowerXml = xml.toLowerCase();
        nodeName = nodeName.toLowerCase();

        String result = "";
        String begin_node = "<" + nodeName + ">";
        String end_node = "</" + nodeName + ">";
        try {
            int start = lowerXml.indexOf(begin_node);
            if(start >= 0) {
                // The first closing tag is used: "<Name>Ab</name>" with nodeName "NAME" gives
                // "Ab". A missing opening tag gives an empty string, and a missing closing tag
                // makes substring throw, which also gives an empty string.
                int end = lowerXml.indexOf(end_node);
                result = xml.substring(start + begin_node.length(), end);
            }
        }
        catch(Exception ex) {
            result = "";
        }
        return result;
    }

    /**
     * Takes the first "<nodeName" tag, finds ' attributeName="' inside it and reads up to the next
     * quote. Example: <card id="7"> with "id" gives "7". Returns null on null xml, a missing tag or
     * on any index error.
     */
    public static String getAttribute(String xml, String nodeName, String attributeName)
    {
        if(xml == null) {
            CommunicationProvider.log("Null data");
            return null;
        }
        String result = null;
        try {
            int start = xml.indexOf("<" + nodeName);
            if(start == -1)
                return null;
            int end = xml.indexOf(">", start);
            // nodeString starts just after "<" plus the node name and runs up to the first ">", so
            // it holds only that tag's attributes.
            String nodeString = xml.substring(start + nodeName.length() + 1, end);
            start = nodeString.indexOf(" " + attributeName + "=\"");
            if(start != -1) {
                int length = attributeName.length() + 1;
                // length plus 2 skips the space, the name, the equals sign and the opening quote:
                // for ' id="7"' that is 3 + 2 = 5 characters, and the value runs to the next
                // quote.
                end = nodeString.indexOf("\"", start + length + 2);
                result = nodeString.substring(start + length + 2, end);
            }
        }
        catch(Exception ex) {
            result = null;
        }
        return result;
    }

    public static int getMpl(String xml)
    {
        if((xml == null)) {
            CommunicationProvider.log("Null xml");
            return 0;
        }
        int result = 0;
        try {
            // A roam node with text true, in any case, forces 0 before the MPL_ marker is looked
            // at; a missing node gives an empty string here, not null.
            if(getNodeText(xml, "roam").equalsIgnoreCase("true")) {
                result = 0;
                return result;
            }

            int begin_node = xml.indexOf("::MPL_=");
            int end_node = xml.indexOf("::", begin_node + "::MPL_=".length());
            // No marker pair gives -1 and a non-numeric value gives 0, so the two cases stay
            // apart; "::MPL_=6::" gives 6.
            if (begin_node < 0 || end_node < 0) {
                result = -1;
                return result;
            }
            String mplString = xml.substring(begin_node + "::MPL_=".length(), end_node);
            try {
                result = Integer.parseInt(mplString);
            }
            catch(Exception ex) {
                result = 0;
            }
        }
        catch(Exception ex) {
            result = defaultMpl;
        }

        return result;
    }
    
    public static String addResponseElement(String responseXml, String xmlTag, String node) 
    {
        String returnXml = null;
        try {
            // "<response>a</response>" with tag t and node b becomes
            // "<response>a<t>b</t></response>"; a missing closing tag or null input ends in the
            // catch and returns null.
            int end_response = responseXml.indexOf("</response>");
            returnXml = responseXml.substring(0, end_response);
            returnXml += "<" + xmlTag + ">" + node + "</" + xmlTag + ">";
            returnXml += ("</response>");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            returnXml = null;
        }
        return returnXml;
    }


    public static String normalizeUrl(String url)
    {
        String[] tlds = { "biz","com","edu","gov","info","mil","mobi","net","org"};
        Hashtable tldList = new Hashtable();
        final Integer one = new Integer(1);
        for (int i = 0; i < tlds.length; i++)
            tldList.put(tlds[i], one);

        String protocol = "https";
        String endpoint;
        String path;
        String proto_end = "://";
        String port = "";
        int proto_pos = url.indexOf(proto_end);
        boolean isHTTPS = false;
        // A scheme is kept only when "://" has at least one character before it; isHTTPS then
        // marks that a scheme was given, whatever it is.
        if (proto_pos > 0) {
            protocol = url.substring(0, proto_pos);
            url = url.substring(proto_pos + proto_end.length());
            isHTTPS = true;
        }
        int slash = url.indexOf('/');
        // A slash at position 0 counts as no slash, so the whole text becomes the host and the
        // default path is used.
        if (slash > 0) {
            endpoint = url.substring(0, slash).toLowerCase();
            path = url.substring(slash);
            if (path.equals("/"))
                path = "/otp/cprov";
        }
        else {
            endpoint = url.toLowerCase();
            path = "/otp/cprov";
        }

        if (endpoint.length() == 0)
            endpoint = "otp.service.example";

        int colon = endpoint.indexOf(':');
        if (colon > 0) {
            port = endpoint.substring(colon);
            endpoint = endpoint.substring(0, colon);
            if (!isHTTPS && port.endsWith("80"))
                protocol = "http";
        }
        int dot = endpoint.lastIndexOf('.');
        if (dot > 0) {
            dot++;
            String tld = endpoint.substring(dot);
            int tldlen = tld.length();
            for (int i = 0; i < tldlen; i++) {
                char c = tld.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
            }
        }

        return protocol + proto_end + endpoint + port + path;
    }
}
