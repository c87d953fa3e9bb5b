/*
 * Runs async tasks for one named pool: dispatchTask sends a short task to a cached executor and
 * starts a long runner on a new thread, and newThread makes the threads for both. runTask records
 * each task in running while it runs, so close can stop the running tasks before it ends the
 * executor.
 */
package com.zalneno.router.swiftlets.threadpool;

import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadPool;

import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A pool of daemon threads that reuses idle ones; a long runner gets a thread of its own.
 */
class PoolImpl implements ThreadPool, ThreadFactory {
	String name;
	int threads = 0;
	ExecutorService executor;
	IdentityHashMap running = new IdentityHashMap(); // the tasks being run, by identity

	PoolImpl(String name) {
		this.name = name;
		executor = Executors.newCachedThreadPool(this);
	}

	/**
	 * Synchronized because executor threads and dispatching threads both call it and share the
	 * counter; pool "jms" names its threads "jms-1", "jms-2" and so on, and the threads are
	 * daemons, so they never keep the JVM running.
	 */
	public synchronized Thread newThread(Runnable r) {
		Thread t = new Thread(r, new StringBuffer(name).append('-').append(++threads).toString());
		t.setDaemon(true);
		return t;
	}

	public void dispatchTask(final AsyncTask task) {
		Runnable r = new Runnable() {
			public void run() {
				runTask(task);
			}
		};
		if (task.isLongRunner())
			newThread(r).start();
		else
			executor.execute(r);
	}

	// a task that is no longer valid when its turn comes is not run
	void runTask(AsyncTask task) {
		if (!task.isValid())
			return;
		synchronized (running) {
			running.put(task, task);
		}
		try {
			task.run();
		} finally {
			// Runs even when run throws, so close never calls stop on a task that has already
			// ended.
			synchronized (running) {
				running.remove(task);
			}
		}
	}

	void close() {
		Object[] tasks;
		// The tasks are copied under the lock and stopped outside it, so tasks that end meanwhile
		// can still remove themselves.
		synchronized (running) {
			tasks = running.keySet().toArray();
		}
		for (int i = 0; i < tasks.length; i++)
			((AsyncTask) tasks[i]).stop();
		// shutdownNow interrupts the executor's threads; long runners were started outside the
		// executor and are reached only through stop.
		executor.shutdownNow();
	}
}
