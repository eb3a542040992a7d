package com.mivorio.dev872461.app1019693;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running keeps the one timer. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
