package com.dorvezo.lcdclock.clock;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its callback on the main thread at the turn of each second, from start until stop.
 */
public final class ClockMechanism {
    private static final int MILLIS_IN_SECOND = 1000;

    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning = false;

    private final Runnable mTickRunnable = new Runnable() {

        @Override
        public final void run() {
            mCallback.onClockTick();
            // The callback may have stopped the mechanism.
            if (mRunning) {
                scheduleTick();
            }
        }
    };

    public ClockMechanism(Callback callback) {
        mCallback = callback;
    }

    /**
     * Starting a running mechanism changes nothing, so repeated starts never double the ticks.
     */
    public final void start() {
        if (!mRunning) {
            mRunning = true;
            scheduleTick();
        }
    }

    public final void stop() {
        // A stop from inside the callback finds nothing queued, so only this flag keeps run() from
        // rescheduling.
        mRunning = false;
        mHandler.removeCallbacks(mTickRunnable);
    }

    /**
     * Waits for the next whole second, so the ticks follow the wall clock rather than drift.
     */
    private void scheduleTick() {
        // At 12:00:00.250 the delay is 1000 − 250 = 750 ms. On an exact second it is a full 1000
        // ms, never 0.
        mHandler.postDelayed(mTickRunnable,
                MILLIS_IN_SECOND - System.currentTimeMillis() % MILLIS_IN_SECOND);
    }

    public interface Callback {
        public void onClockTick();
    }
}
