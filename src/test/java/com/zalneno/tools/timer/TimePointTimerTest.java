package com.zalneno.tools.timer;

import org.junit.Test;

import java.util.Calendar;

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
}
