/*
 * Starts MainActivityZDLLQ directly under Robolectric and lets tests wait for asynchronous work.
 * start names the activity in the intent and unpacks the home page file before building and
 * setting up the activity, then runs the main looper. waitFor polls a condition between idles.
 * idle advances the main looper's clock by 600 ms.
 */
package com.pridalin.zdllq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;

/** Starts the main screen behind the licence check (see ShadowLicenceCheck) and waits for pages. */
public class MainScreen {

    public static MainActivityZDLLQ start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivityZDLLQ start(Intent intent) {
        // setClassName replaces any component the caller set, so start always opens the main
        // activity.
        intent.setClassName("com.pridalin.zdllq", MainActivityZDLLQ.class.getName());
        // Done before the activity is built, since this path skips the splash that would otherwise
        // unpack the file.
        MyApp.unzipAssetHomeFileToData(); // the home page, as StartScreen puts it in place
        MainActivityZDLLQ ma = Robolectric.buildActivity(MainActivityZDLLQ.class, intent).setup().get();
        idle();
        return ma;
    }

    /** Runs the main looper (and its delayed posts) until cond holds, waiting for worker threads;
     *  an exception from cond counts as "not yet" until the time is up, then it is reported. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> cond) {
        // Twenty seconds of wall time, because pages are served on real server threads.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                // The condition is checked after each idle and returns true at once when it holds.
                if (cond.call()) return true;
            } catch (Exception | AssertionError e) {
                // not yet
            }
            // Sleeping gives worker threads time between idles.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        try {
            // One last call after time is up. An Exception is wrapped in a RuntimeException; an
            // AssertionError passes through unchanged.
            return cond.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        // idleFor moves the paused looper's clock 600 ms ahead and runs every post due in that
        // span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }
}
