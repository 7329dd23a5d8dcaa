package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.CommonFloatActivity;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.TestPages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    @Before
    public void setUp() {
        Steps.newDb();
    }

    @Test
    public void pageInfoShowsCopiesAndAppliesTheSource() throws Exception {
        final MainActivityZDLLQ ma = MainScreen.start();
        TestPages pages = new TestPages();
        try {
            final String url = pages.page("/p", "<html><head><title>Page P</title></head><body>p</body></html>");
            ma.getShowingWindow().clickEnterSite(url);
            assertTrue(MainScreen.waitFor(() -> "Page P".equals(ma.getShowingWindow().getTitle())));
            ma.getTopBarFragment().getView().findViewById(R.id.topbar_icon_more).performClick();
            Steps.popupItem(0);
            CommonActivity info = Steps.started(ma, CommonActivity.class);
            assertEquals("Page P", ((TextView) info.findViewById(R.id.PageInfo_Name)).getText().toString());
            assertEquals(url, ((TextView) info.findViewById(R.id.PageInfo_Address)).getText().toString());
            info.findViewById(R.id.PageInfo_CopyAddressBtn).performClick();
            ClipboardManager cm = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());

            ((EditText) info.findViewById(R.id.PageInfo_Source)).setText("<html><head><title>Changed</title></head><body>c</body></html>");
            info.findViewById(R.id.PageInfo_ApplySourceBtn).performClick();
            Steps.dialogButton(R.id.Dialog_BtnOk);
            MainScreen.idle();
            assertTrue(ma.getShowingWindow().getNowPage().getHtml().contains("Changed"));
            assertTrue(shadowOf(ma.getWebView()).getLastLoadDataWithBaseURL().data.contains("Changed"));
        } finally {
            pages.stop();
        }
    }

    @Test
    public void leaveModeOpensAfterFiveIdleMinutesUnlessTurnedOff() {
        MainActivityZDLLQ ma = MainScreen.start();
        shadowOf(ma).getNextStartedActivity();
        ma.onUserInteraction();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        CommonFloatActivity leave = Steps.started(ma, CommonFloatActivity.class);
        assertTrue(leave.findViewById(android.R.id.content) != null);
        Steps.find(leave.getWindow().getDecorView(), android.widget.Button.class).performClick();
        assertTrue(leave.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(ma).edit().putBoolean("setting_LeaveMode", false).commit();
        ma.onUserInteraction();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        android.content.Intent next = shadowOf(ma).getNextStartedActivity();
        assertTrue(next == null || !CommonFloatActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
