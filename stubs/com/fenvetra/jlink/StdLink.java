// Stand-in for the kernel link library's StdLink (com.fenvetra.jlink): holds the link to the
// kernel that hosts this library; the host (or an example or test) installs it with setLink.
package com.fenvetra.jlink;

public class StdLink {
    private static volatile KernelLink s_link;

    /** The host's link, or null when the library is not running inside a kernel. */
    public static KernelLink getLink() {
        return s_link;
    }

    /** The host's part: installs the link (null removes it). */
    public static void setLink(KernelLink link) {
        s_link = link;
    }

    /**
     * Asks the kernel to accept a transaction from a thread other than the one it called in on;
     * a stand-in link is always ready, so there is nothing to wait for.
     */
    public static void requestTransaction() {
    }
}
