/*
 * A callback given only the property whose value changed, without the values.
 */
package com.zalneno.mgmt;

public interface PropertyWatchListener {
	public void propertyValueChanged(Property property);
}
