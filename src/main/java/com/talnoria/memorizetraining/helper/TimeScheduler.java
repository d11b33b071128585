package com.talnoria.memorizetraining.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a listener on the main thread once after a delay, or first after a delay and then every
 * period, until stopScheduler is called.
 */
public class TimeScheduler {
    /* interfaces ************************************************************************************/

    public interface TimerScheduleListener {
        void handleMessage( TimeScheduler scheduler );
    }


    /* fields ****************************************************************************************/

    private final Handler handler = new Handler( Looper.getMainLooper() );
    private Runnable task = null;


    /* methods ***************************************************************************************/

    /**
     * Calls the listener once, delay ms from now
     */
    public void startScheduler( long delay, TimerScheduleListener listener ) {
        start( delay, -1, listener );
    }

    /**
     * Calls the listener delay ms from now, then every period ms
     */
    public void startScheduler( long delay, long period, TimerScheduleListener listener ) {
        start( delay, period, listener );
    }

    public void stopScheduler() {
        if( task != null ) {
            handler.removeCallbacks( task );
            task = null;
        }
    }

    private void start( long delay, final long period, final TimerScheduleListener listener ) {
        stopScheduler();
        task = new Runnable() {
            @Override
            public void run() {
                if( period < 0 ) {
                    task = null;
                }
                listener.handleMessage( TimeScheduler.this );
                // The listener may have stopped or restarted the scheduler: only the task still
                // current ticks again.
                if( period >= 0 && task == this ) {
                    handler.postDelayed( this, period );
                }
            }
        };
        handler.postDelayed( task, delay );
    }
}
