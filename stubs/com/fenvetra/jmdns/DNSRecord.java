// Adapter part of the project's multicast DNS package: a resource record as DNSQuestion matches
// it (name, type, class); the records themselves are kept by the javax.jmdns engine.
package com.fenvetra.jmdns;

abstract class DNSRecord extends DNSEntry {
    DNSRecord(String name, int type, int clazz) {
        super(name, type, clazz);
    }
}
