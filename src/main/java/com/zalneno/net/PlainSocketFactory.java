/*
 * Implements SocketFactory by constructing java.net sockets directly: a client socket connected to
 * the host and port, and a server socket bound with the given backlog and bind address.
 */
package com.zalneno.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Plain TCP sockets, made by the JVM's socket factory (the router's selects on them).
 */
public class PlainSocketFactory implements SocketFactory {
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return new ServerSocket(port, backlog, bindAddress);
	}
}
