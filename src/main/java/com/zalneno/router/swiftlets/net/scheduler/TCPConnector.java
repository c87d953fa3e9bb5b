/*
 * Base of the outbound connectors: the subclass supplies connect(), and this class drives it. The
 * first attempt runs on the thread that calls start(), before the timer is registered. Later
 * attempts run on the timer's thread under this object's lock until close() sets the flag.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.net.ConnectorMetaData;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.tools.timer.TimerEvent;

/**
 * One outbound connection point: start() calls connect() now and, through sys$timer, again every
 * retry interval of the metadata until close(); connect() returns at once while connected.
 */
public abstract class TCPConnector implements TimerListener
{
	ConnectorMetaData metaData = null;
	TimerSwiftlet timerSwiftlet = null;
	boolean closed = false;

	public TCPConnector(ConnectorMetaData metaData)
	{
		this.metaData = metaData;
	}

	public ConnectorMetaData getMetaData()
	{
		return metaData;
	}

	public abstract void connect();

	public void start()
	{
		connect();
		timerSwiftlet = (TimerSwiftlet)SwiftletManager.getInstance().getSwiftlet("sys$timer");
		// The true flag asks for a repeating callback; close() removes it with the same interval.
		timerSwiftlet.addTimerListener(metaData.getRetryInterval(), this, true);
	}

	public synchronized void performTimeAction(TimerEvent event)
	{
		if (!closed) connect();
	}

	/**
	 * Setting closed under the lock of connect() waits for a connect() the timer is running, and a
	 * call the timer still makes after the removal does nothing, so none follows.
	 */
	public void close()
	{
		synchronized (this) { closed = true; }
		// Null when start() never ran, so there is nothing to remove.
		if (timerSwiftlet != null) timerSwiftlet.removeTimerListener(metaData.getRetryInterval(), this);
	}

	public String toString()
	{
		return metaData.getHostname() + ":" + metaData.getPort();
	}
}
