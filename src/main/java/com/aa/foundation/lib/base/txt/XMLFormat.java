/*
 * Escapes and unescapes the five predefined XML entities. format replaces each special character
 * in one pass. parse copies the text between ampersands and turns each known entity back into its
 * character, leaving any other ampersand as written.
 */
package com.aa.foundation.lib.base.txt;

public class XMLFormat {

    public static String format(String text) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // Each input character is checked once, so the "&" an escape produces is never escaped
            // again; "a<b" becomes "a&lt;b".
            if (ch == '<') {
                result.append("&lt;");
            }

            else if (ch == '>') {
                result.append("&gt;");
            }

            else if (ch == '"') {
                result.append("&quot;");
            }

            else if (ch == '\'') {
                result.append("&apos;");
            }

            else if (ch == '&') {
                result.append("&amp;");
            }

            else {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public static String parse(String text) {
        String str = text;

        // Text with no ampersand needs no decoding and is returned as the same instance.
        if (str.indexOf('&') == -1) {
            return str;
        }

        else {
            StringBuffer result = new StringBuffer();
            int offset = 0;
            int index = 0;

            // offset always moves past what was consumed, so decoded output is never scanned
            // again: "&amp;lt;" becomes "&lt;", not "<".
            while ((index = str.indexOf('&', offset)) != -1) {
                result.append(str.substring(offset, index));

                if (str.startsWith("&lt;", index)) {
                    result.append('<');
                    offset = index + 4;
                }

                else if (str.startsWith("&amp;", index)) {
                    result.append('&');
                    offset = index + 5;
                }

                else if (str.startsWith("&gt;", index)) {
                    result.append('>');
                    offset = index + 4;
                }

                else if (str.startsWith("&quot;", index)) {
                    result.append('"');
                    offset = index + 6;
                }

                else if (str.startsWith("&apos;", index)) {
                    result.append('\'');
                    offset = index + 6;
                }

                else {
                    // An unknown sequence such as "&x;" keeps its ampersand, and scanning resumes
                    // at the next character, so the rest is copied unchanged.
                    result.append('&');
                    offset = index + 1;
                }
            }

            str = result.append(str.substring(offset)).toString();
            return str;
        }
    }
}
