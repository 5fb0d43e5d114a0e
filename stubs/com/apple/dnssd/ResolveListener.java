// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: told of a service's
// host, port and TXT record once it is resolved.
package com.apple.dnssd;

public interface ResolveListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName,
        String hostName, int port, TXTRecord txtRecord);

    void operationFailed(DNSSDService service, int errorCode);
}
