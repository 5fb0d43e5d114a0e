package com.fenvetra.remoteservices.shell;

import java.io.OutputStream;

/** Supplies the stdin of a process that Exec runs. */

public interface Producer {
    /** Writes the process's input to dest, closing it when done. */
    public void produce (OutputStream dest);
}
