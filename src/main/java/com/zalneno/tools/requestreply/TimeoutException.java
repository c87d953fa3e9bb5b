package com.zalneno.tools.requestreply;

/**
 * Checked exception that RequestRegistry throws when a reply is flagged as timed out.
 */
public class TimeoutException extends Exception {
	public TimeoutException(String message) {
		super(message);
	}
}
