// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: told of each record
// that answers a query, with its data in DNS wire form.
package com.apple.dnssd;

public interface QueryListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype,
        int rrclass, byte[] rdata, int ttl);

    void operationFailed(DNSSDService service, int errorCode);
}
