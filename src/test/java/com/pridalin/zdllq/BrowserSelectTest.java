/*
 * Tests the page's long-press menus and text selection with its copy bar. longPress sets the
 * shadow WebView's hit test result, calls its long-click listener and returns the popup the app
 * showed. items reads the popup's labels; pick clicks one and checks the popup closed. Selection
 * is driven as the page's script would drive it: Ui.fromPage calls the bridge's startSelectionMode
 * and selectionChanged off the main thread, then the copy bar's buttons are clicked on the bottom
 * bar.
 */
package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pridalin.zdllq.window.ZDWebView;
import com.pridalin.zdllq.window.ZDWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** Job 8 of the browser: the long-press menus in the page, select text and its copy bar. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSelectTest extends PagesTest {
    /** A long press on the page at what type/extra (WebView.HitTestResult) says; returns the menu shown.
     *  WebView.performLongClick goes to the Chromium provider, which calls the View's listener; the
     *  shadow's provider answers false, so the listener is called here as the provider would. */
    static PopupWindow longPress(ZDWebView wv, int type, String extra) {
        // The listener reads this result to choose the menu. An anchor type with a URL gives the
        // link menu; UNKNOWN_TYPE gives the no-link menu.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // The listener must return true to take the press; the edit box case in the first test
        // expects false instead.
        assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
        // Running the main looper lets any posted work that shows the popup happen before it is
        // looked up.
        MainScreen.idle();
        // The most recently shown popup of the application is taken as the menu.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw;
    }

    static String[] items(PopupWindow pw) {
        // The content view is cast to a ListView; each adapter item's toString is its label.
        ListView list = (ListView) pw.getContentView();
        String[] s = new String[list.getAdapter().getCount()];
        for (int i = 0; i < s.length; i++) s[i] = list.getAdapter().getItem(i).toString();
        return s;
    }

    static void pick(PopupWindow pw, int which) {
        ListView list = (ListView) pw.getContentView();
        // No row view is laid out, so null is passed, with which as both position and id.
        list.performItemClick(null, which, which);
        MainScreen.idle();
        // Every pick must close the menu.
        assertFalse(pw.isShowing());
    }

    @Test
    public void linkMenuOpensInBackgroundAndNoLinkMenuClosesTheWindow() {
        String a = pages.page("/a", page("A", "<a href='/b'>b</a>"));
        String b = pages.page("/b", page("B", "b"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        ZDWindow first = ma.getShowingWindow();

        PopupWindow link = longPress(ma.getWebView(), WebView.HitTestResult.SRC_ANCHOR_TYPE, b);
        // Compared with the string array resource, so the labels and their order match the app's
        // own list.
        assertEquals(Arrays.asList(ma.getResources().getStringArray(R.array.Page_Link_LongClick)),
                Arrays.asList(items(link)));
        pick(link, 0); // open in background window
        assertEquals(2, ma.getAllWindowsCount());
        // Reference equality: opening in the background keeps the same window object showing.
        assertTrue(first == ma.getShowingWindow());
        final ZDWindow second = ma.getAllWindows().get(1);
        assertTrue(MainScreen.waitFor(() -> "B".equals(second.getTitle())));

        PopupWindow noLink = longPress(ma.getWebView(), WebView.HitTestResult.UNKNOWN_TYPE, null);
        assertEquals(Arrays.asList(ma.getResources().getStringArray(R.array.Page_NoLink_LongClick)),
                Arrays.asList(items(noLink)));
        // Closing the showing first window leaves one window and makes second the shown one.
        pick(noLink, 2); // close this window
        assertEquals(1, ma.getAllWindowsCount());
        assertTrue(second == ma.getShowingWindow());

        // a long press in an edit box is left to the WebView
        shadowOf(ma.getWebView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        // For EDIT_TEXT_TYPE the listener returns false, leaving the press to the WebView.
        assertFalse(shadowOf(ma.getWebView()).getOnLongClickListener().onLongClick(ma.getWebView()));
    }

    static View copyBar(MainActivityZDLLQ ma) {
        // The copy bar's goto button; null once the copy layout is no longer in the bottom bar's
        // view.
        return ma.getBottomBarFragment().getView().findViewById(R.id.bottombar_copylayout_goto);
    }

    @Test
    public void selectTextPutsTheScriptInThePageAndTheCopyBarCopiesGoesAndCancels() throws Exception {
        String a = pages.page("/a", page("A", "<p>some words</p><a href='/b'>b</a>"));
        String b = pages.page("/b", page("B", "b"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        final ZDWebView wv = ma.getWebView();

        pick(longPress(wv, WebView.HitTestResult.UNKNOWN_TYPE, null), 1); // select text
        // The select-text pick loads a javascript: URL calling zdSel.start( into the page. The
        // message argument shows the URL on failure.
        assertTrue(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getLastLoadedUrl().startsWith("javascript:")
                && shadowOf(wv).getLastLoadedUrl().contains("zdSel.start("));
        Ui.fromPage(() -> Ui.bridge(ma).startSelectionMode());
        // The same six comma-separated numbers are passed in every selectionChanged call of this
        // test.
        Ui.fromPage(() -> Ui.bridge(ma).selectionChanged("words", "10,20,36,60,20,36"));
        assertTrue(wv.isInSelectionMode());
        // "words" is not an address, so goto stays disabled.
        assertFalse(copyBar(ma).isEnabled()); // goto only for an address
        ma.getBottomBarFragment().getView().findViewById(R.id.bottombar_copylayout_copy).performClick();
        MainScreen.idle();
        // Copy puts the selected text on the clipboard and ends selection mode.
        assertEquals("words", Ui.clip());
        assertFalse(wv.isInSelectionMode());
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("zdSel.clear()"));
        assertEquals(null, copyBar(ma)); // the bar has slid away

        // a tap on a link while selecting only ends the selection
        pick(longPress(wv, WebView.HitTestResult.SRC_ANCHOR_TYPE, b), 4);
        Ui.fromPage(() -> Ui.bridge(ma).startSelectionMode());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, b);
        MainScreen.idle();
        assertFalse(wv.isInSelectionMode());
        // The title is still A, so the link to b was not followed.
        assertEquals("A", ma.getShowingWindow().getTitle());

        // an address selected: goto opens it in a new window
        pick(longPress(wv, WebView.HitTestResult.UNKNOWN_TYPE, null), 1);
        Ui.fromPage(() -> Ui.bridge(ma).startSelectionMode());
        // b is a full http URL, so goto becomes enabled.
        Ui.fromPage(() -> Ui.bridge(ma).selectionChanged(b, "10,20,36,60,20,36"));
        assertTrue(copyBar(ma).isEnabled());
        copyBar(ma).performClick();
        MainScreen.idle();
        // Goto opened the address in a second window and ended the selection in the first.
        assertEquals(2, ma.getAllWindowsCount());
        assertFalse(wv.isInSelectionMode());
        // waitTitle checks the showing window, so the new window is the one shown.
        Ui.waitTitle(ma, "B");

        // cancel ends the selection without copying
        pick(longPress(wv, WebView.HitTestResult.UNKNOWN_TYPE, null), 1);
        Ui.fromPage(() -> Ui.bridge(ma).startSelectionMode());
        Ui.fromPage(() -> Ui.bridge(ma).selectionChanged("b", "10,20,36,60,20,36"));
        ma.getBottomBarFragment().getView().findViewById(R.id.bottombar_copylayout_cancle).performClick();
        MainScreen.idle();
        assertFalse(wv.isInSelectionMode());
        // The clipboard still holds "words" from the earlier copy, so cancel with "b" selected
        // copied nothing.
        assertEquals("words", Ui.clip());
    }
}
