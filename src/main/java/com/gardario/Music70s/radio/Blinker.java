package com.gardario.Music70s.radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval from start() until stop(). Starting it
 * again while it runs changes nothing.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
