/*
 * Installs a process-wide nonblocking socket implementation, then runs one long-lived thread-pool
 * task that selects over a single shared select set. Every listener and connector this scheduler
 * creates gets that same set, and handlers for their connections add items to it. The selector
 * hands each ready item to the listener stored in its obj field and then clears the item's events.
 * close stops the selector task before the base class closes the rest.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.net.SocketFactory;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.log.LogSwiftlet;
import com.zalneno.swiftlet.net.ConnectorMetaData;
import com.zalneno.swiftlet.net.ListenerMetaData;
import com.zalneno.swiftlet.net.NetworkSwiftlet;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.zalneno.swiftlet.trace.TraceSpace;
import com.zalneno.swiftlet.trace.TraceSwiftlet;

import java.net.ServerSocket;
import java.net.Socket;

import ninja2.core.io_core.nbio.NonblockingSocketImplFactory;
import ninja2.core.io_core.nbio.SelectItem;
import ninja2.core.io_core.nbio.SelectSet;

/**
 * The NonBlockingIOScheduler starts all Listeners and Connectors. Each 
 * connection will be handled by the NonBlockingHandler.
 */
public class NonBlockingIOScheduler extends IOScheduler
{
	/**
	 * Static so the JVM-wide socket factories are set once; Socket.setSocketImplFactory and
	 * ServerSocket.setSocketFactory throw if a factory is already defined.
	 */
	private static NonblockingSocketImplFactory sif = null;
	SelectSet acceptSet = null;
	SelectSet selectSet = null;
	NBIOSelector selector = null;
	NetworkSwiftlet networkSwiftlet = null;
	ThreadpoolSwiftlet threadpoolSwiftlet = null;
	LogSwiftlet logSwiftlet = null;
	TraceSwiftlet traceSwiftlet = null;
	TraceSpace traceSpace = null;

	private class NBIOSelector implements AsyncTask
	{
		SelectSet set = null;
		boolean closed = false;

		NBIOSelector(SelectSet set)
		{
			this.set = set;
		}

		public boolean isValid()
		{
			return !closed;
		}

		public boolean isLongRunner()
		{
			return true;
		}

		public String getDispatchToken()
		{
			return "sys$net/connection/handler";
		}

		public String getDescription()
		{
			return "sys$net/" + this.toString();
		}

		public void stop()
		{
			closed = true;
		}
		
		public void run()
		{
			if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/started");

			// The task is dispatched before any listener or connector exists, so it polls once a
			// second until a handler adds an item or stop is called.
			while (set.size() == 0 && !closed)
			{
				try
				{
					Thread.sleep(1000);
				} catch (Exception ignored)
				{
				}
			}

			while (!closed)
			{
				try
				{
					// Blocks for at most 1000 ms, so a stop is noticed within about a second even
					// with no traffic.
					int nEvents = set.select(1000);
					if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/nEvents: " + nEvents);
					
					// Checked after select returns, so a stop issued while blocked exits without
					// dispatching the pending events.
					if (closed)
					{
						if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/closed, EXITING!");
						return;
					}

					if (nEvents > 0)
					{
						// select returns only a count, so every item is scanned and those with
						// nonzero revents are treated as ready.
						for (int i = 0; i < set.size(); i++)
						{
							SelectItem si = set.elementAt(i);
							if (si.revents != 0)
							{
								NonBlockingEventListener listener = (NonBlockingEventListener)si.obj;
								if (traceSpace.enabled)
									traceSpace.trace("sys$net", toString() + "/idx=" + i + ", revent: " + si.revents + ", calling listener: " + listener);
								listener.onEvent(si);
								// Reset here so the item is not dispatched on a later pass unless
								// select marks it again.
								si.revents = 0;
							}
						}
					}
				} catch (Exception e)
				{
					// An exception ends this pass only: it is logged, and the next pass selects again,
					// since this one task serves every connection.
					if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/Exception occurred (" + e + ")");
					logSwiftlet.logError(toString(), "Exception occurred: " + e);
				}
			}
		}

		public String toString()
		{
			return "NBIOSelector";
		}
	}

	public NonBlockingIOScheduler()
	{
		try
		{
			if (sif == null)
			{
				sif = new NonblockingSocketImplFactory();
				Socket.setSocketImplFactory(sif);		
				ServerSocket.setSocketFactory(sif);
			}
		}
		catch (Exception e)
		{
			// Turns the checked factory failure into an unchecked one, so construction fails and
			// no selector task is dispatched.
			throw new RuntimeException(e.toString());
		}
		
		threadpoolSwiftlet = (ThreadpoolSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$threadpool");
		logSwiftlet = (LogSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$log");
		traceSwiftlet = (TraceSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$trace");

		traceSpace = traceSwiftlet.getTraceSpace("kernel");
		selectSet = new SelectSet();
		selector = new NBIOSelector(selectSet);
		threadpoolSwiftlet.dispatchTask(selector);

		if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/created");
	}

	protected TCPListener createListenerInstance(ListenerMetaData md, SocketFactory sf) throws Exception
	{
		// Passing the shared set means connections accepted here are multiplexed by the same
		// single selector task.
		NonBlockingTCPListener listener = new NonBlockingTCPListener(md, sf, selectSet);
		listener.start();
		return listener;
	}

	protected TCPConnector createConnectorInstance(ConnectorMetaData md, SocketFactory sf) throws Exception
	{
		NonBlockingTCPConnector connector = new NonBlockingTCPConnector(md, sf, selectSet);
		connector.start();
		return connector;
	}

	public void close()
	{
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/closing...");
		// stop only sets the flag; the running selector leaves within one select timeout.
		selector.stop();
		super.close();
		if (traceSpace.enabled) traceSpace.trace("sys$net", toString() + "/closing done.");
	}

	public String toString()
	{
		return "NonBlockingIOScheduler";
	}
}
