package com.fenvetra.jmdns;

/**
 * A DNS question.
 */
final class DNSQuestion extends DNSEntry {
    DNSQuestion (String name, int type, int clazz)  {
        super (name, type, clazz);
    }

    /**
     * Matches only on equal class and exact name; a wildcard type still needs the class and name
     * to agree.
     */
    boolean answeredBy(DNSRecord rec) {
        // type 255 matches records of any type
        return (clazz == rec.clazz) && ((type == rec.type) || (type == 255)) && name.equals(rec.name);
    }

    public String toString() {
        return toString ("question", null);
    }
}
