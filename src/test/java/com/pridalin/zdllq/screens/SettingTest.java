/*
 * Robolectric tests of SettingActivity. The first test checks that every global key the app reads
 * is present, has the right preference type and default, and that each list value parses the way
 * the code reads it. It also checks that a few taps reach the live WebView, the preference
 * dependencies and stored counters. The second test opens the per-window page by long-pressing a
 * window in the window list, and checks that Apply changes only that window and that the default
 * button resets it. tap matches a preference to its row by object identity, because the list also
 * holds category rows.
 */
package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.window.ZDWindow;
import com.pridalin.zdllq.window.ZDWindowSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Before
    public void setUp() {
        Steps.newDb();
    }

    /** Taps the row of this preference in the settings list. */
    @SuppressWarnings("deprecation")
    private static void tap(SettingActivity sa, String key) {
        // The settings list mixes category headers with preference rows, so the row is found by
        // comparing adapter items with the Preference object rather than by index.
        ListView list = sa.getListView();
        Preference p = sa.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                // The click is dispatched by position, so no row view is passed. Idling then lets
                // any dialog or change the click posts take effect before the test goes on.
                list.performItemClick(null, i, i);
                MainScreen.idle();
                return;
            }
        }
        // A key with no row fails the test at once instead of letting the tap do nothing.
        throw new AssertionError("no row for " + key);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void everyKeyTheCodeReadsIsThereAndTakesEffect() {
        MainActivityZDLLQ ma = MainScreen.start();
        SettingActivity sa = Steps.menu(ma, R.string.Menu_Setting, SettingActivity.class);
        // checkboxes: key, default
        Object[] boxes = {"setting_fullscreen", false, "setting_imageload", true, "setting_NightMode", false,
                "setting_KeepScreenOn", false, "setting_DisableSystemSleep", true, "setting_LeaveMode", true,
                "setting_gesture", true, "setting_DisableSplashAD", false, "setting_ForbidPageRedirect", false,
                "setting_PreventSyncCookie", false, "setting_EnableSystemFormSubmit", false, "setting_UseViewCache", false,
                "setting_ShowIncompletePage", false, "setting_PassImmediatelyWhenError", false,
                "setting_PauseWhenLoadurlError", true, "setting_RunAfterRedirect", true,
                "setting_ShowSubScriptTotal", true, "setting_FilterStringStrict", true};
        // Writes the setting XML's defaults into the default preferences, so the reads below see
        // them even though no preference was changed.
        PreferenceManager.setDefaultValues(sa, R.xml.setting, true);
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sa);
        for (int i = 0; i < boxes.length; i += 2) {
            assertTrue((String) boxes[i], sa.findPreference((String) boxes[i]) instanceof CheckBoxPreference);
            // The fallback is the opposite of the expected default, so a key that was never
            // written fails too. For setting_imageload the expected value is true and the fallback
            // false.
            assertEquals((String) boxes[i], boxes[i + 1], sp.getBoolean((String) boxes[i], !(Boolean) boxes[i + 1]));
        }
        // lists: key, default; every value must parse where the code reads it
        String[] lists = {"setting_textsize", "NORMAL", "setting_HistoryLimit", "7", "setting_MutiLoadCount", "5",
                "setting_MaxPageCache", "7", "setting_LoadRetryCount", "3"};
        for (int i = 0; i < lists.length; i += 2) {
            ListPreference lp = (ListPreference) sa.findPreference(lists[i]);
            // List preferences store strings, so their defaults are compared as text, e.g. "7" for
            // setting_HistoryLimit.
            assertEquals(lists[i + 1], sp.getString(lists[i], null));
            // Each shown entry must pair with exactly one stored value.
            assertEquals(lp.getEntries().length, lp.getEntryValues().length);
            for (CharSequence v : lp.getEntryValues()) {
                // Only the first pair, setting_textsize, holds WebSettings.TextSize names. The
                // others must parse as integers, and a bad value throws right here.
                if (i == 0) WebSettings.TextSize.valueOf(v.toString());
                else Integer.valueOf(v.toString());
            }
        }
        // These action rows use their label strings from resources as keys, so they are looked up
        // through getString.
        for (int s : new int[]{R.string.Setting_CheckUpdate, R.string.Setting_SuggestAndFeedBack,
                R.string.Setting_PraiseMe, R.string.Setting_AboutZDBroser}) {
            assertNotNull(sa.findPreference(sa.getString(s)));
        }

        // The image checkbox starts at its default of true. One tap makes it false, and the main
        // WebView stops loading images at once.
        tap(sa, "setting_imageload");
        assertFalse(ma.getWebView().getSettings().getLoadsImagesAutomatically());

        tap(sa, "setting_textsize");
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice row 3 must map to LARGER, so the entry order has to match the enum names the code
        // parses.
        Steps.click(choices, 3);
        assertEquals(WebSettings.TextSize.LARGER, ma.getWebView().getSettings().getTextSize());

        // Turning on the cookie sync prevention disables the form submit option that depends on
        // it.
        tap(sa, "setting_PreventSyncCookie");
        assertFalse(sa.findPreference("setting_EnableSystemFormSubmit").isEnabled());

        // A non-zero day is stored first, so the reset to 0 after picking a limit can be seen.
        sp.edit().putInt("lastTruncateHistoryDay", 5).commit();
        tap(sa, "setting_HistoryLimit");
        // Row 0 of the history limit choices stores "1".
        Steps.click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        assertEquals("1", sp.getString("setting_HistoryLimit", null));
        // Picking a new history limit resets lastTruncateHistoryDay to 0.
        assertEquals(0, sp.getInt("lastTruncateHistoryDay", -1));

        tap(sa, sa.getString(R.string.Setting_AboutZDBroser));
        Dialog about = Steps.dialog();
        TextView text = Steps.find(about.findViewById(R.id.Dialog_ContextContain), TextView.class);
        // The about dialog's text begins with the app name, then "_v".
        assertTrue(text.getText().toString().startsWith(sa.getString(R.string.app_name) + "_v"));
    }

    @Test
    public void windowPageAppliesToTheLongPressedWindowOnly() {
        MainActivityZDLLQ ma = MainScreen.start();
        // Adds a second window, so index 0 is the original and index 1 the new one.
        ma.newWindow(false);
        MainScreen.idle();
        ZDWindow first = ma.getAllWindows().get(0), second = ma.getAllWindows().get(1);
        // The first window's UA is saved so the test can check later that Apply left it alone.
        String ua0 = first.getSetting().getUA();
        ma.showOrDismissWindowsList();
        MainScreen.idle();
        ListView windows = (ListView) ma.findViewById(R.id.windows_listview);
        // Long-pressing window row 1 opens the settings on page 1, the per-window page, for that
        // window.
        windows.getOnItemLongClickListener().onItemLongClick(windows, null, 1, 1);
        SettingActivity sa = Steps.started(ma, SettingActivity.class);
        assertEquals(1, ((android.support.v4.view.ViewPager) sa.findViewById(R.id.viewpager)).getCurrentItem());

        ((CheckBox) sa.findViewById(R.id.setting_window_savehistory_cb)).setChecked(false);
        ((EditText) sa.findViewById(R.id.setting_window_name_et)).setText("W2");
        sa.findViewById(R.id.setting_window_proxy_spinner).performClick();
        // Proxy choice 2 is the custom one, which shows the IP and port fields.
        Steps.popupItem(2);
        assertEquals(android.view.View.VISIBLE, sa.findViewById(R.id.setting_window_proxy_custom_layout).getVisibility());
        ((EditText) sa.findViewById(R.id.setting_window_proxy_ip_edittext)).setText("127.0.0.1");
        ((EditText) sa.findViewById(R.id.setting_window_proxy_port_edittext)).setText("8118");
        sa.findViewById(R.id.window_setting_ua_spinner).performClick();
        // UA choice 2 copies the third entry of Setting_UA_Values into the UA field.
        Steps.popupItem(2);
        String iphone = sa.getResources().getStringArray(R.array.Setting_UA_Values)[2];
        assertEquals(iphone, ((EditText) sa.findViewById(R.id.window_setting_ua_edittext)).getText().toString());
        // Apply writes the page's fields into the second window's setting and name only.
        sa.findViewById(R.id.setting_window_apply_btn).performClick();

        ZDWindowSetting s = second.getSetting();
        assertFalse(s.isSaveHistory());
        assertEquals("W2", second.getWindowName());
        assertEquals("127.0.0.1", s.getProxyIp());
        // The port is typed as text but stored as an int.
        assertEquals(8118, s.getProxyPort());
        assertEquals(iphone, s.getUA());
        assertEquals(ua0, first.getSetting().getUA());
        assertTrue(first.getSetting().isSaveHistory());

        // The default button resets at once: history saving is on again, the proxy IP is cleared
        // to null, and the UA goes back to entry 1 of the array.
        sa.findViewById(R.id.setting_window_default_btn).performClick();
        assertTrue(s.isSaveHistory());
        assertEquals(null, s.getProxyIp());
        assertEquals(sa.getResources().getStringArray(R.array.Setting_UA_Values)[1], s.getUA());
    }
}
