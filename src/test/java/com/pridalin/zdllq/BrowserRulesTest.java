package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.pridalin.zdllq.window.ZDWindow;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Rules under the browser's jobs: WebView cookies taken into the window, the page size limit, night mode on a page. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest extends PagesTest {
    @Test
    public void followingALinkTakesThePagesCookiesWithTheirWholeValues() {
        String a = pages.page("/a", page("A"));
        String b = pages.page("/b", page("B"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        // Both values contain '=' after the name's own '='. The asserts below therefore fail if
        // the pair is split anywhere but at its first '='.
        CookieManager.getInstance().setCookie(a, "tok=YWJj=="); // set by the page's scripts
        CookieManager.getInstance().setCookie(a, "k=a=b");
        // The shadow WebView runs no page, so the client's shouldOverrideUrlLoading is called
        // directly, as a tap on a link to b would. The cookies are expected in the window's store
        // after this navigation.
        shadowOf(ma.getWebView()).getWebViewClient().shouldOverrideUrlLoading(ma.getWebView(), b);
        Ui.waitTitle(ma, "B");
        Map<String, String> store = new HashMap<String, String>();
        // The cookies are keyed by name so each value can be checked whatever order getCookies
        // returns.
        for (Cookie c : ma.getShowingWindow().getCookieStore().getCookies()) store.put(c.getName(), c.getValue());
        assertEquals("YWJj==", store.get("tok"));
        assertEquals("a=b", store.get("k"));
    }

    @Test
    public void aPageSentWithoutItsLengthIsCutAtTheSizeLimit() throws Exception {
        // Port 0 lets the OS pick a free port. A separate server is used because TestPages always
        // sends the length.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // A length of 0 makes the JDK server use chunked transfer encoding, so the client
            // cannot know the size up front.
            ex.sendResponseHeaders(200, 0); // no Content-Length: chunked
            // The body is 600000 'x' characters plus the small html wrapper, well over the bound
            // the assert checks.
            ex.getResponseBody().write(page("Big", "x".repeat(600000)).getBytes("UTF-8"));
            ex.close();
        });
        chunked.start();
        try {
            final MainActivityZDLLQ ma = MainScreen.start();
            Ui.open(ma, "http://127.0.0.1:" + chunked.getAddress().getPort() + "/big", "Big");
            // The kept html must be under 510000 characters, which shows the body was cut rather
            // than read whole.
            assertTrue(ma.getShowingWindow().getNowPage().getHtml().length() < 510000);
        } finally {
            // stop(0) closes the server at once, even when the test failed.
            chunked.stop(0);
        }
    }

    @Test
    public void nightCssLeavesABackgroundPageWhenNightModeIsOffBeforeItShows() {
        String a = pages.page("/a", page("A"));
        final String b = pages.page("/b", page("B"));
        // Night mode is on while the main screen starts and while the background window loads b.
        BrowserMoreTest.prefs().edit().putBoolean("setting_NightMode", true).commit();
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        final ZDWindow back = ma.newWindow(b, false);
        assertTrue(MainScreen.waitFor(() -> "B".equals(back.getTitle())));
        BrowserMoreTest.prefs().edit().putBoolean("setting_NightMode", false).commit();
        // Index 1 is the background window made above. Night mode is now off, so the html it shows
        // must lack night.css.
        ma.showWindow(1);
        assertTrue(MainScreen.waitFor(() -> b.equals(Ui.shownUrl(ma))));
        assertFalse(Ui.shown(ma).contains("night.css"));
    }
}
