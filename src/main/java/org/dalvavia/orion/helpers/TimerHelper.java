package org.dalvavia.orion.helpers;

import android.os.Handler;

/**
 * Timer class with event handler for periodic ticking when timer is running.
 *
 */
public class TimerHelper {

    // Default tick interval
    public static final int DEFAULT_TICK_INTERVAL = 250;

    // Nested timer tick listener interface - clients of this class can register instances
    // of an object that implements onTick to get the ticking action
    public interface TimerTickListener {
        /**
         * Method to call on automatic timer tick during time period
         *
         * @param elapsedTime the elapsed time (millisecs) since the timer started
         */
        void onTick(long elapsedTime);
    }

    private long                startTime = 0;
    private long                endTime = 0;
    private boolean             running = false;
    private int                 tickInterval = DEFAULT_TICK_INTERVAL;

    private TimerTickListener   tickListener = null;
    /**
     * A Handler built with no arguments binds to the current thread's Looper. Construct this
     * object on a thread that has one, such as the main thread, or construction fails.
     */
    private Handler             timerHandler = new Handler();
    /**
     * The runnable reposts itself after every run, so ticks continue until stopTimer removes it.
     */
    private Runnable            tickListenerMethod = new Runnable() {
        @Override
        public void run() {
            if (tickListener != null) {
                tickListener.onTick(getElapsedTimeMillis());
            }

            // It reposts even when the listener is null. The interval is read on every run, so a
            // changed interval applies from the next tick.
            timerHandler.postDelayed(this, tickInterval);
        }
    };

    public TimerHelper() {
        resetTimer();
    }

    /**
     * Set the tick listener for automatic tick processing, with default tick interval
     *
     * @param tickListener the listener for automatic timer ticks
     * @return reference back to timer
     */
    public TimerHelper setTickListener(TimerTickListener tickListener)
    {
        setTickListener(tickListener, DEFAULT_TICK_INTERVAL);
        return(this);
    }

    /**
     * Set the tick listener for automatic tick processing, with user defined tick interval
     *
     * @param tickListener the listener for automatic timer ticks
     * @param tickInterval the time (millisecs) between each tick
     * @return reference back to timer
     */
    public TimerHelper setTickListener(TimerTickListener tickListener, int tickInterval)
    {
        this.tickListener = tickListener;
        this.tickInterval = tickInterval;
        return(this);
    }

    /**
     * Reset the timer to initial state
     */
    public void resetTimer()
    {
        startTime = 0;
        endTime = 0;
        running = false;
    }

    /**
     * Start the timer, and start the periodic tick
     */
    public void startTimer()
    {
        startTime = System.currentTimeMillis();
        // The tick loop only starts if a listener is already set. A pending tick from an earlier
        // start is removed first, so only one loop ever runs.
        if (tickListener != null && timerHandler != null) {
            timerHandler.removeCallbacks(tickListenerMethod);
            timerHandler.postDelayed(tickListenerMethod, 0);
        }
        running = true;
    }

    /**
     * Stop/end the timer
     */
    public void stopTimer()
    {
        endTime = System.currentTimeMillis();
        // Removed even when the listener has been cleared since the start, as the loop reposts
        // without one.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(tickListenerMethod);
        }
        running = false;
    }

    /**
     * Get the elapsed time in milliseconds since timer started
     *
     * @return the elapsed time in milliseconds
     */
    public long getElapsedTimeMillis()
    {
        // While running, this is live time since the start. After stopTimer it is frozen at
        // endTime - startTime. After a reset, or before the first start, it is 0.
        return(running ? (System.currentTimeMillis() - startTime) : (endTime - startTime));
    }

    /**
     * Get the elapsed time in seconds since timer started.  This is truncated to the
     * nearest second value.
     *
     * @return the elapsed time in seconds
     */
    public long getElapsedTimeSecs()
    {
        // Integer division truncates, so 2999 ms reports 2 seconds.
        return(getElapsedTimeMillis() / 1000);
    }

    /**
     * Indicates whether the timer is running or not
     *
     * @return true if the timer is running, false otherwise
     */
    public boolean isRunning()
    {
        return(running);
    }
}
