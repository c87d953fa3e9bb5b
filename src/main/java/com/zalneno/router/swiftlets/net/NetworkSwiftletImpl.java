/*
 * Runs the router's TCP networking. startup creates a connection manager and a non-blocking I/O
 * scheduler. The create and remove methods pass listener and connector metadata straight to that
 * scheduler. shutdown closes the scheduler before it drops every connection. Both objects exist
 * only between startup and shutdown, and calls made before startup find them null.
 */
package com.zalneno.router.swiftlets.net;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.MetaData;
import com.zalneno.router.swiftlets.net.scheduler.IOScheduler;
import com.zalneno.router.swiftlets.net.scheduler.NonBlockingIOScheduler;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.net.ConnectionManager;
import com.zalneno.swiftlet.net.ConnectorMetaData;
import com.zalneno.swiftlet.net.ListenerMetaData;
import com.zalneno.swiftlet.net.NetworkSwiftlet;

/**
 * 网络子服务：启动时创建非阻塞I/O调度器，停止时关闭调度器和所有连接
 */
public class NetworkSwiftletImpl extends NetworkSwiftlet
{
	ConnectionManager connectionManager = null;
	IOScheduler ioScheduler = null;

	public Configuration getConfigurationTemplate()
	{
		MetaData meta = new MetaData("网络子服务", "示例企业", "2.0.0", "TCP侦听器、连接器和连接的管理");
		// Registered under sys$net; NonBlockingTCPListener fetches this swiftlet by that name to
		// reach its connection manager.
		meta.setName("sys$net");
		meta.setClassName("com.zalneno.router.swiftlets.net.NetworkSwiftletImpl");
		return new Configuration(meta);
	}

	public ConnectionManager getConnectionManager()
	{
		// Null until startup has run.
		return connectionManager;
	}

	public void createTCPListener(ListenerMetaData metaData) throws Exception
	{
		// Exceptions from socket factory or listener creation propagate to the caller; the
		// scheduler's lock serializes these calls.
		ioScheduler.createListener(metaData);
	}

	public void removeTCPListener(ListenerMetaData metaData)
	{
		ioScheduler.removeListener(metaData);
	}

	public void createTCPConnector(ConnectorMetaData metaData) throws Exception
	{
		ioScheduler.createConnector(metaData);
	}

	public void removeTCPConnector(ConnectorMetaData metaData)
	{
		ioScheduler.removeConnector(metaData);
	}

	protected void startup(Configuration config) throws SwiftletException
	{
		connectionManager = new ConnectionManager();
		ioScheduler = new NonBlockingIOScheduler();
	}

	/**
	 * The scheduler first, so no handler is still reading when the connections close.
	 */
	protected void shutdown() throws SwiftletException
	{
		ioScheduler.close();
		connectionManager.removeAllConnections();
	}
}
