package com.ixlerel.dev2092.app97370;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop(). */
public class BlinkHandler {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHandler(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a running series is restarted, never doubled. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
