/*
 * Re-exposes the tools timer event in the swiftlet package, passing the source and delay straight
 * through.
 */
package com.zalneno.swiftlet.timer.event;

public class TimerEvent extends com.zalneno.tools.timer.TimerEvent {
	public TimerEvent(Object source, long delay) {
		super(source, delay);
	}
}
