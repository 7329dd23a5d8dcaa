/*
 * A Robolectric test that starts the splash activity with a launcher intent and checks its version
 * text. It then runs the main looper until the splash starts its next activity. That intent is
 * used to build the main activity, whose creation must throw a RuntimeException with a method
 * named checkS on its stack. A create that returns normally fails the test.
 */
package com.pridalin.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.StartScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as the launcher starts it, with no test shadow: the splash shows the version and
 * forwards to the main activity, whose start ends at the licence check (a build made here is not
 * signed with the release key).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenMainActivityStopsAtLicenceCheck() {
        // Built the same way as a launcher start: MAIN action, LAUNCHER category, and an explicit
        // splash component.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pridalin.zdllq", StartScreen.class.getName());
        StartScreen splash = Robolectric.buildActivity(StartScreen.class, launch).setup().get();
        TextView version = splash.findViewById(R.id.splash_app_version);
        assertEquals("v3.1.9", version.getText().toString()); // the name of VERSION_CODE_3_1_9, code 79

        // Runs the tasks the splash has queued on the main looper, so its start of the next
        // activity has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivityZDLLQ.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing()); // back from the main activity does not return to the splash
        // The splash's start also leaves getform.js in the app data directory.
        assertTrue(new java.io.File(MyApp.getAppDateDir(), "getform.js").exists());

        ActivityController<MainActivityZDLLQ> main = Robolectric.buildActivity(MainActivityZDLLQ.class, next);
        try {
            // Only create is run; the expected exception comes from it.
            main.create();
            fail("the main activity got past the licence check");
        } catch (RuntimeException expected) {
            boolean atCheck = false;
            // Only the exception's own stack is searched, not its causes, so the check must throw
            // in a frame under checkS.
            for (StackTraceElement e : expected.getStackTrace()) {
                atCheck |= e.getMethodName().equals("checkS");
            }
            assertTrue("stopped elsewhere: " + expected, atCheck);
        }
    }
}
