package com.fenvetra.remoteservices;

/**
 * Turns a property value into the text saved in a configuration file; the counterpart of
 * ValueParser.  A null value is written as the empty string.
 */
public class ValueWriter
{
	public String
	toString(Object value)
	{
		if (value == null){
			return "";
		}
		// The text must read back through the property's ValueParser for save and load to give the
		// same value.
		return value.toString();
	}
}
