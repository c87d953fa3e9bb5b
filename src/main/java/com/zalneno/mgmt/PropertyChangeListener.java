/*
 * A callback for a pending change of a property, given the property and both values.
 */
package com.zalneno.mgmt;

public interface PropertyChangeListener {
	// called before a new value is stored; an exception vetoes the change
	public void propertyChanged(Property property, Object oldValue, Object newValue) throws PropertyChangeException;
}
