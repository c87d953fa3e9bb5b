/*
 * Two creators: a client Socket for a host and port, and a ServerSocket for a port, backlog and
 * bind address; failures surface as IOException.
 */
package com.zalneno.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets of a listener or connector; the class is named in its configuration.
 */
public interface SocketFactory {
	public Socket createSocket(String host, int port) throws IOException;

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException;
}
