/*
 * Returns the first character of the text, or null for null or empty input.
 */
package com.fenvetra.remoteservices;

class CharParser
implements ValueParser {

    public Object fromString(String src) {
        if (src == null || "".equals(src)) {
            return null;
        }
        return new Character(src.charAt(0));
    }
}
