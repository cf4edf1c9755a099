/*
 * Repeats a callback on the main looper until stopped. start() schedules a self-reposting runnable
 * and stop() removes it, so the tick always runs on the main thread, whichever thread calls start.
 */
package com.dralerio.djangklungremixfullbass;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting only after tick returns measures each interval from the end of the tick,
            // so a slow tick stretches the period.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running blinker starts over rather than ticking twice as often. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
