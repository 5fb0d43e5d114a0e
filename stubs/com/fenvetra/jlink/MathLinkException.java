// Stand-in for the kernel link library's MathLinkException (com.fenvetra.jlink): a failed read
// or write on a link.
package com.fenvetra.jlink;

public class MathLinkException extends Exception {
    public MathLinkException(String message) {
        super(message);
    }
}
