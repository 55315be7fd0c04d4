package com.appyet;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock going on, until a condition holds: the app's work runs on other threads. */
public final class Wait {

    private Wait() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
