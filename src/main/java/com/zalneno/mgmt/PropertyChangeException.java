/*
 * A checked exception that carries only a message, thrown from propertyChanged.
 */
package com.zalneno.mgmt;

public class PropertyChangeException extends Exception {
	public PropertyChangeException(String message) {
		super(message);
	}
}
