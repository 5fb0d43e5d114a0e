package com.fenvetra.remoteservices;

/**
 * Checks a proposed property value given as text, adding an ErrorMessage to acc to refuse it.
 */
public interface Validator
{
	/**
	 * value is the raw text, before the property's ValueParser turns it into an object.
	 */
	public void
	validate(MessageAccumulator acc, String value);
}
