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

        // Only the first listener starts the thread. The size is read after the add.
        if ( listeners.size() == 1 ) {
            shouldStop = false;
            start();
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
        // Listeners run on the timer thread with the list locked, so adds and removes wait until
        // every listener has run.
        synchronized( listeners ) {
            for ( int i = 0; i < listeners.size(); i++ ) {
                TimerListener listener = (TimerListener)listeners.elementAt( i );
                listener.performTimeAction( event );
            }
        }
    }

    public void setStop(){
        this.shouldStop =true;
    }

    public void run() {
        while ( !shouldStop ) {
            try {
                synchronized ( this ) {
                    wait( delay );
                }
            }
            catch ( Exception e ) {}

            // Checked again after waking, so a stop during the wait fires no event.
            if ( shouldStop == true )
                return;

            TimerEvent event = new TimerEvent( this, delay );
            fireTimerEvent( event );
        }
    }
}
