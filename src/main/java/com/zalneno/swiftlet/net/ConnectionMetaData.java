/*
 * Value holder, fixed at construction, that the network swiftlet reads when it builds a listener
 * or connector.
 */
package com.zalneno.swiftlet.net;

import com.zalneno.swiftlet.net.event.ConnectionListener;

/**
 * What listeners and connectors have in common: the port, the SocketFactory class that makes
 * their sockets and the listener told of each connection.
 */
public class ConnectionMetaData {
	int port;
	String socketFactoryClass;
	ConnectionListener connectionListener;

	/**
	 * Package-private, so instances come from subclasses such as ListenerMetaData and
	 * ConnectorMetaData.
	 */
	ConnectionMetaData(int port, String socketFactoryClass, ConnectionListener connectionListener) {
		this.port = port;
		this.socketFactoryClass = socketFactoryClass;
		this.connectionListener = connectionListener;
	}

	public int getPort() {
		return port;
	}

	public String getSocketFactoryClass() {
		return socketFactoryClass;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}
}
