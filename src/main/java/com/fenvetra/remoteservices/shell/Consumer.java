package com.fenvetra.remoteservices.shell;

import java.io.InputStream;

/** Reads an output stream of a process that Exec runs (its stdout or its stderr). */

public interface Consumer {
    /** Starts reading src in the background and returns at once. */
    public void consume (InputStream src);

    /** Tells the consumer which process it reads from, before consume is called. */
    public void setProcess (Process p);

    /** Blocks until the stream given to consume has been read to its end. */
    public void waitForResult ();
}
