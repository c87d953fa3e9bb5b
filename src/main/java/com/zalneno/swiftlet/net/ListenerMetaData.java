/*
 * Adds the bind address to the common port, socket factory class and listener, for
 * NetworkSwiftlet.createTCPListener; all values are fixed at construction.
 */
package com.zalneno.swiftlet.net;

import com.zalneno.swiftlet.net.event.ConnectionListener;

import java.net.InetAddress;

/**
 * A TCP listener: accepts on port, at bindAddress (null: all addresses).
 */
public class ListenerMetaData extends ConnectionMetaData {
	InetAddress bindAddress;

	public ListenerMetaData(InetAddress bindAddress, int port, String socketFactoryClass, ConnectionListener connectionListener) {
		super(port, socketFactoryClass, connectionListener);
		this.bindAddress = bindAddress;
	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}
}
