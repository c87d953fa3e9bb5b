/*
 * Callback a timer runs for each tick; DelayTimer calls it on its own thread.
 */
package com.zalneno.tools.timer;

public interface TimerListener {
    public abstract void performTimeAction( TimerEvent event );
}
