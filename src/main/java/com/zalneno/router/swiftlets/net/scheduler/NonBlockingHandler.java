/*
 * Ties one TCP connection to a shared select set. The constructor looks up the net, log and trace
 * swiftlets and, unless the connection has no inbound handler, registers a read-interest select
 * item whose stored listener is this handler. When the selector reports events, onEvent passes the
 * connection's input stream to the inbound handler until no bytes remain. Any exception, including
 * a flagged select error, removes the connection and the item and marks the handler closed. close
 * removes the item at most once.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.router.swiftlets.net.TCPConnection;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.net.ConnectionManager;
import com.zalneno.swiftlet.net.InboundHandler;
import com.zalneno.swiftlet.net.NetworkSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.io.InputStream;

import ninja2.core.io_core.nbio.SelectItem;
import ninja2.core.io_core.nbio.SelectSet;

public class NonBlockingHandler implements NonBlockingEventListener 
{
	NetworkSwiftlet networkSwiftlet = null;
	LogSwiftlet logSwiftlet = null;
	TraceSwiftlet traceSwiftlet = null;
	TraceSpace traceSpace = null;
	ConnectionManager connectionManager = null;
	TCPConnection connection = null;
	SelectSet selectSet = null;
	SelectItem selectItem = null;
	InboundHandler inboundHandler = null;
	InputStream inStream = null;
	/**
	 * Set by the constructor's early exit, by a failed event or by close; the connector reads it
	 * through isClosed to decide whether to reconnect.
	 */
	boolean closed = false;
	
	NonBlockingHandler(TCPConnection connection, SelectSet selectSet)
	{
		this.connection = connection;
		this.selectSet = selectSet;
		
		networkSwiftlet = (NetworkSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$net");
		logSwiftlet = (LogSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$log");
		traceSwiftlet = (TraceSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$trace");

		connectionManager = networkSwiftlet.getConnectionManager();
		traceSpace = traceSwiftlet.getTraceSpace("kernel");
		
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/created");
		
		inboundHandler = connection.getInboundHandler();
		// On this path no select item is created, so selectItem stays null and the closed flag
		// makes a later close return before touching it.
		if (inboundHandler == null)
		{
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/no inbound handler defined, EXITING!");
			logSwiftlet.logError(toString(), "no inbound handler defined, EXITING!");
			connectionManager.removeConnection(connection);
			closed = true;
			return;
		}
		inStream = connection.getInputStream();

		// register for read events (mask 1)
		selectItem = new SelectItem(connection.getSocket(), this, (short) 1);
		selectSet.add(selectItem);
	}
	
	public void onEvent(SelectItem si)
	{
		try
		{
			// 0x80 flags a select error on this item
			if ((si.revents & 0x80) != 0) throw new Exception("SELECT_ERROR received");
			
			// The do-while calls dataAvailable at least once per event, then repeats while
			// available() still reports buffered bytes, so data already read into the stream is
			// handled before the next select.
			do
			{
				inboundHandler.dataAvailable(connection, inStream);
			} while (inStream.available() > 0);
		} catch (Exception e)
		{
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString()+"/Exception, EXITING: "+e);
			logSwiftlet.logWarning(toString(), "Exception, EXITING: "+e);
			
			// Dropping both the connection and its select item keeps the selector from calling
			// this handler again for the failed socket.
			connectionManager.removeConnection(connection);
			selectSet.remove(selectItem);
			closed = true;
		}
	}
	
	public void close()
	{
		// Makes close idempotent and skips removal when onEvent or the constructor has already
		// closed the handler.
		if (closed) return;
		selectSet.remove(selectItem);
		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}
	
	public String toString()
	{
		return connection.toString() + "/NonBlockingHandler";
	}
}
