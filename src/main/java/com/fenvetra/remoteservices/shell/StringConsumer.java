package com.fenvetra.remoteservices.shell;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.io.InputStream;

/** Special purpose byte-sink for getting characters from an InputStream and putting them into a String, to be retrieved later. */

public class StringConsumer implements Consumer {
    private Logger m_logger;

    private InputStream m_in;
    private Object m_resultLock; // used to lock the result string
    private String     m_result;
    private Object m_readyLock; // used for signaling
    private boolean m_resultReady; // set by the consumer thread once the stream has been read

    public StringConsumer () {
	m_logger = LogbackFactory.getLogger(this.getClass());

        m_resultLock = new Object ();
	m_readyLock = new Object ();
	m_resultReady = false;
    }

    public void consume (InputStream src)
    {
        m_in = src;
		// The thread reads m_in, so a second consume before the first finishes would change which
		// stream it reads.
		StringConsumerBody body = new StringConsumerBody ();
        Thread thread = new Thread (body);
        thread.start (); // Run the thread.
    }

    public void setProcess (Process p) {}

    public String getResult () {
        String result;
        synchronized (m_resultLock) { result = m_result; }
        return result;
    }

    class StringConsumerBody implements Runnable {
        public void run () {
            String result = null;
            try {
                result = IoHelper.loadInputStreamAsString (m_in);
                synchronized (m_resultLock) { // Prepare result for returning to waitForResult().
                    // m_result stays null when reading fails, so toString then returns null.
                    m_result = result;
                }
            } catch (IOException ioexn) {
                m_logger.error ("Error reading stream: " + ioexn, ioexn);
            }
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
            // Checking the flag while holding the lock avoids missing a notify that was sent
            // before this call, and the loop waits again after a spurious wakeup.
            while (! m_resultReady)
                try {
                    m_readyLock.wait (); 
                } catch (InterruptedException exn) {
                    m_logger.error ("Thread was interrupted in waitForResult", exn);
                    // The caller stops waiting with its interrupt status kept, before the result.
                    Thread.currentThread ().interrupt ();
                    return;
                }
        }
    }

    public boolean isResultReady ()
    {
	boolean isReady;
	// m_resultReady is written under m_readyLock, so it is read under the same lock.
	synchronized (m_readyLock) {
	    isReady = m_resultReady;
        }
	return isReady;
    }

    public String toString ()
    {
        return getResult ();
    }

}
