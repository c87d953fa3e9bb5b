/*
 * Base of the scheduler's listeners, holding the metadata they were created from; subclasses
 * implement start() and close().
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.swiftlet.net.ListenerMetaData;

/**
 * Accepts the connections of one listener from start() until close().
 */
public abstract class TCPListener
{
	ListenerMetaData metaData = null;

	public TCPListener(ListenerMetaData metaData)
	{
		this.metaData = metaData;
	}

	public ListenerMetaData getMetaData()
	{
		return metaData;
	}

	public abstract void start() throws Exception;

	public abstract void close();
}
