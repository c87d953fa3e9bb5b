/*
 * Event passed to each TimerListener, carrying either a delay timer's delay in milliseconds or a
 * time-point code.
 */
package com.zalneno.tools.timer;

import java.util.EventObject;

public class TimerEvent extends EventObject {
    /**
     * An event built with a delay keeps EVERY_SECOND here, and one built with a time point keeps
     * delay 0.
     */
    byte timePoint = TimerConstants.EVERY_SECOND;
    long delay = 0;

    public TimerEvent( Object source, long delay ) {
        super( source );
        this.delay = delay;
    }

    public TimerEvent( Object source, byte timePoint ) {
        super( source );
        this.timePoint = timePoint;
    }

    public long getDelay() {
        return this.delay;
    }

    public byte getTimePoint() {
        return this.timePoint;
    }
}
