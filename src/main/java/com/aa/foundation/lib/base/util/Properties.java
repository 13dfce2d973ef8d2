package com.aa.foundation.lib.base.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class Properties extends Hashtable {

    /**
     * Scans only up to the first '#', '=', newline or end of input, and reports whether the marker
     * byte appeared before that; the caller rewinds afterwards.
     */
    private boolean hasEncodingMarker(InputStream in) throws IOException {
        boolean hasEncodingMarker = false;

        while (true) {
            byte c = (byte) in.read();
            if ((c == -1) || (c == '#') || (c == '\n') || (c == '=')) {
                return hasEncodingMarker;
            }

            if (c == 0x00000015) {
                hasEncodingMarker = true;
                break;
            }
        }

        return hasEncodingMarker;
    }

    public void load(String fname) throws IOException {
        // The name is resolved as a resource relative to this class; a missing resource yields
        // null and so the NullPointerException below.
        InputStream in = this.getClass().getResourceAsStream(fname);
        try {
            load(in);
        } finally {
            if (in != null) in.close();
        }
    }

    public void load(InputStream inStream) throws IOException {

        if (inStream == null) {
            throw new NullPointerException();
        }

        // A stream without mark/reset is buffered: the large limit lets the marker scan read any
        // distance, and reset returns to the first byte for the real parse.
        if (!inStream.markSupported()) inStream = new BufferedInputStream(inStream);
        inStream.mark(Integer.MAX_VALUE);

        // Check if the input has an encoding marker.
        boolean hasEncodingMarker = hasEncodingMarker(inStream);
        inStream.reset();

        if (!hasEncodingMarker) {
            // Input stream does NOT have the encoding marker, hence is in the default ISO-8859-1 encoding
            InputStreamReader isReader = new InputStreamReader(inStream, "ISO8859-1");
            load(isReader);
        }

        else {
            // Input stream has the encoding marker, hence is read with the platform default encoding
            InputStreamReader isReader = new InputStreamReader(inStream);
            load(isReader);
        }
    }

    public synchronized void load(Reader reader) throws IOException {

        // Holds the current line's key followed directly by its value. index marks where the value
        // starts and is -1 until a separator is seen. first stays true until a character is
        // stored, which is what lets '#' or '!' open a comment.
        char valueBuf[] = new char[40];
        int count = 0;
        int index = -1;
        boolean first = true;

        int val;
        char c;
        final int NORMAL = 0;
        final int BACKSLASH = 1;
        final int UNICODE = 2;
        final int CARRIAGE_RETURN = 3;
        final int WHITESPACE = 4;
        final int NEW_LINE = 5;
        int last = NORMAL;

        int uVal = 0; // unicode
        int numUChars = 0;

        while (true) {
            val = reader.read();
            if (val == -1) {
                if (last == UNICODE && numUChars <= 4) {
                    throw new IllegalArgumentException("Invalid Unicode sequence: " +
                        "expected format \\uxxxx");
                }

                // Input that ends without a newline still stores its last pair; a line with no
                // separator becomes a key with an empty value.
                if (index == -1 && count > 0)
                    index = count;
                if (index >= 0) {
                    String s = new String(valueBuf, 0, count);
                    String s1 = s.substring(0, index);
                    String s2 = s.substring(index);
                    put(s1, (last == BACKSLASH) ? (s2 + (char)0) : s2);
                }

                break;
            }

            else {
                c = (char)val;

                // Doubles the buffer just before it would overflow, so the 41st character grows it
                // from 40 to 80 slots.
                if (count == valueBuf.length) {
                    char[] oldBuf = valueBuf;
                    valueBuf = new char[oldBuf.length * 2];
                    System.arraycopy(oldBuf, 0, valueBuf, 0, count);
                }

                if (last == UNICODE) {
                    int digit = com.aa.foundation.lib.base.Character.digit(c, 16);

                    if (digit >= 0) {
                        uVal = (uVal << 4) + digit;
                        numUChars++;
                        if (numUChars < 4) {
                            continue;
                        }

                    }

                    else if (numUChars <= 4) {
                        throw new IllegalArgumentException("Invalid Unicode sequence: " +
                            "illegal character");
                    }

                    valueBuf[count++] = (char)uVal;
                    if ((c != '\n') && (c != '\u0085')) {
                        last = NORMAL;
                        continue;
                    }

                    last = NORMAL;
                }

                if (last != BACKSLASH) {

                    switch (c) {
                    case '\n':

                        if (last == CARRIAGE_RETURN) {
                            last = NEW_LINE;
                            continue;
                        }

                        // fall through: end of line
                    case '\r':
                    case '\u0085':

                        // end of line: store the collected key/value pair
                        if (count > 0 || (count == 0 && index == 0)) {
                            if (index == -1) {
                                index = count;
                            }

                            String s = new String(valueBuf, 0, count);
                            put(s.substring(0, index), s.substring(index));
                        }

                        index = -1;
                        count = 0;
                        first = true;
                        last = NORMAL;
                        continue;
                    case '=':
                    case ':':

                        // Only the first '=' or ':' splits key from value; later ones are stored
                        // as value characters.
                        if (index == -1) {
                            index = count;
                            last = NORMAL;
                            continue;
                        }

                        break;
                    case '!':
                    case '#':

                        // Comments are recognised only before any character is stored, so "  # x"
                        // is skipped but "a#b" keeps its '#'.
                        if (first) {
                            do {
                                val = reader.read();
                                if (val == -1) {
                                    break;
                                }

                                c = (char)val;
                            } while ((c != '\r') && (c != '\n') && (c != '\u0085'));
                            continue;
                        }

                        break;
                    case '\\':
                        // A backslash after the key's trailing whitespace starts the value there,
                        // so "key \=x" gives key "key" and value "=x".
                        index = (last == WHITESPACE) ? count : index;
                        last = BACKSLASH;
                        continue;
                    }

                    if (com.aa.foundation.lib.base.Character.isWhitespace(c)) {

                        if (last == CARRIAGE_RETURN)
                            last = NEW_LINE;

                        // Whitespace is dropped at the start of a line, right after the separator
                        // and at the start of a continuation line; after the key it only marks a
                        // possible key end.
                        if ((count == 0) || (count == index) || (last == NEW_LINE)) {
                            continue;
                        }

                        else if (index == -1) {
                            last = WHITESPACE;
                            continue;
                        }

                    }

                    if ((last == NEW_LINE) || (last == CARRIAGE_RETURN)) {

                        last = NORMAL;
                    }

                }

                else {

                    switch (c) {
                    // An escaped line break continues the logical line, and the next line's
                    // leading whitespace is then skipped.
                    case '\n':

                        last = NEW_LINE;
                        continue;
                    case '\r':

                        last = CARRIAGE_RETURN;
                        continue;
                    case '\u0085':

                        last = NEW_LINE;
                        continue;
                    case 'b':

                        c = '\b';
                        break;
                    case 'f':

                        c = '\f';
                        break;
                    case 'n':

                        c = '\n';
                        break;
                    case 'r':

                        c = '\r';
                        break;
                    case 't':

                        c = '\t';
                        break;
                    case 'u':

                        uVal = 0;
                        last = UNICODE;
                        numUChars = 0;
                        continue;
                    }

                    // Any other escaped character, such as '=', ':' or a second backslash, is
                    // stored as it is.
                    last = NORMAL;
                }

                // A non-space character after the key's trailing whitespace begins the value:
                // "host local" gives key "host" and value "local".
                if (last == WHITESPACE) {
                    last = NORMAL;
                    index = count; // whitespace separated the key from the value
                }

                valueBuf[count++] = c;
                first = false;
            }
        }
    }

    public String getProperty(String key) {
        // A stored value that is not a String makes this cast throw ClassCastException.
        return (String)super.get(key);
    }

    public Object setProperty(String key, String value) {
        return super.put(key, value);
    }

}
