/*
 * A Runnable with the queries a pool needs to route, describe and stop the task.
 * ThreadpoolSwiftlet.dispatchTask reads the dispatch token to pick the pool.
 */
package com.zalneno.swiftlet.threadpool;

/**
 * A task run by a thread pool: the pool named by its dispatch token runs it if it is valid.
 */
public interface AsyncTask extends Runnable {
	public boolean isValid();

	// a long runner loops until stopped and gets a thread of its own
	public boolean isLongRunner();

	public String getDispatchToken();

	public String getDescription();

	public void stop();

	public void run();
}
