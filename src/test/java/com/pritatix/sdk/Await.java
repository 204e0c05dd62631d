package com.pritatix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pritatix.stub.StubServer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds (the SDK answers from its own threads), and starts the SDK
 * as a game does.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The game's start: the stand-in server up, initSDk, and back once the observers are notified.
     */
    public static PritatixCommon startSdk(Activity activity) throws Exception {
        StubServer.start();
        final AtomicBoolean notified = new AtomicBoolean();
        PritatixCommon common = new PritatixCommon(null);
        common.addObserver((observable, arg) -> notified.set(true));
        common.initSDk(activity);
        until("the SDK to notify its observers", notified::get);
        return common;
    }
}
