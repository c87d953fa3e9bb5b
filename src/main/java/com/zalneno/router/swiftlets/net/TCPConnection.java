/*
 * Wraps an accepted or connected socket as a router Connection. It holds buffered views of the
 * socket's streams and the handler, listener and metadata that its creator attaches after
 * construction. close() may be called from several threads and more than once; only the first call
 * closes the socket.
 */
package com.zalneno.router.swiftlets.net;

import com.zalneno.swiftlet.net.Connection;
import com.zalneno.swiftlet.net.ConnectionMetaData;
import com.zalneno.swiftlet.net.InboundHandler;
import com.zalneno.swiftlet.net.event.ConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP connection of the router: its socket with buffered streams, the inbound handler that
 * reads it, and the listener and metadata of the listener or connector that made it.
 */
public class TCPConnection implements Connection
{
	Socket socket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	InboundHandler inboundHandler = null;
	ConnectionListener connectionListener = null;
	ConnectionMetaData metaData = null;
	boolean closed = false;

	public TCPConnection(Socket socket) throws IOException
	{
		this.socket = socket;
		// Both streams are buffered, so writers must flush the output stream before data reaches
		// the socket.
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());
	}

	public Socket getSocket()
	{
		return socket;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public InboundHandler getInboundHandler()
	{
		return inboundHandler;
	}

	public void setInboundHandler(InboundHandler inboundHandler)
	{
		this.inboundHandler = inboundHandler;
	}

	public ConnectionListener getConnectionListener()
	{
		return connectionListener;
	}

	public void setConnectionListener(ConnectionListener connectionListener)
	{
		this.connectionListener = connectionListener;
	}

	public void setMetaData(ConnectionMetaData metaData)
	{
		this.metaData = metaData;
	}

	public synchronized void close()
	{
		// The flag is checked and set under the object's lock, which makes repeated calls no-ops.
		if (closed) return;
		closed = true;
		try
		{
			// Closing a socket also closes its streams, so later reads and writes through them
			// fail.
			socket.close();
		} catch (IOException ignored)
		{
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[TCPConnection, ");
		// Shows the peer's IP address and remote port, not the local ones.
		sb.append(socket.getInetAddress().getHostAddress());
		sb.append(':');
		sb.append(socket.getPort());
		sb.append(']');
		return sb.toString();
	}
}
