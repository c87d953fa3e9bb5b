/*
 * Holds the open connections under its lock; removeAllConnections works on a copy and removes each
 * one, so every known connection is closed and its listener is told once.
 */
package com.zalneno.swiftlet.net;

import com.zalneno.swiftlet.net.event.ConnectionListener;

import java.util.ArrayList;

/**
 * Keeps the router's open connections. Removing one closes it and tells its listener.
 */
public class ConnectionManager {
	ArrayList connections = new ArrayList();

	public synchronized void addConnection(Connection connection) {
		connections.add(connection);
	}

	public void removeConnection(Connection connection) {
		boolean known;
		synchronized (this) {
			known = connections.remove(connection);
		}
		// The connection is closed even when it was not in the list.
		connection.close();
		// told once, though a handler and a swiftlet may both remove the connection
		ConnectionListener listener = connection.getConnectionListener();
		if (known && listener != null)
			listener.disconnected(connection);
	}

	public void removeAllConnections() {
		Object[] c;
		synchronized (this) {
			// Copied so that removeConnection can change the list while this loop runs.
			c = connections.toArray();
		}
		for (int i = 0; i < c.length; i++)
			removeConnection((Connection) c[i]);
	}
}
