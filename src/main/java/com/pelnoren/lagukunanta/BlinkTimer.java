/*
 * Keeps one self-posting Runnable on a Handler bound to the main looper: each tick runs the action
 * and then schedules itself 500 ms later, so removeCallbacks both drops a queued tick and ends the
 * chain.
 */
package com.pelnoren.lagukunanta;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop(), such as the
 * screens' toggling of the current time while the player is paused. start() on a running timer
 * starts it over.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps a restart from leaving two chains of ticks running at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
