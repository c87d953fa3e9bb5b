/*
 * Keeps the live listeners and connectors of the network swiftlet, each keyed by the metadata it
 * was created from. Subclasses choose the concrete kind through the two factory methods. Every
 * public method holds the scheduler's lock, so creation, removal and close() never interleave.
 */
package com.zalneno.router.swiftlets.net.scheduler;

import com.zalneno.net.SocketFactory;
import com.zalneno.swiftlet.net.ConnectorMetaData;
import com.zalneno.swiftlet.net.ListenerMetaData;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Creates listeners and connectors, each with the SocketFactory class its metadata names, keeps
 * them by their metadata and closes them.
 */
public abstract class IOScheduler
{
	/**
	 * Lookups use the metadata's equals and hashCode, so remove must get a key equal to the one
	 * used on create.
	 */
	HashMap listeners = new HashMap();  // ListenerMetaData -> TCPListener
	HashMap connectors = new HashMap(); // ConnectorMetaData -> TCPConnector

	protected abstract TCPListener createListenerInstance(ListenerMetaData md, SocketFactory sf) throws Exception;

	protected abstract TCPConnector createConnectorInstance(ConnectorMetaData md, SocketFactory sf) throws Exception;

	SocketFactory createSocketFactory(String className) throws Exception
	{
		// Builds the named class reflectively through its no-argument constructor. A missing class
		// or constructor, or a type that is not a SocketFactory, throws, and then nothing is put
		// in the map.
		return (SocketFactory)Class.forName(className).getDeclaredConstructor().newInstance();
	}

	public synchronized void createListener(ListenerMetaData md) throws Exception
	{
		listeners.put(md, createListenerInstance(md, createSocketFactory(md.getSocketFactoryClass())));
	}

	public synchronized void removeListener(ListenerMetaData md)
	{
		TCPListener listener = (TCPListener)listeners.remove(md);
		if (listener != null) listener.close();
	}

	public synchronized void createConnector(ConnectorMetaData md) throws Exception
	{
		connectors.put(md, createConnectorInstance(md, createSocketFactory(md.getSocketFactoryClass())));
	}

	public synchronized void removeConnector(ConnectorMetaData md)
	{
		TCPConnector connector = (TCPConnector)connectors.remove(md);
		if (connector != null) connector.close();
	}

	public synchronized void close()
	{
		// Listeners close first, then connectors; each is closed once, and both maps are left
		// empty.
		for (Iterator iter = listeners.values().iterator(); iter.hasNext(); )
			((TCPListener)iter.next()).close();
		listeners.clear();
		for (Iterator iter = connectors.values().iterator(); iter.hasNext(); )
			((TCPConnector)iter.next()).close();
		connectors.clear();
	}
}
