package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.TestPages;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.preference.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The version rows come from the app's server (the cloud issue wires the app to stubs/appserver):
 * here the find request is caught and answered with rows as that server would send them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.ShadowFind.class, instrumentedPackages = "com.pridalin.zdllq.frontia")
public class UpdateCheckTest {

    @Implements(FrontiaStorageHelper.class)
    public static class ShadowFind {
        static FrontiaQuery query;
        static Activity progressActivity;
        static FrontiaStorageListener.DataInfoListener listener;

        @Implementation
        protected static void findData(FrontiaQuery q, int retry, Activity a, FrontiaStorageListener.DataInfoListener l) {
            query = q;
            progressActivity = a;
            listener = l;
        }
    }

    private static FrontiaData row(int code, String name, String url) {
        FrontiaData d = new FrontiaData();
        d.put("FType", "appcfg");
        d.put("type", "version");
        d.put("code", code);
        d.put("name", name);
        d.put("info", "changes of " + name);
        d.put("date", "2015-01-0" + (code % 9));
        d.put("url", url);
        return d;
    }

    /** Answers the caught request with the rows its "code > n" condition lets through. */
    private static void answer(FrontiaData... rows) throws Exception {
        int above = ShadowFind.query.toJSONObject().getJSONObject("code").getInt("$gt");
        List<FrontiaData> found = new ArrayList<FrontiaData>();
        for (FrontiaData d : rows) if ((Integer) d.get("code") > above) found.add(d);
        FrontiaStorageListener.DataInfoListener l = ShadowFind.listener;
        ShadowFind.listener = null;
        l.onSuccess(found);
        MainScreen.idle();
    }

    private static String message() {
        return ((TextView) Steps.dialog().findViewById(R.id.Dialog_ContextContain).findViewWithTag("message")).getText().toString();
    }

    @Before
    public void setUp() {
        Steps.newDb();
        ShadowFind.listener = null;
    }

    @Test
    public void fromSettingsShowsTheNewestAndOpensItsPage() throws Exception {
        MainActivityZDLLQ ma = MainScreen.start();
        SettingActivity sa = Steps.menu(ma, R.string.Menu_Setting, SettingActivity.class);
        sa.findPreference(sa.getString(R.string.Setting_CheckUpdate)).getOnPreferenceClickListener()
                .onPreferenceClick(sa.findPreference(sa.getString(R.string.Setting_CheckUpdate)));
        assertEquals(sa, ShadowFind.progressActivity);
        answer();
        assertEquals(sa.getString(R.string.Commons_AlreadyNewestVersion), ShadowToast.getTextOfLatestToast());

        sa.findPreference(sa.getString(R.string.Setting_CheckUpdate)).getOnPreferenceClickListener().onPreferenceClick(null);
        ShadowFind.listener.onFailure(1, "down");
        assertEquals(sa.getString(R.string.Commons_NetError), ShadowToast.getTextOfLatestToast());

        sa.findPreference(sa.getString(R.string.Setting_CheckUpdate)).getOnPreferenceClickListener().onPreferenceClick(null);
        answer(row(79, "3.7.9", "x"), row(80, "3.8.0", "http://127.0.0.1:1/a.apk"), row(82, "4.0.0", "http://127.0.0.1:1/new"));
        String m = message();
        assertTrue(m, m.contains("4.0.0(82)"));
        assertTrue(m, m.indexOf("changes of 4.0.0") < m.indexOf("changes of 3.8.0"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(sa).getString("app_new_version_name_code_info", "").contains("\"4.0.0\":82"));
        assertEquals(android.view.View.GONE, Steps.dialog().findViewById(R.id.Dialog_BtnMid).getVisibility());
        Steps.dialogButton(R.id.Dialog_BtnOk);
        Intent open = shadowOf(sa).getNextStartedActivity();
        assertEquals(MainActivityZDLLQ.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/new", open.getDataString());
    }

    @Test
    public void silentCheckCanIgnoreAVersionAndDownloadsAnApk() throws Exception {
        TestPages pages = new TestPages();
        try {
            String apk = pages.page("/app-4.0.apk", "APK");
            MainActivityZDLLQ ma = MainScreen.start();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(ShadowFind.progressActivity);
            answer(row(81, "3.9.0", "http://127.0.0.1:1/b"));
            Steps.dialogButton(R.id.Dialog_BtnMid); // don't update
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ma);
            assertEquals(81, sp.getInt("ignoreNewVersion", 0));

            com.pridalin.zdllq.utils.AppVersionUpdater.checkUpdate(ma, true); // under 6 h after the last
            assertNull(ShadowFind.listener);
            sp.edit().putLong("lastCheckUpdateApp", 0).commit();
            com.pridalin.zdllq.utils.AppVersionUpdater.checkUpdate(ma, true);
            FrontiaData ignored = row(81, "3.9.0", "http://127.0.0.1:1/b");
            answer(ignored, row(83, "4.0.1", apk));
            assertTrue(message().contains("4.0.1(83)"));
            Steps.dialogButton(R.id.Dialog_BtnOk);
            assertTrue(MainScreen.waitFor(() -> {
                Intent i = shadowOf(ma).peekNextStartedActivity();
                return i != null && Intent.ACTION_VIEW.equals(i.getAction());
            }));
            Intent install = shadowOf(ma).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().getPath().endsWith("app-4.0.apk"));
            assertEquals(0, sp.getInt("ignoreNewVersion", 0));
        } finally {
            pages.stop();
        }
    }
}
