package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest extends CloudTest {

    static String message() {
        return ((TextView) dialog().getWindow().getDecorView().findViewWithTag("message")).getText().toString();
    }

    @Test
    public void adSettingsAndTheUpdateCheckComeFromAppcfg() throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "ADInfo").put("spot_interval_min", 5)
                .put("ad_more_window_total_limit", 3).put("spot_youmi_weight", 1).put("spot_waps_weight", 0).put("spot_gdt_weight", 0));
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "version").put("code", 99999).put("name", "9.9")
                .put("info", "what is new").put("date", "2030-01-01").put("url", "http://api.example/file/app.apk"));
        startMain();
        // the update check runs 5 s after start
        assertTrue(MainScreen.waitFor(() -> dialog() != null && dialog().isShowing()
                && ma.getString(R.string.Commons_FindNewVersionTitle).equals(((TextView) dialog().findViewById(R.id.Dialog_Title)).getText().toString())));
        assertTrue(message().contains("9.9(99999)"));
        dialog().dismiss();

        assertNotNull(ma.newWindow(false));
        assertNotNull(ma.newWindow(false));
        assertNull(ma.newWindow(true));
        assertTrue(message().contains("3"));
        assertFalse(message().contains("临时新建")); // no ad window past the configured total of 3 (default 8)
    }
}
