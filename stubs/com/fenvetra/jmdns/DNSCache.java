// Adapter: the record cache of a JmDNS responder, handing on to the javax.jmdns engine's cache.
package com.fenvetra.jmdns;

public class DNSCache {
    private final javax.jmdns.impl.DNSCache m_engineCache;

    DNSCache(javax.jmdns.impl.DNSCache engineCache) {
        m_engineCache = engineCache;
    }

    /** A dump of every record in the engine's cache, grouped by name. */
    public String toString() {
        return m_engineCache.toString();
    }
}
