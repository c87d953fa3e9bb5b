/*
 * Tests the timer swiftlet by booting a small router from a generated properties file and
 * registering counting listeners at a 100 ms interval. Each test calls start(), which writes that
 * file, starts the log, thread pool and timer swiftlets and returns the timer by its name.
 * tearDown shuts the singleton SwiftletManager down, so the next test begins with no router
 * running. One test checks call rates before and after removal. The other checks that a listener
 * which removes itself and then throws neither blocks a concurrent add nor stops another listener.
 */
package com.zalneno.router.swiftlets.timer;

import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.timer.TimerSwiftlet;
import com.zalneno.swiftlet.timer.event.TimerListener;
import com.zalneno.tools.timer.TimerEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class TimerSwiftletImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	static class Counter implements TimerListener {
		/**
		 * Atomic because the timer calls performTimeAction on its own thread while the test thread
		 * reads the count.
		 */
		AtomicInteger n = new AtomicInteger();

		public void performTimeAction(TimerEvent event) {
			n.incrementAndGet();
		}
	}

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
	}

	// calls within the elapsed time: at most one per interval, at least a third of them (slow CI)
	static void assertOncePerInterval(Counter c, long elapsed) {
		int n = c.n.get();
		// Worked bounds: for an elapsed time of 1003 ms the count must lie between 1003 / 300 = 3
		// and 1003 / 100 + 1 = 11. The +1 allows one call at the very start, and integer division
		// rounds both bounds down.
		assertTrue("calls: " + n + " in " + elapsed + " ms", n <= elapsed / 100 + 1 && n >= elapsed / 300);
	}

	TimerSwiftlet start() throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$threadpool,sys$timer\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$threadpool.class=com.zalneno.router.swiftlets.threadpool.ThreadpoolSwiftletImpl\n"
			+ "swiftlets.sys$timer.class=com.zalneno.router.swiftlets.timer.TimerSwiftletImpl\n");
		w.close();
		// The file lists the log and thread pool swiftlets ahead of the timer, and getSwiftlet
		// then finds the running timer under the name sys$timer.
		SwiftletManager.getInstance().startRouter(f.getPath());
		return (TimerSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$timer");
	}

	@Test
	public void callsListenersOncePerIntervalUntilRemoved() throws Exception {
		TimerSwiftlet timer = start();
		Counter shared1 = new Counter(), shared2 = new Counter(), own = new Counter();
		// Measured from before the first add, so elapsed covers every call any of the three
		// listeners could have received.
		long start = System.currentTimeMillis();
		// Two listeners are added with true and one with false, so both values of the flag must
		// give the same once-per-interval rate.
		timer.addTimerListener(100, shared1, true);
		timer.addTimerListener(100, shared2, true);
		timer.addTimerListener(100, own, false);
		Thread.sleep(1000);
		long elapsed = System.currentTimeMillis() - start;
		assertOncePerInterval(shared1, elapsed);
		assertOncePerInterval(shared2, elapsed);
		assertOncePerInterval(own, elapsed);

		timer.removeTimerListener(100, shared1);
		timer.removeTimerListener(100, own);
		// Counts are taken right after removal. The 400 ms sleep spans about four intervals, so a
		// removed listener that was still called would change its count, while shared2, still
		// registered, must advance.
		int s1 = shared1.n.get(), s2 = shared2.n.get(), o = own.n.get();
		Thread.sleep(400);
		assertEquals(s1, shared1.n.get());
		assertEquals(o, own.n.get());
		assertTrue(shared2.n.get() > s2);
	}

	// the first listener fails after it removed itself in its callback, while another thread adds one
	// of its delay: the adder is not blocked and the other listener is still called
	@Test
	public void aListenerRemovingItselfAndFailingStopsNoOther() throws Exception {
		final TimerSwiftlet timer = start();
		// The latch lets the test wait until the first listener is inside its callback, so the
		// adder thread runs while that callback is still sleeping.
		final CountDownLatch inCallback = new CountDownLatch(1);
		timer.addTimerListener(100, new TimerListener() {
			public void performTimeAction(TimerEvent event) {
				inCallback.countDown();
				try {
					// Holds the callback open for 200 ms, which is the window in which the adder
					// is started and must finish.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				timer.removeTimerListener(100, this);
				throw new IllegalStateException("failed");
			}
		}, true);
		Counter other = new Counter();
		timer.addTimerListener(100, other, true);
		assertTrue(inCallback.await(5, TimeUnit.SECONDS));
		Thread adder = new Thread() {
			public void run() {
				timer.addTimerListener(100, new Counter(), true);
			}
		};
		// A daemon thread, so an adder that stays blocked cannot keep the JVM alive after the
		// assertion fails.
		adder.setDaemon(true);
		adder.start();
		// Waits at most 2 s; if the adder is still alive after that, its add was held up by the
		// running callback.
		adder.join(2000);
		assertFalse("adder blocked", adder.isAlive());
		// Snapshot before a 500 ms wait of about five intervals, during which the other listener
		// must be called again even though the first one threw.
		int n = other.n.get();
		Thread.sleep(500);
		assertTrue(other.n.get() > n);
	}
}
