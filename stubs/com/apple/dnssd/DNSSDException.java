// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: an operation that
// could not be started.
package com.apple.dnssd;

public class DNSSDException extends Exception {
    public DNSSDException(String message) {
        super(message);
    }

    public DNSSDException(String message, Throwable cause) {
        super(message, cause);
    }
}
