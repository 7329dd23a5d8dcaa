/*
 * Tests, against the fake cloud server set up by CloudTest, how VIP status changes the app: buying
 * VIP with points, skipping the splash ad, suppressing interstitials, and how often VIP and point
 * lookups run when a user query fails. Each test logs in, reads account state off the account
 * screen, and waits on the main looper with MainScreen.waitFor, because the cloud calls finish
 * asynchronously.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.StartScreen;
import com.pridalin.zdllq.ad.ADConfiger;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import com.pridalin.zdllq.account.AccountHelp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipTest extends CloudTest {

    @Test
    public void buyingVipWithPointsLiftsTheWindowLimit() throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "vipconsume").put("value", 30).put("daycount", 31));
        startMain();
        String id = login();
        give(id, 100);
        CommonActivity account = next(ma, CommonActivity.class);
        TextView type = (TextView) account.findViewById(R.id.User_Type);
        // Refreshing first and waiting for the non-VIP label makes sure the window limit below is
        // checked with a settled account type.
        account.findViewById(R.id.User_TypeRefresh).performClick();
        assertTrue(MainScreen.waitFor(() -> "普通用户".equals(type.getText().toString())));
        assertNotNull(ma.newWindow(false));
        assertNotNull(ma.newWindow(false));
        // The first two calls get windows and the third gets null, so the cap is hit before the
        // user buys VIP.
        assertNull(ma.newWindow(false)); // 3 windows for a normal user

        account.findViewById(R.id.User_GetVip).performClick();
        // Waits until the purchase dialog is showing and its OK button exists before clicking a
        // row.
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.Dialog_BtnOk) != null));
        clickItem(0); // 30 points for 31 days
        assertTrue(MainScreen.waitFor(() -> type.getText().toString().startsWith("VIP(")));
        assertTrue(MainScreen.waitFor(() -> "70".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));
        // Exactly one vipchange record for this user, so one purchase writes one record.
        assertEquals(1, server.find(new JSONObject().put("FType", "vipchange").put("userid", id)).size());
        assertTrue(AccountHelp.isVip());
        // The purchase also leaves the flag that the splash test below reads on a later start.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ma).getBoolean("isLastLoginVip", false));
        assertNotNull(ma.newWindow(false)); // up to 80 for VIP
    }

    /** Starts the splash as the launcher does; true if it went on to the main screen by then. */
    static boolean splashGoesOnAfter(long ms) {
        ReflectionHelpers.setStaticField(com.pridalin.zdllq.MainActivityZDLLQ.class, "INSTANCE", null); // a cold start: no main screen alive
        android.content.Intent launch = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .setClassName("com.pridalin.zdllq", StartScreen.class.getName());
        StartScreen splash = Robolectric.buildActivity(StartScreen.class, launch).setup().get();
        // Moves the main looper's clock forward by ms and runs every post that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        // A next started activity means the splash moved on by itself.
        return shadowOf(splash).getNextStartedActivity() != null;
    }

    @Test
    public void aRecentVipSkipsTheSplashAdOnlyWithTheSetting() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("isLastLoginVip", true).putLong("lastVCacheTime", org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 86400000L).commit(); // VIP a day ago
        // One day old is recent enough for this check to accept the cached VIP flag.
        assertTrue(AccountHelp.isLostLoginVip());
        assertTrue(splashGoesOnAfter(0)); // the ad stand-in has none: on at once
        prefs.edit().putBoolean("setting_DisableSplashAD", true).commit();
        // Each call builds a new splash, and the setting stays in preferences. With it on, nothing
        // starts at 0 ms.
        assertFalse(splashGoesOnAfter(0)); // no ad: the splash stays its 2.5 s
        assertTrue(splashGoesOnAfter(2500));
    }

    @Test
    public void aVipGetsNoInterstitials() throws Exception {
        startMain();
        String id = login();
        CommonActivity account = next(ma, CommonActivity.class);
        TextView type = (TextView) account.findViewById(R.id.User_Type);
        account.findViewById(R.id.User_TypeRefresh).performClick();
        assertTrue(MainScreen.waitFor(() -> "普通用户".equals(type.getText().toString())));
        // Puts the last interstitial 11 minutes back (11 × 60000 = 660000 ms) so that checkSpot
        // acts now.
        ReflectionHelpers.setStaticField(ADConfiger.class, "lastShowSpotTime", System.currentTimeMillis() - 11 * 60000L);
        int toasts = ShadowToast.shownToastCount();
        ADConfiger.checkSpot(); // as a running script does
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(toasts + 1, ShadowToast.shownToastCount()); // the notice before the ad

        // Writes the VIP record straight to the server, with no purchase, and a refresh picks it
        // up.
        server.insert(new JSONObject().put("FType", "vipchange").put("userid", id).put("daycount", 31).put("time", System.currentTimeMillis()));
        account.findViewById(R.id.User_TypeRefresh).performClick();
        assertTrue(MainScreen.waitFor(() -> type.getText().toString().startsWith("VIP(")));
        // Back-dated again so the second check starts from the same state as the first. Only the
        // VIP status differs.
        ReflectionHelpers.setStaticField(ADConfiger.class, "lastShowSpotTime", System.currentTimeMillis() - 11 * 60000L);
        toasts = ShadowToast.shownToastCount();
        ADConfiger.checkSpot();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // The count does not change, so a VIP gets no notice and no ad.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aFailingUserInfoQueryAsksForVipAndPointsOnce() throws Exception {
        startMain();
        // Only user-info find queries fail. seen collects the API paths that the app calls.
        java.util.List<String> seen = failApi(body -> body.contains("findData") && body.contains("userinfo"));
        login();
        assertTrue(MainScreen.waitFor(() -> seen.contains("/userVip")));
        // Keeps the main looper running for 3 s so any repeat VIP or point lookups have time to
        // happen.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) MainScreen.idle();
        assertEquals(1, java.util.Collections.frequency(seen, "/userVip")); // the failing check does not ask again and again
        assertEquals(1, java.util.Collections.frequency(seen, "/userPoint"));
    }
}
