package com.syrovia.testing;

import android.os.SystemClock;

/**
 * Lets Robolectric's clock run with the wall clock, so that timeouts and delayed messages of the
 * SDK's worker threads fall due while a test waits in a blocking call.
 */
public final class RealTime {
    private static Thread ticker;

    public static synchronized void start() {
        if (ticker != null && ticker.isAlive()) {
            return;
        }
        ticker = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(5);
                    SystemClock.sleep(5);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "RealTime");
        ticker.setDaemon(true);
        ticker.start();
    }

    public static synchronized void stop() {
        if (ticker != null) {
            ticker.interrupt();
            ticker = null;
        }
    }
}
