/*
 * Checks ClockMechanism's timing on Robolectric's paused main looper. With the clock 400 ms into a
 * second, the first tick is due 600 ms later, so 599 ms gives none, and then one tick follows
 * every 1000 ms. Repeated start and stop calls must neither add a second schedule nor leave one
 * running.
 */
package com.dorvezo.lcdclock.clock;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClockMechanismTest {
    private int mTicks;

    @Test
    public void ticksOnceAtTheTurnOfEachSecondUntilStopped() {
        SystemClock.setCurrentTimeMillis(2_000_000_000_400L);
        final ClockMechanism mechanism = new ClockMechanism(() -> mTicks++);
        mechanism.start();
        mechanism.start();

        ShadowLooper.idleMainLooper(599, MILLISECONDS);
        assertEquals(0, mTicks);
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals(1, mTicks);
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(2, mTicks);

        mechanism.stop();
        mechanism.stop();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertEquals(2, mTicks);
    }
}
