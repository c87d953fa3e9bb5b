/*
 * Runs a loop on the timer's thread: compute the next boundary from the current time, wait on the
 * timer's own monitor until it arrives or shouldStop is set, then fire a TimerEvent carrying the
 * code. Since each round starts again from the current time, a listener slower than one period
 * makes the timer skip boundaries instead of firing late ones in a burst.
 */
package com.zalneno.tools.timer;

import java.util.Calendar;

/**
 * A DelayTimer whose thread fires at each second, minute, hour, day, week or month boundary
 * (a TimerConstants code) instead of after a fixed delay.
 */
public class TimePointTimer extends DelayTimer {

    byte timePoint = TimerConstants.EVERY_SECOND;

    public TimePointTimer( byte timePoint ) {
        super( 0 );
        this.timePoint = timePoint;
        // Set before the thread can start, so the timer never keeps the JVM alive.
        setDaemon( true );
    }

    // the next boundary after now
    long nextTimePoint( long now ) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( now );
        cal.set( Calendar.MILLISECOND, 0 );
        int field = Calendar.SECOND;
        if ( timePoint >= TimerConstants.EVERY_MINUTE ) {
            cal.set( Calendar.SECOND, 0 );
            field = Calendar.MINUTE;
        }
        if ( timePoint >= TimerConstants.EVERY_HOUR ) {
            cal.set( Calendar.MINUTE, 0 );
            field = Calendar.HOUR_OF_DAY;
        }
        if ( timePoint >= TimerConstants.EVERY_DAY ) {
            cal.set( Calendar.HOUR_OF_DAY, 0 );
            field = Calendar.DAY_OF_MONTH;
        }
        if ( timePoint == TimerConstants.EVERY_WEEK ) {
            cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
            field = Calendar.WEEK_OF_YEAR;
        }
        if ( timePoint == TimerConstants.EVERY_MONTH ) {
            cal.set( Calendar.DAY_OF_MONTH, 1 );
            field = Calendar.MONTH;
        }
        // Truncation leaves a time at or before now, and adding the field moves past it: on the
        // hour path 10:15:42.300 becomes 10:00:00.000, then 11:00:00.000; exactly 10:00:00.000
        // also gives 11:00:00.000.
        while ( cal.getTimeInMillis() <= now )
            cal.add( field, 1 );
        return cal.getTimeInMillis();
    }

    public void run() {
        while ( !stopped() ) {
            long next = nextTimePoint( System.currentTimeMillis() );
            try {
                synchronized ( this ) {
                    long wait = next - System.currentTimeMillis();
                    // a wait of 0 would never end
                    while ( !shouldStop && wait > 0 ) {
                        // An early wake-up only recomputes the remaining time and re-checks
                        // shouldStop.
                        wait( wait );
                        wait = next - System.currentTimeMillis();
                    }
                }
            }
            catch ( Exception e ) {}

            if ( stopped() )
                return;

            fireTimerEvent( new TimerEvent( this, timePoint ) );
        }
    }
}
