package com.fenvetra.remoteservices.shell;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** This class implements Consumer and Producer and throws the content away of both.
 */
public class DevNull implements Consumer, Producer {
    private Logger m_logger;
    private Object m_readyLock; // used for signaling
    private boolean m_resultReady;

    public DevNull () {
        m_logger = LogbackFactory.getLogger(this.getClass());

        m_readyLock = new Object ();
        m_resultReady = false;
    }
    public void consume (InputStream src)
    { 
        // Each call starts a new thread, and all of them share the one ready flag, so after the
        // first stream ends waitForResult returns for every later one too.
        Thread thread = new Thread (new DevNullConsumer(src));
        thread.start (); // Run the thread.
    }
    public void setProcess (Process p) { }

    class DevNullConsumer implements Runnable {
        private InputStream m_in;
            
        public DevNullConsumer (InputStream in) {
            m_in = in;
        }
        
        public void run () {
            BufferedReader rdr = IoHelper.createBufferedReader (m_in);
            try {
                String line = "";
                while (line != null)
                    line = rdr.readLine ();
            } catch (IOException exn) {
                m_logger.error ("Error reading input stream: " + exn, exn);
            }

            // The flag is set even after an IOException, so waitForResult never blocks forever on
            // a stream that failed.
            synchronized (m_readyLock) { // Schedule returning result to waitForResult().
                m_resultReady = true;
                m_readyLock.notifyAll ();
            }
        }
    }

    /** Block until result is ready. */
    public void waitForResult ()
    {
        synchronized (m_readyLock) { // Wait for thread to return result:
            // The flag check covers the case where the reader finished before this call; without
            // it the wait would miss the notify and block. The loop waits again after a spurious
            // wakeup.
            while (! m_resultReady)
                try {
                    m_readyLock.wait (); 
                } catch (InterruptedException exn) {
                    m_logger.error ("Thread was interrupted in waitForResult", exn);
                    // The caller stops waiting with its interrupt status kept.
                    Thread.currentThread ().interrupt ();
                    return;
                }
        }
    }

    public void produce (OutputStream dest)
    {
        try {
            // Closing the stream right away gives the process an immediate end of file on stdin.
            dest.close ();
        } catch (IOException exn) {
            m_logger.debug("produce: Error while closing stream: " + exn, exn);
        }
    }

}
