// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: a service
// registration; stop() withdraws the service from the network.
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
