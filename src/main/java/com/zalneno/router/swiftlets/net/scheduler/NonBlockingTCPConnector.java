/*
 * Opens an outbound connection from the connector's metadata and hands it to a NonBlockingHandler
 * on the shared select set. connect is synchronized and returns early while the current handler is
 * open, so repeated calls open a new socket only after that handler has closed. The connection
 * listener may veto a new connection, in which case the socket is closed and the veto logged.
 * close shuts down the base connector first and then any handler.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.net.SocketFactory;
import com.zalneno.router.swiftlets.net.TCPConnection;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.net.ConnectionManager;
import com.zalneno.swiftlet.net.ConnectionVetoException;
import com.zalneno.swiftlet.net.ConnectorMetaData;
import com.zalneno.swiftlet.net.NetworkSwiftlet;
import com.zalneno.swiftlet.net.event.ConnectionListener;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.net.Socket;

import ninja2.core.io_core.nbio.SelectSet;

public class NonBlockingTCPConnector extends TCPConnector
{	
	SelectSet selectSet = null;
	SocketFactory socketFactory = null;
	NetworkSwiftlet networkSwiftlet = null;
	LogSwiftlet logSwiftlet = null;
	TraceSwiftlet traceSwiftlet = null;
	TraceSpace traceSpace = null;
	ConnectionManager connectionManager = null;
	/**
	 * Null before the first success and after a failed attempt; otherwise the handler of the
	 * latest connection, whose closed state decides whether connect tries again.
	 */
	NonBlockingHandler nonBlockingHandler = null;
	
	public NonBlockingTCPConnector(ConnectorMetaData md, SocketFactory sf, SelectSet selectSet)
	{
		super(md);
		this.selectSet = selectSet;
		this.socketFactory = sf;
		
		networkSwiftlet = (NetworkSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$net");
		logSwiftlet = (LogSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$log");
		traceSwiftlet = (TraceSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$trace");

		connectionManager = networkSwiftlet.getConnectionManager();
		
		traceSpace = traceSwiftlet.getTraceSpace("kernel");
		
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/created");			
	}
	
	public synchronized void connect()
	{
		// Example: a handler closed by a read exception reports isClosed true, so the next connect
		// opens a new socket.
		if (nonBlockingHandler != null && !nonBlockingHandler.isClosed())
			return;
		
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/try to connect ...");						

		try
		{
			Socket socket = socketFactory.createSocket(getMetaData().getHostname(), getMetaData().getPort());	
			logSwiftlet.logWarning(toString(), "connected to: "+socket);					
			TCPConnection connection = new TCPConnection(socket);
			try
			{
				ConnectionListener listener = getMetaData().getConnectionListener();
				connection.setConnectionListener(listener);
				connection.setMetaData(getMetaData());
				// The listener is called before the connection is registered, so a
				// ConnectionVetoException thrown here skips both addConnection and handler
				// creation.
				listener.connected(connection);
				connectionManager.addConnection(connection);
				nonBlockingHandler = new NonBlockingHandler(connection, selectSet);
			} catch (ConnectionVetoException e)
			{
				// After a veto nonBlockingHandler keeps its earlier value, which passed the guard
				// as null or closed, so a later connect tries again.
				connection.close();
				if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/ConnectionVetoException: "+e.getMessage());
				logSwiftlet.logError(toString(), "ConnectionVetoException: "+e.getMessage());
			}
		} catch (Exception e)
		{
			// Any other failure, such as createSocket failing, clears the handler so the next call
			// retries; this path writes only a trace entry, not a log entry.
			nonBlockingHandler = null;
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/unable to connect, exception: "+e);
		}
	}
	
	public void close()
	{
		super.close();
		if (nonBlockingHandler != null)
			nonBlockingHandler.close();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[NonBlockingTCPConnector, ");
		sb.append(super.toString());
		sb.append(']');
		return sb.toString();
	}
}
