/*
 * The one operation ThreadpoolSwiftlet.dispatchTask forwards each task to after looking up the
 * pool.
 */
package com.zalneno.swiftlet.threadpool;

public interface ThreadPool {
	public void dispatchTask(AsyncTask task);
}
