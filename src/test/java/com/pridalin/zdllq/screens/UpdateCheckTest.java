/*
 * Tests the app update check against the test server that CloudTest provides, into which version
 * rows are inserted as JSON. The first test starts the check from Settings. With no newer row it
 * shows the already-newest toast, with a base URL nothing listens on it shows the net error toast,
 * and with newer rows it shows one dialog listing them newest first, whose OK opens the newest
 * URL. The second test lets the silent check run at start-up and ignores a version. It then shows
 * that a check soon after makes no query, and that after the last check time is reset, OK
 * downloads an apk and starts the installer.
 */
package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.TestPages;
import com.pridalin.zdllq.cloud.CloudTest;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.AppVersionUpdater;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The version rows (FType appcfg, type version) come from AppServer; the app is at version code 79. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends CloudTest {

    /**
     * Each row's info is "changes of " plus its name, so a test can find each version's notes in
     * the dialog message.
     */
    private void version(int code, String name, String url) throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "version").put("code", code).put("name", name)
                .put("info", "changes of " + name).put("date", "2015-01-0" + (code % 9)).put("url", url));
    }

    private static String message() {
        // The message is the view tagged "message" inside the dialog's content container.
        return ((TextView) dialog().findViewById(R.id.Dialog_ContextContain).findViewWithTag("message")).getText().toString();
    }

    private static boolean newestShown() {
        // True only while a dialog is showing and has the tagged message view. The progress dialog
        // has no such view, so it never counts.
        return dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.Dialog_ContextContain) != null
                && dialog().findViewById(R.id.Dialog_ContextContain).findViewWithTag("message") != null;
    }

    private static boolean toast(int res) {
        // Compares the latest toast with the resource string's text.
        return MyApp.getContext().getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    @Before
    public void setUp() {
        Steps.newDb();
    }

    @Test
    public void fromSettingsShowsTheNewestAndOpensItsPage() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
        sp.edit().putLong("lastCheckUpdateApp", System.currentTimeMillis()).commit(); // no silent check meanwhile
        MainActivityZDLLQ ma = startMain();
        SettingActivity sa = Steps.menu(ma, R.string.Menu_Setting, SettingActivity.class);
        Preference check = sa.findPreference(sa.getString(R.string.Setting_CheckUpdate));
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        // A check from Settings shows a progress dialog while the query runs.
        assertTrue(dialog() instanceof ProgressDialog);
        // At this point the server has no version rows, so the app's own code counts as the
        // newest.
        assertTrue(MainScreen.waitFor(() -> toast(R.string.Commons_AlreadyNewestVersion)));

        sp.edit().putString(MyApp.PREF_SERVER_BASE_URL, "http://127.0.0.1:1").commit(); // nothing listens there
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        assertTrue(MainScreen.waitFor(() -> toast(R.string.Commons_NetError)));
        // The real base URL is put back so the later checks reach the server again.
        sp.edit().putString(MyApp.PREF_SERVER_BASE_URL, server.getBaseUrl()).commit();

        // Code 79 equals the app's own code, so only codes 80 and 82 count as newer.
        version(79, "3.1.9", "x");
        version(80, "3.8.0", "http://127.0.0.1:1/a.apk");
        version(82, "4.0.0", "http://127.0.0.1:1/new");
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        assertTrue(MainScreen.waitFor(UpdateCheckTest::newestShown));
        String m = message();
        // The header names the newest as name(code), e.g. 4.0.0(82).
        assertTrue(m, m.contains("4.0.0(82)"));
        // Notes are listed newest first, and the 3.1.9 notes are left out because that version is
        // not newer.
        assertTrue(m, m.indexOf("changes of 4.0.0") < m.indexOf("changes of 3.8.0"));
        assertFalse(m, m.contains("changes of 3.1.9"));
        // The newest name and code are stored in preferences as JSON text, e.g. "4.0.0":82.
        assertTrue(sp.getString("app_new_version_name_code_info", "").contains("\"4.0.0\":82"));
        // A check started from Settings hides the middle button, so there is no "don't update"
        // choice.
        assertEquals(android.view.View.GONE, dialog().findViewById(R.id.Dialog_BtnMid).getVisibility());
        // The newest URL does not point at an apk, so OK opens it as a page in the main activity.
        Steps.dialogButton(R.id.Dialog_BtnOk);
        Intent open = shadowOf(sa).getNextStartedActivity();
        assertEquals(MainActivityZDLLQ.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/new", open.getDataString());
    }

    @Test
    public void silentCheckCanIgnoreAVersionAndDownloadsAnApk() throws Exception {
        TestPages pages = new TestPages();
        try {
            // Serves a small body at a path ending in .apk, which is used later as the download.
            String apk = pages.page("/app-4.0.apk", "APK");
            version(81, "3.9.0", "http://127.0.0.1:1/b");
            MainActivityZDLLQ ma = startMain();
            // Moves the main looper's clock on by five seconds, so start-up work posted with a
            // delay can run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(MainScreen.waitFor(UpdateCheckTest::newestShown));
            // The silent check never shows a progress dialog.
            for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog);
            Steps.dialogButton(R.id.Dialog_BtnMid); // don't update
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ma);
            // The middle button stores the shown version's code, 81, as ignored.
            assertEquals(81, sp.getInt("ignoreNewVersion", 0));

            version(83, "4.0.1", apk);
            // Remembered so the test can tell whether the next check shows a new dialog.
            Dialog ignored = dialog();
            AppVersionUpdater.checkUpdate(ma, true); // under 6 h after the last: no query
            // Idles for about a second in all, then checks that the latest dialog is still the old
            // one.
            for (int i = 0; i < 4; i++) {
                MainScreen.idle();
                Thread.sleep(250);
            }
            assertSame(ignored, dialog());
            // Setting the last check time to 0 lets the next silent check query again.
            sp.edit().putLong("lastCheckUpdateApp", 0).commit();
            AppVersionUpdater.checkUpdate(ma, true);
            assertTrue(MainScreen.waitFor(() -> dialog() != ignored && newestShown()));
            assertTrue(message().contains("4.0.1(83)"));
            assertFalse(message().contains("changes of 3.9.0")); // the ignored version is left out
            // OK on an apk URL downloads the file and then starts an ACTION_VIEW install intent.
            Steps.dialogButton(R.id.Dialog_BtnOk);
            // The download runs in the background, so the test polls with peek and leaves the
            // intent queued for the get below.
            assertTrue(MainScreen.waitFor(() -> {
                Intent i = shadowOf(ma).peekNextStartedActivity();
                return i != null && Intent.ACTION_VIEW.equals(i.getAction());
            }));
            Intent install = shadowOf(ma).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().getPath().endsWith("app-4.0.apk"));
            // Choosing to update clears the ignored code back to 0.
            assertEquals(0, sp.getInt("ignoreNewVersion", 0));
        } finally {
            // Stops the page server even when an assertion fails.
            pages.stop();
        }
    }
}
