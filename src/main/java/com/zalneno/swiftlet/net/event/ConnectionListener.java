/*
 * Callbacks for the connections of a listener or connector: connected may veto a new connection,
 * and disconnected follows its removal from ConnectionManager.
 */
package com.zalneno.swiftlet.net.event;

import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.net.ConnectionVetoException;

public interface ConnectionListener {
	// a new connection, before it is read; throwing the exception closes it
	public void connected(Connection connection) throws ConnectionVetoException;

	// the connection was removed and is closed
	public void disconnected(Connection connection);
}
