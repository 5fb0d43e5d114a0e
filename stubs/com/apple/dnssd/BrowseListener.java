// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: told of each service
// of the browsed type that appears or leaves.
package com.apple.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName,
        String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName,
        String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
