/*
 * Finds tag text and inserts tags in XML-like strings using plain indexOf and substring, logging
 * null input through PushCommunicationProvider.
 */
package unnamed;

import com.aa.foundation.lib.network.PushCommunicationProvider;

public class XmlNodeUtil
{
    static int defaultValue = 4;
    
    /**
     * Matches the bare <node> form without regard to case and keeps the original case in the
     * result; null arguments give null, and a missing open or close tag gives an empty string.
     */
    public static String getNodeText(final String xml, final String node) {
        if (xml == null) {
            PushCommunicationProvider.log("Null xml");
            return null;
        }
        if (node == null) {
            PushCommunicationProvider.log("Null node");
            return null;
        }
        final String lowerXml = xml.toLowerCase();
        final String lowerNode = node.toLowerCase();
        final String openTag = "<" + lowerNode + ">";
        final String closeTag = "</" + lowerNode + ">";
        try {
            final int openIndex = lowerXml.indexOf(openTag);
            if (openIndex < 0) {
                return "";
            }
            final int closeIndex = lowerXml.indexOf(closeTag);
            return xml.substring(openTag.length() + openIndex, closeIndex);
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    /**
     * Inserts value as is before the first </response>; with no such tag or a null xml, prints the
     * stack trace and returns null.
     */
    public static String insertNode(final String xml, final String node, final String value) {
        try {
            final int index = xml.indexOf("</response>");
            return xml.substring(0, index) + "<" + node + ">" + value + "</" + node + "></response>";
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
