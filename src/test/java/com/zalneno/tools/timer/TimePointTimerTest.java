package com.zalneno.tools.timer;

import org.junit.Test;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class TimePointTimerTest {
	@Test
	public void firesOnTheSecondBoundary() throws Exception {
		final long[] fired = new long[1];
		TimerListener l = new TimerListener() {
			public void performTimeAction(TimerEvent event) {
				synchronized (fired) {
					fired[0] = System.currentTimeMillis();
					fired.notify();
				}
			}
		};
		TimerRegistry.Singleton().addTimerListener(TimerConstants.EVERY_SECOND, l);
		synchronized (fired) {
			if (fired[0] == 0)
				fired.wait(3000);
		}
		TimerRegistry.Singleton().removeTimerListener(TimerConstants.EVERY_SECOND, l);
		assertTrue(fired[0] > 0);
		assertTrue("fired at " + fired[0], fired[0] % 1000 < 200);
	}

	@Test
	public void nextBoundaries() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 18, 10, 30, 15);
		c.set(Calendar.MILLISECOND, 500);
		long now = c.getTimeInMillis();
		Calendar n = Calendar.getInstance();
		n.setTimeInMillis(new TimePointTimer(TimerConstants.EVERY_HOUR).nextTimePoint(now));
		assertEquals(11, n.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, n.get(Calendar.MINUTE));
		n.setTimeInMillis(new TimePointTimer(TimerConstants.EVERY_MONTH).nextTimePoint(now));
		assertEquals(Calendar.APRIL, n.get(Calendar.MONTH));
		assertEquals(1, n.get(Calendar.DAY_OF_MONTH));
		n.setTimeInMillis(new TimePointTimer(TimerConstants.EVERY_WEEK).nextTimePoint(now));
		assertEquals(n.getFirstDayOfWeek(), n.get(Calendar.DAY_OF_WEEK));
		assertTrue(n.getTimeInMillis() > now && n.getTimeInMillis() - now <= 7L * 24 * 3600 * 1000);
	}

	@Test
	public void aDelayTimerRunsAgainForAListenerAddedAfterTheLastLeft() throws Exception {
		DelayTimer timer = new DelayTimer(20);
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		TimerListener l1 = e -> first.countDown(), l2 = e -> second.countDown();
		timer.addTimerListener(l1);
		assertTrue(first.await(2, TimeUnit.SECONDS));
		timer.removeTimerListener(l1);
		timer.addTimerListener(l2);
		assertTrue(second.await(2, TimeUnit.SECONDS));
		timer.removeAllTimerListener();
	}

	// the listener calls the registry from the timer thread while this thread is in the registry
	@Test(timeout = 10000)
	public void aListenerMayCallTheRegistryWhileAnotherThreadIsInIt() throws Exception {
		TimerRegistry registry = TimerRegistry.Singleton();
		CountDownLatch firing = new CountDownLatch(1), removed = new CountDownLatch(1);
		TimerListener self = new TimerListener() {
			public void performTimeAction(TimerEvent event) {
				firing.countDown();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				registry.removeTimerListener(50L, this);
				removed.countDown();
			}
		};
		registry.addTimerListener(50L, self);
		firing.await();
		TimerListener other = e -> {};
		registry.addTimerListener(50L, other);
		removed.await();
		registry.removeTimerListener(50L, other);
	}
}
