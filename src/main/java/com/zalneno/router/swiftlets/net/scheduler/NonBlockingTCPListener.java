/*
 * Turns accept events on one server socket into router connections. start() binds the socket and
 * registers it with the shared SelectSet, and onEvent is called back through that set. onEvent
 * wraps the socket and lets the metadata's listener accept or veto it. Only after that does it
 * hand the connection to the connection manager and a NonBlockingHandler. Failures are traced and
 * logged, never thrown back to the caller of onEvent.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.net.SocketFactory;
import com.zalneno.router.swiftlets.net.TCPConnection;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.net.ConnectionManager;
import com.zalneno.swiftlet.net.ConnectionVetoException;
import com.zalneno.swiftlet.net.ListenerMetaData;
import com.zalneno.swiftlet.net.NetworkSwiftlet;
import com.zalneno.swiftlet.net.event.ConnectionListener;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.net.ServerSocket;

import ninja2.core.io_core.nbio.SelectItem;
import ninja2.core.io_core.nbio.SelectSet;

/**
 * Accepts on its server socket through the shared SelectSet; each connection its listener does not
 * veto goes to the connection manager and a NonBlockingHandler.
 */
public class NonBlockingTCPListener extends TCPListener implements NonBlockingEventListener
{
	SelectSet selectSet = null;
	SocketFactory socketFactory = null;
	NetworkSwiftlet networkSwiftlet = null;
	LogSwiftlet logSwiftlet = null;
	TraceSwiftlet traceSwiftlet = null;
	TraceSpace traceSpace = null;
	ConnectionManager connectionManager = null;
	ServerSocket serverSocket = null;
	SelectItem selectItem = null;

	public NonBlockingTCPListener(ListenerMetaData md, SocketFactory sf, SelectSet selectSet)
	{
		super(md);
		this.selectSet = selectSet;
		this.socketFactory = sf;

		// Looks up the network, log and trace swiftlets once, by name; with NetworkSwiftletImpl
		// the connection manager read below is the one its startup created.
		networkSwiftlet = (NetworkSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$net");
		logSwiftlet = (LogSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$log");
		traceSwiftlet = (TraceSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$trace");

		connectionManager = networkSwiftlet.getConnectionManager();
		// Tracing goes to the kernel trace space, and only when that space is enabled.
		traceSpace = traceSwiftlet.getTraceSpace("kernel");

		if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/created");
	}

	/**
	 * Binds on the port and bind address of the metadata through the configured factory; a bind
	 * failure throws before anything is registered with the set.
	 */
	public void start() throws Exception
	{
		// 50 is the backlog of a plain ServerSocket
		serverSocket = socketFactory.createServerSocket(getMetaData().getPort(), 50, getMetaData().getBindAddress());
		// register for accept events (mask 1)
		selectItem = new SelectItem(serverSocket, this, (short) 1);
		selectSet.add(selectItem);
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/started");
	}

	public void onEvent(SelectItem si)
	{
		TCPConnection connection = null;
		try
		{
			// An error event becomes an exception so it takes the generic path below, where no
			// connection exists yet and only a trace and log entry result.
			if ((si.revents & 0x80) != 0) throw new Exception("SELECT_ERROR received");
			connection = new TCPConnection(serverSocket.accept());
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/accepted: "+connection);
			ConnectionListener listener = getMetaData().getConnectionListener();
			// The listener and metadata are attached before connected() is called, so the listener
			// can read them.
			connection.setConnectionListener(listener);
			connection.setMetaData(getMetaData());
			// a veto closes the connection before it is added or registered
			listener.connected(connection);
			connectionManager.addConnection(connection);
			// The handler is created for its constructor's effect; the reference is not kept here.
			new NonBlockingHandler(connection, selectSet);
		} catch (ConnectionVetoException e)
		{
			// A veto from connected() comes before addConnection, so the connection is only closed
			// here.
			connection.close();
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/ConnectionVetoException: "+e.getMessage());
			logSwiftlet.logError(toString(), "ConnectionVetoException: "+e.getMessage());
		} catch (Exception e)
		{
			// closes the connection, and tells its listener if it was added
			if (connection != null) connectionManager.removeConnection(connection);
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/Exception: "+e);
			logSwiftlet.logError(toString(), "Exception: "+e);
		}
	}

	/**
	 * The item leaves the set before the socket closes, so the port is free when close returns.
	 */
	public void close()
	{
		selectSet.remove(selectItem);
		try
		{
			serverSocket.close();
		} catch (Exception ignored)
		{
		}
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/closed");
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[NonBlockingTCPListener, port=");
		sb.append(getMetaData().getPort());
		sb.append(']');
		return sb.toString();
	}
}
