/*
 * Keeps one shared timer per delay and one per time point, in two maps keyed by the value's
 * decimal string. A timer is created when its first listener is added, and its entry is dropped
 * when its last listener leaves or the timer is removed. Every public method synchronizes on the
 * singleton, so a lookup and the timer update that follows it don't interleave with another
 * caller's.
 */
package com.zalneno.tools.timer;

import java.util.Enumeration;
import java.util.Hashtable;

public class TimerRegistry {

    Hashtable delayTimers = null;
    Hashtable timePointTimers = null;

    private TimerRegistry() {
        delayTimers = new Hashtable();
        timePointTimers = new Hashtable();
    }

    /**
     * The static lock ensures that concurrent first calls still create only one registry.
     */
    public static synchronized TimerRegistry Singleton() {
        if ( _singleton == null )
            _singleton = new TimerRegistry();

        return _singleton;
    }

    /**
     * For example, delay 1000 maps to key "1000". Adding the same listener twice adds it twice, so
     * it fires twice per period and needs two removals.
     */
    public synchronized void addTimerListener( long delay, TimerListener listener ) {
        String key = String.valueOf( delay );
        DelayTimer timer = ( DelayTimer )delayTimers.get( key );

        if ( timer == null ) {
            timer = new DelayTimer( delay );
            delayTimers.put( key, timer );
        }

        timer.addTimerListener( listener );
    }

    /**
     * Time points use their own map, so time point 3 and delay 3, both keyed "3", never share a
     * timer.
     */
    public synchronized void addTimerListener( byte timePoint, TimerListener listener ) {
        String key = String.valueOf( timePoint );
        TimePointTimer timer = ( TimePointTimer )timePointTimers.get( key );

        if ( timer == null ) {
            timer = new TimePointTimer( timePoint );
            timePointTimers.put( key, timer );
        }

        timer.addTimerListener( listener );
    }

    public synchronized void removeTimerListener( long delay, TimerListener listener ) {
        String key = String.valueOf( delay );

        DelayTimer timer = ( DelayTimer )delayTimers.get( key );

        if ( timer != null ) {
            timer.removeTimerListener( listener );

            // At zero listeners the timer has already been told to stop, so dropping its entry
            // makes a later add create a fresh timer.
            if ( timer.getTimerListenerCount() == 0 ) {
                delayTimers.remove( key );
            }
        }
    }

    public synchronized void removeTimerListener( byte timePoint, TimerListener listener ) {

        String key = String.valueOf( timePoint );
        TimePointTimer timer = ( TimePointTimer )timePointTimers.get( key );

        if ( timer != null ) {
            timer.removeTimerListener( listener );

            if ( timer.getTimerListenerCount() == 0 ) {
                timePointTimers.remove( key );
            }
        }
    }

    /**
     * Clearing the listeners stops the timer before its entry goes; an unknown delay does nothing.
     */
    public synchronized void removeTimer( long delay ) {
        String key = String.valueOf( delay );
        DelayTimer timer = ( DelayTimer )delayTimers.get( key );

        if ( timer != null ) {
            timer.removeAllTimerListener();
            delayTimers.remove( key );
        }
    }

    public synchronized void removeTimer( byte timePoint ) {
        String key = String.valueOf( timePoint );
        TimePointTimer timer = ( TimePointTimer )timePointTimers.get( key );

        if ( timer != null ) {
            timer.removeAllTimerListener();
            timePointTimers.remove( key );
        }
    }

    public synchronized void removeAllTimers() {
        Enumeration timers = delayTimers.elements();

        while ( timers.hasMoreElements() ) {
            DelayTimer timer = ( DelayTimer )timers.nextElement();
            timer.removeAllTimerListener();
        }

        // Each timer is stopped before the map is cleared, because afterwards the registry holds
        // no reference to reach it.
        delayTimers.clear();

        timers = timePointTimers.elements();

        while ( timers.hasMoreElements() ) {
            TimePointTimer timer = ( TimePointTimer )timers.nextElement();
            timer.removeAllTimerListener();
        }

        timePointTimers.clear();
    }

    /**
     * Created lazily by Singleton() and never reset, so every caller shares these maps.
     */
    private static TimerRegistry _singleton = null;
}
