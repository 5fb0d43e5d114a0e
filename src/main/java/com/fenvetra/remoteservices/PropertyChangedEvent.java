package com.fenvetra.remoteservices;

import java.util.EventObject;

/**
 * A change of one property of a Configuration, with its value before and after; the source is the
 * configuration.
 */
public class PropertyChangedEvent extends EventObject
{
	private String m_propertyName;
	private Object m_oldValue;
	private Object m_newValue;

	public
	PropertyChangedEvent(Configuration source, String propertyName, Object oldValue, Object newValue)
	{
		// EventObject keeps the configuration as the source; a null source makes its constructor
		// throw IllegalArgumentException.
		super(source);
		m_propertyName = propertyName;
		m_oldValue = oldValue;
		// Old and new values are kept as given; either may be null.
		m_newValue = newValue;
	}

	public String
	getPropertyName()
	{
		return m_propertyName;
	}

	public Object
	getOldValue()
	{
		return m_oldValue;
	}

	public Object
	getNewValue()
	{
		return m_newValue;
	}
}
