/*
 * Repeats a callback on the main looper by having one Runnable re-post itself; the running flag
 * and removeCallbacks decide when that chain ends.
 */
package com.lannerel.trippiered;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped; the screens use it to flash the
 * current-time text while playback is paused. It needs no Context, because the screens create it
 * while their fields are initialised.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            // If tick itself calls stop(), the re-post below still happens after it; this check
            // makes that pending run end the chain.
            if (!running) {
                return;
            }
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Starts ticking; the first tick comes after one interval. Calling it while running does
     * nothing, so repeated Paused broadcasts do not speed up the blinking.
     */
    public void start()
    {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop()
    {
        running = false;
        // Dropping the pending run matters when stop() is followed by start(): otherwise the old
        // chain would keep going beside the new one and the text would blink twice as fast.
        handler.removeCallbacks(loop);
    }
}
