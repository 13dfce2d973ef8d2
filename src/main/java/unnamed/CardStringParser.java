/*
 * Pulls values out of XML-like text and card strings with plain indexOf and substring searches
 * rather than a real parser. The card-string readers find a NAME=value field between :: markers
 * and convert it to an int, and normalizeUrl rebuilds a URL with default parts. Failures become
 * null, an empty string or a fixed number instead of an exception, and null input is logged
 * through OTPCommunicationProvider.
 */
package unnamed;

import com.aa.foundation.lib.network.OTPCommunicationProvider;

import java.util.Hashtable;

public class CardStringParser
{
    /**
     * Returned by parseMpl when an exception reaches its outer catch; it is static and non-final,
     * so other code can change it.
     */
    static int defaultMpl = 4;
    
    /**
     * Takes the text of the first tag beginning with <node up to the next > and expects =" right
     * after the attribute name. Example: for <card id="7"> with node card and attribute id, the
     * tag text is  id="7", start is 5 and the result is 7. A missing tag or attribute gives null,
     * as does any exception.
     */
    public static String getAttribute(final String xml, final String node, final String attribute) {
        if (xml == null) {
            OTPCommunicationProvider.log("Null data");
            return null;
        }
        try {
            final int tagStart = xml.indexOf("<" + node);
            if (tagStart == -1) {
                return null;
            }
            final int tagEnd = xml.indexOf(">", tagStart);
            final String tag = xml.substring(node.length() + tagStart + 1, tagEnd);
            final int attributeIndex = tag.indexOf(attribute);
            if (attributeIndex != -1) {
                // skip the attribute name plus the '="' that follows it
                final int start = attributeIndex + attribute.length() + 2;
                return tag.substring(start, tag.indexOf("\"", start));
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Tags are found in a lowercased copy but the text is cut from the original, so <A>Hi</a> with
     * node a gives Hi with its case kept. Only the bare <node> form matches. A missing open tag
     * gives an empty string, and a missing close tag makes substring throw, which also gives an
     * empty string.
     */
    public static String getNodeText(final String xml, final String node) {
        if (xml == null) {
            OTPCommunicationProvider.log("Null xml");
            return null;
        }
        if (node == null) {
            OTPCommunicationProvider.log("Null node");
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
     * Inserts value as is. Example: <response><a>1</a></response> with node b and value 2 becomes
     * <response><a>1</a><b>2</b></response>. With no </response>, or with a null xml, the stack
     * trace is printed and null returned.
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
    
    /**
     * Returns 0 for null input, for roam text equal to true ignoring case, or for a non-numeric
     * value, and returns -1 when the marker or its closing :: is absent. Example: ::MPL_=6:: gives
     * 6.
     */
    public static int parseMpl(final String cardString) {
        if (cardString == null) {
            OTPCommunicationProvider.log("Null xml");
            return 0;
        }
        try {
            final String nodeText = getNodeText(cardString, "roam");
            if (nodeText.equalsIgnoreCase("true")) {
                return 0;
            }
            final int marker = cardString.indexOf("::MPL_=");
            // When the marker is missing, this search starts from offset 6, but the check below
            // discards its result.
            final int end = cardString.indexOf("::", marker + "::MPL_=".length());
            if (marker >= 0 && end >= 0) {
                final String substring = cardString.substring("::MPL_=".length() + marker, end);
                try {
                    return Integer.parseInt(substring);
                }
                catch (Exception ex) {
                    return 0;
                }
            }
            return -1;
        }
        catch (Exception ex2) {
            return CardStringParser.defaultMpl;
        }
    }
    
    public static int parsePtyp(final String cardString) {
        if (cardString == null) {
            OTPCommunicationProvider.log("Null xml");
            return 1;
        }
        // 1 when no PTYP is present, 0 when its value cannot be parsed
        int ptyp = 1;
        try {
            final int marker = cardString.indexOf("::PTYP=");
            final int end = cardString.indexOf("::", "::PTYP=".length() + marker);
            if (marker >= 0 && end >= 0) {
                final String substring = cardString.substring("::PTYP=".length() + marker, end);
                ptyp = 0;
                ptyp = Integer.parseInt(substring);
                return ptyp;
            }
            OTPCommunicationProvider.log("No PTYP found in card string, reverting to default");
            // The exception only routes control to the catch, which returns ptyp while it still
            // holds 1.
            throw new Exception("No PTYP found in card string");
        }
        catch (Exception ex) {
            return ptyp;
        }
    }
    
    public static String normalizeUrl(String url) {
        final String[] domains = {"biz", "com", "edu", "gov", "info", "mil", "mobi", "net", "org"};
        final Hashtable<String, Integer> topLevelDomains = new Hashtable<>();
        final Integer present = Integer.valueOf(1);
        for (int i = 0; i < domains.length; ++i) {
            topLevelDomains.put(domains[i], present);
        }
        int schemeEnd = url.indexOf("://");
        String scheme;
        boolean hasScheme;
        // schemeEnd must be above 0, so a URL that begins with :// is treated as having no scheme.
        if (schemeEnd > 0) {
            scheme = url.substring(0, schemeEnd);
            schemeEnd += 3;
            url = url.substring(schemeEnd);
            hasScheme = true;
        }
        else {
            scheme = "https";
            hasScheme = false;
        }
        final int slash = url.indexOf('/');
        String host;
        String path;
        if (slash > 0) {
            host = url.substring(0, slash).toLowerCase();
            path = url.substring(slash);
            if (path.equals("/")) {
                path = "/otp/cprov";
            }
        }
        else {
            host = url.toLowerCase();
            path = "/otp/cprov";
        }
        if (host.length() == 0) {
            host = "auth.example";
        }
        final int colon = host.indexOf(':');
        String port;
        if (colon > 0) {
            port = host.substring(colon);
            host = host.substring(0, colon);
            // without an explicit scheme, a port ending in 80 selects plain http
            if (!hasScheme && port.endsWith("80")) {
                scheme = "http";
            }
        }
        else {
            port = "";
        }
        int lastDot = host.lastIndexOf('.');
        if (lastDot > 0) {
            ++lastDot;
            final String lastLabel = host.substring(lastDot);
            final int length = lastLabel.length();
            // scans the last host label for leading digits; the result is not used
            for (int i = 0; i < length; ++i) {
                final char c = lastLabel.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
            }
        }
        return scheme + "://" + host + port + path;
    }

    /**
     * These five one-line methods forward unchanged to the parsers above.
     */
    public static String getValue(final String xml, final String node) { return getNodeText(xml, node); }

    public static String setValue(final String xml, final String node, final String value) { return insertNode(xml, node, value); }

    public static int getMinPinLength(final String cardString) { return parseMpl(cardString); }

    public static int getPinType(final String cardString) { return parsePtyp(cardString); }

    public static String getNamespace(final String url) { return normalizeUrl(url); }
}
