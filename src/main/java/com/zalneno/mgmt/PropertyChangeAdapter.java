/*
 * Accepts every property change without objecting, since propertyChanged is empty; subclasses get
 * the configuration object the constructor stores.
 */
package com.zalneno.mgmt;

public class PropertyChangeAdapter implements PropertyChangeListener {
	protected Object configObject = null;

	public PropertyChangeAdapter(Object configObject) {
		this.configObject = configObject;
	}

	public void propertyChanged(Property property, Object oldValue, Object newValue) throws PropertyChangeException {
	}
}
