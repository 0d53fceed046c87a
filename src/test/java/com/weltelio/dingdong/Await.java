/*
 * Polling helpers for checks that depend on the app's background threads. until runs the main
 * looper, tests the condition and sleeps 100 ms, failing after 150 tries (about 15 seconds).
 * started builds on until to find a given activity start.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Waits for work the app does on its own threads, running the main looper meanwhile.
 */
class Await {
    static void until(String what, BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 150; i++) {
            // Work posted to the main thread must run before each check, or results delivered
            // there never appear.
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** The first started activity of class c; what started before it stays in seen. */
    static Intent started(Application app, List<Intent> seen, Class<?> c) throws Exception {
        until(c.getSimpleName(), () -> {
            // Each try drains every new start into seen, so starts of other classes are kept for
            // later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) seen.add(i);
            return seen.stream().anyMatch(i -> i.getComponent().getClassName().equals(c.getName()));
        });
        // Returns the first match but leaves it and all others in seen; callers that expect a
        // repeat must clear the list.
        return seen.stream().filter(x -> x.getComponent().getClassName().equals(c.getName())).findFirst().get();
    }
}
