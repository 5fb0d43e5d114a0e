package com.fenvetra.remoteservices;

class BooleanParser
implements ValueParser {

    public Object fromString(String src) {
        if (src == null) {
            src = "";
        }
        // Only "true", in any case and with surrounding whitespace, yields TRUE; null and
        // everything else yield FALSE.
        String normalizedSrc = src.trim().toLowerCase(); // We trim, but do NOT remove internal whitespace!
        return Boolean.valueOf(normalizedSrc);
    }
}
