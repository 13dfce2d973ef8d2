/*
 * Splits source on a delimiter string, one token per nextToken call, and skips empty tokens
 * between adjacent delimiters; position starts at 0 and only moves forward.
 */
package com.aa.foundation.lib.base.util;

public class StringTokenizer {

    private int position;
    private String source;
    private String delimiter;

    public StringTokenizer(String source, String delimiter) {
        this.source = source;
        this.delimiter = delimiter;
    }

    public String nextToken() {
        String token = null;

        // Returns null once position has passed the end, but "a,," with "," yields "a" and then
        // "", because that empty piece reaches the end.
        while ((position < source.length()) && (token == null || token.length() == 0)) {
            int nextPosition = findDelimiter();

            if (nextPosition == -1)
                nextPosition = source.length();

            token = source.substring(position, nextPosition);
            position = nextPosition + delimiter.length();
        }

        return token;
    }

    private int findDelimiter() {
        return source.indexOf(delimiter, position);
    }
}
