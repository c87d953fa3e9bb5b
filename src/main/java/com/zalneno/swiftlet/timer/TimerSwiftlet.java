/*
 * Registers and unregisters timer listeners by delay. The subclass decides how listeners share or
 * own their timers.
 */
package com.zalneno.swiftlet.timer;

import com.zalneno.swiftlet.Swiftlet;
import com.zalneno.swiftlet.timer.event.TimerListener;

public abstract class TimerSwiftlet extends Swiftlet {
	// replace true shares one timer per delay, false gives the listener a timer of its own
	public abstract void addTimerListener(long delay, TimerListener listener, boolean replace);

	/**
	 * Takes the delay together with the listener, the same pair given to addTimerListener.
	 */
	public abstract void removeTimerListener(long delay, TimerListener listener);
}
