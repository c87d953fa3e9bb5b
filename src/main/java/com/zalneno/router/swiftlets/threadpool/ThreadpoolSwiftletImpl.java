/*
 * Hands out thread pools by name: getPool makes a PoolImpl the first time a name is asked for and
 * returns that same pool afterwards. startup does nothing, and shutdown closes every pool and
 * forgets it, so a later getPool makes a fresh one.
 */
package com.zalneno.router.swiftlets.threadpool;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.MetaData;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.threadpool.ThreadPool;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 线程池服务，每个名字一个线程池，第一次使用时创建
 */
public class ThreadpoolSwiftletImpl extends ThreadpoolSwiftlet {
	HashMap pools = new HashMap(); // name -> PoolImpl

	public Configuration getConfigurationTemplate() {
		MetaData meta = new MetaData("线程池子服务", "示例企业", "2.0.0", "异步任务的线程池");
		meta.setName("sys$threadpool");
		meta.setClassName("com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl");
		return new Configuration(meta);
	}

	/**
	 * Synchronized so that two callers asking for the same new name at once get one shared pool.
	 */
	public synchronized ThreadPool getPool(String name) {
		PoolImpl pool = (PoolImpl) pools.get(name);
		if (pool == null) {
			pool = new PoolImpl(name);
			pools.put(name, pool);
		}
		return pool;
	}

	protected void startup(Configuration config) throws SwiftletException {
	}

	// stops the running tasks and ends the pools
	protected synchronized void shutdown() throws SwiftletException {
		for (Iterator iter = pools.values().iterator(); iter.hasNext(); )
			((PoolImpl) iter.next()).close();
		pools.clear();
	}
}
