package com.fenvetra.remoteservices;

/**
 * Collects the messages that a validator gives about a proposed property value.
 */
public interface MessageAccumulator
{
	/**
	 * A validator may call this several times, with messages of any level.
	 */
	public void
	addMessage(MessageToUser msg);
}
