/*
 * Checked exception, carrying a message only, thrown when a group's producer or consumer maximum
 * is reached.
 */
package com.zalneno.swiftlet.auth;

public class ResourceLimitException extends Exception {
	public ResourceLimitException(String message) {
		super(message);
	}
}
