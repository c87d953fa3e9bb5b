package com.zalneno.tools.requestreply;

/**
 * Checked exception that cancelAllRequests stores in the failed reply of each pending request.
 */
public class TransportException extends Exception {
	public TransportException(String message) {
		super(message);
	}
}
