/*
 * Interface only: the network swiftlet provides the object, and ConnectionManager closes it and
 * passes it to its listener's disconnected.
 */
package com.zalneno.swiftlet.net;

import com.zalneno.swiftlet.net.event.ConnectionListener;

import java.io.OutputStream;

/**
 * A connection of the router: a swiftlet sets the handler that reads it (in its listener's
 * connected) and writes to its output stream.
 */
public interface Connection {
	public void setInboundHandler(InboundHandler inboundHandler);

	public OutputStream getOutputStream();

	public ConnectionListener getConnectionListener();

	// closing twice does nothing
	public void close();
}
