package com.fenvetra.remoteservices.synch;

/**
 * Receives each message that a ParallelResultAccumulator accepts.
 */
public interface MessageProcessor
{
    /**
     * Handles one accepted message; called while the accumulator is locked,
     * so the message is processed before the waiter can return.
     */
    public void processMessage( Object message );
}
