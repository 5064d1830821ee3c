/*
 * Repeats a given Runnable on the main thread every 500 ms after start(), until stop() removes the
 * pending post.
 */
package com.caltavik.kalimosodo;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reposts itself after each tick, so ticks never overlap; stop() ends it by
            // removing the pending post.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a call while already started changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
