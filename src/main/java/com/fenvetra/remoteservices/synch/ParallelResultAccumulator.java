package com.fenvetra.remoteservices.synch;

/**
 * Collects the messages that parallel (or any asynchronous) tasks post,
 * handing each to a MessageProcessor, while one waiter blocks until the
 * expected number of messages has arrived or the timeout has passed.
 * Once the waiter has stopped waiting, later posts are refused.
 */
public class ParallelResultAccumulator
{
    private int m_expected;
    private int m_received = 0;
    private long m_deadline;
    private MessageProcessor m_processor;
    private boolean m_waitEnded = false;

    /**
     * @param count the number of messages expected.
     * @param timeOfIssue when the tasks were issued, in milliseconds since the epoch.
     * @param timeout how long after timeOfIssue the waiter gives up, in milliseconds.
     * @param processor receives each accepted message.
     */
    public ParallelResultAccumulator( int count, long timeOfIssue, long timeout, MessageProcessor processor )
    {
        m_expected = count;
        // The deadline is absolute. Issued at 1000 with a timeout of 500, the wait ends at 1500,
        // however late the waiter starts.
        m_deadline = timeOfIssue + timeout;
        m_processor = processor;
    }

    /**
     * Hands the message to the processor and wakes the waiter.
     * @return true if the message was accepted; false if the waiter has
     * already stopped waiting, in which case the message is dropped.
     */
    public synchronized boolean post( Object message )
    {
        // Once the waiter has left, the processor is never called again, so results it has read
        // cannot change under it.
        if ( m_waitEnded )
        {
            return false;
        }
        // The message is processed and counted under one lock, so the waiter never sees the count
        // without the processed message.
        m_processor.processMessage( message );
        m_received++;
        notifyAll();
        return true;
    }

    /**
     * Blocks until the expected number of messages has been posted or the
     * deadline (time of issue plus timeout) has passed, whichever comes
     * first. An interrupt also ends the wait, and the thread stays interrupted.
     */
    public synchronized void waitForResultsOrTimeout()
    {
        // If the deadline has already passed, the loop is skipped and the wait ends at once.
        long remaining = m_deadline - System.currentTimeMillis();
        while ( m_received < m_expected && remaining > 0 )
        {
            try
            {
                // remaining is always above zero here, so wait never gets 0, which would mean
                // waiting without limit.
                wait( remaining );
            }
            catch ( InterruptedException exn )
            {
                // Restores the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt();
                break;
            }
            // Recomputed after every wakeup, so spurious or early wakeups only shorten the next
            // wait.
            remaining = m_deadline - System.currentTimeMillis();
        }
        // Set while still holding the lock, so no post can slip in between the end of the loop and
        // this.
        m_waitEnded = true;
    }
}
