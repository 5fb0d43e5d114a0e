package com.fenvetra.remoteservices;

/**
 * Turns the text of a property value into the object its setter takes; null when the text can't
 * be parsed.
 */
public interface ValueParser
{
	/**
	 * The result goes to the property's setter or initer as is.
	 */
	public Object
	fromString(String src);
}
