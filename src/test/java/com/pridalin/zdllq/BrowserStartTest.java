/*
 * Plays a cold start as a launcher makes it. The StartScreen splash is built with a launcher
 * intent, its main looper is run, and the intent it starts next is used to build
 * MainActivityZDLLQ. The test then checks each fragment by tag, the WebView's type, the shadow and
 * progress views, and that exactly one window exists. Last, it checks that this window shows the
 * home page the splash unpacked.
 */
package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ProgressBar;

import com.pridalin.zdllq.fragments.WebViewFragment;
import com.pridalin.zdllq.views.ShadowView;
import com.pridalin.zdllq.window.ZDWebView;
import com.pridalin.zdllq.window.ZDWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start as the launcher makes it, behind the licence check: splash, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {

    @Test
    public void launcherStartShowsMainScreenWithAllPartsAndTheHomePage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pridalin.zdllq", StartScreen.class.getName());
        StartScreen splash = Robolectric.buildActivity(StartScreen.class, launch).setup().get();
        // Idling lets the splash run its posted work, including starting the next activity, before
        // that intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building from the splash's own intent keeps whatever extras it passes.
        final MainActivityZDLLQ ma = Robolectric.buildActivity(MainActivityZDLLQ.class, next).setup().get();
        MainScreen.idle();

        FragmentManager fm = ma.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("topbar").getView().findViewById(R.id.topbar_address_but));
        assertTrue(((WebViewFragment) fm.findFragmentByTag("webview")).getView() != null);
        assertTrue(ma.getWebView() instanceof ZDWebView);
        assertNotNull(fm.findFragmentByTag("scriptlist").getView());
        assertTrue(ma.findViewById(R.id.shadow_View) instanceof ShadowView);
        // The menu and window list fragments exist from the start but begin hidden.
        assertTrue(fm.findFragmentByTag("menu").isHidden());
        assertTrue(fm.findFragmentByTag("windowlist").isHidden());
        assertNotNull(fm.findFragmentByTag("bottombar").getView().findViewById(R.id.bottombar_home));
        assertTrue(ma.findViewById(android.R.id.progress) instanceof ProgressBar);
        assertEquals(1, ma.getAllWindowsCount());

        // the home page that the splash put in place is what the one window shows
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().isPageInit()));
        assertEquals(ZDWindow.HomeUrl, ma.getShowingWindow().getUrl());
        assertFalse(ma.getShowingWindow().getNowPage().isLoadErrorPage());
        // The shown html must contain this text from the home page file.
        assertTrue(Ui.shown(ma).contains("自动浏览器"));
    }
}
