/*
 * Polls a condition about every 20 ms, first running whatever is queued on the main looper, and
 * fails the test once 15 s have passed.
 */
package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the SDK's callbacks, which arrive on the main looper. */
public final class Callbacks {
    private Callbacks() {
    }

    public static void waitUntil(BooleanSupplier done) {
        // The deadline is wall-clock time, 15 000 ms from the start.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Queued callbacks run before each check, so a result posted since the last check is
            // seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for a callback");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends without the condition having
                // held.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
