package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.pridalin.zdllq.window.ZDWindow;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Rules under the browser's jobs: WebView cookies taken into the window, night mode on a page. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest extends PagesTest {
    @Test
    public void followingALinkTakesThePagesCookiesWithTheirWholeValues() {
        String a = pages.page("/a", page("A"));
        String b = pages.page("/b", page("B"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        CookieManager.getInstance().setCookie(a, "tok=YWJj=="); // set by the page's scripts
        CookieManager.getInstance().setCookie(a, "k=a=b");
        shadowOf(ma.getWebView()).getWebViewClient().shouldOverrideUrlLoading(ma.getWebView(), b);
        Ui.waitTitle(ma, "B");
        Map<String, String> store = new HashMap<String, String>();
        for (Cookie c : ma.getShowingWindow().getCookieStore().getCookies()) store.put(c.getName(), c.getValue());
        assertEquals("YWJj==", store.get("tok"));
        assertEquals("a=b", store.get("k"));
    }

    @Test
    public void nightCssLeavesABackgroundPageWhenNightModeIsOffBeforeItShows() {
        String a = pages.page("/a", page("A"));
        final String b = pages.page("/b", page("B"));
        BrowserMoreTest.prefs().edit().putBoolean("setting_NightMode", true).commit();
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        final ZDWindow back = ma.newWindow(b, false);
        assertTrue(MainScreen.waitFor(() -> "B".equals(back.getTitle())));
        BrowserMoreTest.prefs().edit().putBoolean("setting_NightMode", false).commit();
        ma.showWindow(1);
        assertTrue(MainScreen.waitFor(() -> b.equals(Ui.shownUrl(ma))));
        assertFalse(Ui.shown(ma).contains("night.css"));
    }
}
