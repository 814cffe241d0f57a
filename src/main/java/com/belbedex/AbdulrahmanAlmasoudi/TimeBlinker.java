package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(); the screens use it
 * to blink the current time while playback is paused or stopped.
 */
public class TimeBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // When the task calls stop itself, the tick posted after it still runs once, and this
            // check ends the chain there.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public TimeBlinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this guard a second start would post a second tick and blink twice as fast.
        if (!running) {
            running = true;
            // The first run comes after half a second, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
