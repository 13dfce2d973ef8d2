package com.aa.foundation.lib.regexp;

public class REUtil {
    
    public static RE createRE(String pattern, int matchflags) {
        // complex expressions start with "complex:"
        // else the pattern is converted from a simple pattern
        if(pattern.startsWith("complex:")) {
            // After the "complex:" prefix, the rest is used verbatim as a full regular expression.
            pattern = pattern.substring("complex:".length());
            return new RE(pattern, matchflags);
        }
        // Without the prefix the pattern is converted first; a null pattern throws here.
        return new RE(RE.simplePatternToFullRegularExpression(pattern), matchflags);
    }
    
    public static RE createRE(String pattern) {
        return createRE(pattern, 0);
    }
}
