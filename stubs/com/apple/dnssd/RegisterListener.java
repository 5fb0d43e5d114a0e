// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: told when a service
// is registered, under the name it got.
package com.apple.dnssd;

public interface RegisterListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName,
        String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
