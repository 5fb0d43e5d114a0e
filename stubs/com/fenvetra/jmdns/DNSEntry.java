// Adapter part of the project's multicast DNS package: the name, type and class that a question
// and a record share (only what DNSQuestion uses; the records themselves live in javax.jmdns).
package com.fenvetra.jmdns;

abstract class DNSEntry {
    final String name;
    final int type;
    final int clazz;

    DNSEntry(String name, int type, int clazz) {
        this.name = name;
        this.type = type;
        this.clazz = clazz;
    }

    /** For example question[_http._tcp.local. type 12 class 1]. */
    String toString(String kind, String other) {
        return kind + "[" + name + " type " + type + " class " + clazz
            + ((other == null) ? "" : " " + other) + "]";
    }
}
