/*
 * Adds the remote host and the retry interval to the common port, socket factory class and
 * listener, for NetworkSwiftlet.createTCPConnector; all values are fixed at construction.
 */
package com.zalneno.swiftlet.net;

import com.zalneno.swiftlet.net.event.ConnectionListener;

/**
 * A TCP connector: connects to hostname:port, and tries again every retryInterval ms while it has
 * no connection.
 */
public class ConnectorMetaData extends ConnectionMetaData {
	String hostname;
	long retryInterval;

	public ConnectorMetaData(String hostname, int port, String socketFactoryClass, long retryInterval, ConnectionListener connectionListener) {
		super(port, socketFactoryClass, connectionListener);
		this.hostname = hostname;
		this.retryInterval = retryInterval;
	}

	public String getHostname() {
		return hostname;
	}

	public long getRetryInterval() {
		return retryInterval;
	}
}
