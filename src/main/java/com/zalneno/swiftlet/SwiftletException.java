/*
 * Checked exception, carrying a message only, for a swiftlet that fails to start or stop.
 */
package com.zalneno.swiftlet;

public class SwiftletException extends Exception {
	public SwiftletException(String message) {
		super(message);
	}
}
