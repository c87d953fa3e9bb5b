/*
 * Checked exception, carrying a message only, thrown from ConnectionListener.connected.
 */
package com.zalneno.swiftlet.net;

/**
 * Thrown by a connection listener that refuses a connection; the connection is closed.
 */
public class ConnectionVetoException extends Exception {
	public ConnectionVetoException(String msg) {
		super(msg);
	}
}
