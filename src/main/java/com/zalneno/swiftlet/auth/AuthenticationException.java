/*
 * Checked exception, carrying a message only, for a failed authentication step.
 */
package com.zalneno.swiftlet.auth;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
}
