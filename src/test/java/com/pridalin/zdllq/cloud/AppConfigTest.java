/*
 * Checks that ad settings served as an appcfg row of type ADInfo reach ADConfiger's static fields
 * at start and change what the app does. startWithAdInfo inserts the row before startMain so the
 * app reads it while starting. It then waits for the total window limit to read 3, which shows the
 * row was applied.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.ad.ADConfiger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest extends CloudTest {

    /**
     * Returns the text of the view tagged "message" in the latest dialog.
     */
    static String message() {
        return ((TextView) dialog().getWindow().getDecorView().findViewWithTag("message")).getText().toString();
    }

    /** Serves an ADInfo row (a total of 3 ad windows, no Waps or GDT interstitials) and starts once it is read. */
    private void startWithAdInfo(int spotIntervalMin, int youmiWeight) throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "ADInfo").put("spot_interval_min", spotIntervalMin)
                .put("ad_more_window_total_limit", 3).put("spot_youmi_weight", youmiWeight).put("spot_waps_weight", 0).put("spot_gdt_weight", 0));
        startMain();
        assertTrue(MainScreen.waitFor(() -> ADConfiger.showADForMoreWindowTotalLimit == 3));
    }

    @Test
    public void adSettingsComeFromAppcfg() throws Exception {
        startWithAdInfo(5, 1);

        // Two new windows fit under the total of 3; the third call returns null and opens a dialog
        // whose message names the limit.
        assertNotNull(ma.newWindow(false));
        assertNotNull(ma.newWindow(false));
        assertNull(ma.newWindow(true));
        assertTrue(message().contains("3"));
        assertFalse(message().contains("临时新建")); // no ad window past the configured total of 3 (default 8)
    }

    @Test
    public void zeroWeightsShowNoInterstitial() throws Exception {
        startWithAdInfo(10, 0);
        // Puts the last interstitial 11 minutes back, past the 10-minute spot_interval_min (660000
        // ms against 600000), so a spot is due and only the zero weights can keep it from showing.
        ReflectionHelpers.setStaticField(ADConfiger.class, "lastShowSpotTime", System.currentTimeMillis() - 11 * 60000L);
        int toasts = ShadowToast.shownToastCount();
        ADConfiger.checkSpot(); // as a running script does
        // Runs ten seconds of main-looper time, so any delayed notice or ad would have been posted
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(toasts, ShadowToast.shownToastCount()); // no notice, no ad
    }
}
