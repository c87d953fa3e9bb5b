/*
 * Swiftlet contract for networking: listeners and connectors are created and removed by their
 * metadata, and the create calls may throw any exception, so callers must handle failure in
 * general.
 */
package com.zalneno.swiftlet.net;

import com.zalneno.swiftlet.Swiftlet;

/**
 * The router's TCP connections: listeners and connectors created from their metadata, and the
 * connection manager that holds the open connections.
 */
public abstract class NetworkSwiftlet extends Swiftlet {
	public abstract ConnectionManager getConnectionManager();

	public abstract void createTCPListener(ListenerMetaData metaData) throws Exception;

	public abstract void removeTCPListener(ListenerMetaData metaData);

	public abstract void createTCPConnector(ConnectorMetaData metaData) throws Exception;

	public abstract void removeTCPConnector(ConnectorMetaData metaData);
}
