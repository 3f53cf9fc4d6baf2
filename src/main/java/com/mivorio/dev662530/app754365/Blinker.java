/*
 * Repeats a Runnable on the main thread. start() schedules the first tick half a second later,
 * each tick runs and then reschedules itself, and stop() removes the pending one.
 */
package com.mivorio.dev662530.app754365;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class Blinker {
    private static final int PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing the pending tick first keeps a second start() from running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
