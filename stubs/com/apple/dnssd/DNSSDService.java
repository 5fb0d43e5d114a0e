// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: a running operation
// (browse, resolve, query, registration), ended with stop().
package com.apple.dnssd;

public interface DNSSDService {
    /** Ends the operation; its listener hears nothing more from it. */
    void stop();
}
