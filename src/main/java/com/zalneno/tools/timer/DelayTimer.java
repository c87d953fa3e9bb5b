package com.zalneno.tools.timer;

import java.util.Vector;

/**
 * One thread per timer: each time a wait of delay milliseconds ends, a TimerEvent goes to every
 * listener. A delay of 0 waits until notify, so it never fires.
 */
public class DelayTimer extends Thread {

    /**监听器列表*/
    Vector  listeners = null;
    long    delay = 0;
    boolean shouldStop  = false;
    /**the thread running this timer, null until it starts and after it stops*/
    Thread  runner = null;

    public DelayTimer( long delay ) {
        this.delay = delay;
        listeners = new Vector();
    }

    public long getDelay() {
        return this.delay;
    }

    public void addTimerListener( TimerListener listener ) {
        synchronized( listeners ) {
            listeners.addElement( listener );
        }

        // Only the first listener starts the thread. The size is read after the add. A thread
        // starts once, so a timer whose thread has stopped runs on a new one.
        if ( listeners.size() == 1 ) {
            synchronized( this ) {
                shouldStop = false;
                if ( runner == null ) {
                    runner = getState() == State.NEW ? this : new Thread( this );
                    runner.setDaemon( isDaemon() );
                    runner.start();
                }
            }
        }
    }

    public void removeTimerListener( TimerListener listener ) {
        synchronized( listeners ) {
            listeners.removeElement( listener );
        }

        if ( listeners.size() == 0 ) {
            // Holding this lets notify wake run() from its wait, so it sees shouldStop and
            // returns.
            synchronized( this ) {
                shouldStop = true;
                notify();
            }
        }
    }

    public void removeAllTimerListener() {
        synchronized( listeners ) {
            listeners.removeAllElements();
        }

        synchronized( this ) {
            shouldStop = true;
            notify();
        }
    }

    public int getTimerListenerCount() {
        return listeners.size();
    }

    void fireTimerEvent( TimerEvent event ) {
        // Listeners run on the timer thread over a copy of the list, so a listener may call the
        // registry, or add and remove listeners, while another thread does so.
        Vector copy = (Vector)listeners.clone();
        for ( int i = 0; i < copy.size(); i++ ) {
            TimerListener listener = (TimerListener)copy.elementAt( i );
            listener.performTimeAction( event );
        }
    }

    public void setStop(){
        this.shouldStop =true;
    }

    // true once the timer is stopped; its thread then ends, and a new listener starts another
    synchronized boolean stopped() {
        if ( shouldStop )
            runner = null;
        return shouldStop;
    }

    public void run() {
        while ( !stopped() ) {
            try {
                synchronized ( this ) {
                    wait( delay );
                }
            }
            catch ( Exception e ) {}

            // Checked again after waking, so a stop during the wait fires no event.
            if ( stopped() )
                return;

            fireTimerEvent( new TimerEvent( this, delay ) );
        }
    }
}
