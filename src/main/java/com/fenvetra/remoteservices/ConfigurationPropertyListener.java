package com.fenvetra.remoteservices;

/**
 * Told by PropertyField.notifyListenersOfPropertyChange when a configuration property changes.
 */
public interface ConfigurationPropertyListener
{
	/**
	 * Called with the property's name and its value before and after.
	 */
	public void
	propertyChanged(PropertyChangedEvent event);
}
