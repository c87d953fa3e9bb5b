/*
 * Starts a router with only the log and threadpool swiftlets and dispatches Task objects. Each
 * task reports through latches whether the pool asked it for validity, ran it and stopped it. The
 * tests check which pool and thread run a task, that an invalid task is skipped, and that shutdown
 * stops a long-running task.
 */
package com.zalneno.router.swiftlets.threadpool;

import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.threadpool.AsyncTask;
import com.zalneno.swiftlet.threadpool.ThreadpoolSwiftlet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ThreadpoolSwiftletImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Task implements AsyncTask {
		boolean valid, longRunner;
		/**
		 * Each latch counts down once: asked on the validity check, ran when run starts, stopped
		 * when stop is called.
		 */
		CountDownLatch asked = new CountDownLatch(1), ran = new CountDownLatch(1), stopped = new CountDownLatch(1);
		volatile Thread thread;

		Task(boolean valid, boolean longRunner) {
			this.valid = valid;
			this.longRunner = longRunner;
		}

		public boolean isValid() {
			asked.countDown();
			return valid;
		}

		public boolean isLongRunner() {
			return longRunner;
		}

		public String getDispatchToken() {
			// The token picks the pool the swiftlet dispatches to.
			return "test/pool";
		}

		public String getDescription() {
			return "test";
		}

		public void stop() {
			stopped.countDown();
		}

		public void run() {
			thread = Thread.currentThread();
			ran.countDown();
			try {
				// A long runner blocks until stop is called or 10 s pass; others return at once.
				if (longRunner)
					stopped.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
	}

	ThreadpoolSwiftlet start() throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$threadpool\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$threadpool.class=com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl\n");
		w.close();
		SwiftletManager.getInstance().startRouter(f.getPath());
		return (ThreadpoolSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$threadpool");
	}

	@Test
	public void runsValidTasksInTheTokensPool() throws Exception {
		ThreadpoolSwiftlet tp = start();
		assertSame(tp.getPool("test/pool"), tp.getPool("test/pool"));
		Task task = new Task(true, false);
		tp.dispatchTask(task);
		assertTrue(task.ran.await(5, TimeUnit.SECONDS));
		// The pool's threads are named after the token and run as daemons.
		assertTrue(task.thread.getName().startsWith("test/pool"));
		assertTrue(task.thread.isDaemon());

		Task invalid = new Task(false, false);
		tp.getPool("test/pool").dispatchTask(invalid);
		// The pool asks an invalid task for validity and then does not run it, which the 100 ms
		// wait gives time to show.
		assertTrue(invalid.asked.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(1, invalid.ran.getCount());
	}

	@Test
	public void shutdownStopsRunningTasks() throws Exception {
		ThreadpoolSwiftlet tp = start();
		Task task = new Task(true, true);
		tp.dispatchTask(task);
		assertTrue(task.ran.await(5, TimeUnit.SECONDS));
		SwiftletManager.getInstance().shutdown();
		// Shutdown has called stop by the time it returns, and the task's thread then ends within
		// 5 s.
		assertEquals(0, task.stopped.getCount());
		task.thread.join(5000);
		assertFalse(task.thread.isAlive());
	}
}
