/*
 * Robolectric tests on top of PagesTest, whose pages server returns the URL of each page it is
 * given and records the requests it gets. Each test starts the main activity with MainScreen.start
 * and drives it with Ui helpers that open menu entries, press dialog buttons by id, and read the
 * shown HTML and the clipboard. Asynchronous page loads and disk writes are awaited with
 * MainScreen.waitFor or Ui.waitTitle. The tests share state through the default SharedPreferences
 * and through files under MyApp.getAppDateDir(), such as windows_cache_dir, which the exit and
 * restore steps read and write.
 */
package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridalin.zdllq.script.ClickScript;
import com.pridalin.zdllq.script.EnterSiteScript;
import com.pridalin.zdllq.script.ReloadScript;
import com.pridalin.zdllq.window.ZDWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/** Jobs 7-12 of the browser: auto reload and recording, page info and menus, downloads and the
 *  bridge, restore and background, display settings and window settings, exit. */
@RunWith(RobolectricTestRunner.class)
public class BrowserMoreTest extends PagesTest {
    /**
     * The default preferences of the test application, where the app's settings keys such as
     * autoreload_time and setting_fullscreen are read from.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void job7_recordScriptFromBrowsingThenAutoReloadFromTheMenu() {
        String a = pages.page("/a", page("A", "<a href='/b'>b</a>"));
        pages.page("/b", page("B", "b"));
        final MainActivityZDLLQ ma = MainScreen.start();
        // Starting recording also opens a help dialog, which the next press dismisses.
        Ui.menu(ma, R.string.Menu_RecordScript);
        assertTrue(ma.getShowingWindow().isRecording());
        Ui.press(R.id.Dialog_BtnCancel); // help: never notice
        // The recording badge is the parent of the close button inside center_context; its
        // visibility shows whether recording is on.
        View badge = ((android.view.ViewGroup) ma.findViewById(R.id.center_context)).findViewById(R.id.close_btn);
        assertEquals(View.VISIBLE, ((View) badge.getParent()).getVisibility());

        ma.getShowingWindow().clickEnterSite(a);
        Ui.waitTitle(ma, "A");
        // Calling the client's shouldOverrideUrlLoading directly stands in for tapping the link,
        // so recording captures an EnterSiteScript for the typed site and a ClickScript for the
        // link.
        shadowOf(ma.getWebView()).getWebViewClient().shouldOverrideUrlLoading(ma.getWebView(), pages.url("/b"));
        Ui.waitTitle(ma, "B");
        assertEquals(2, ma.getShowingWindow().getScriptManager().size());
        assertTrue(ma.getShowingWindow().getScriptManager().get(0) instanceof EnterSiteScript);
        assertTrue(ma.getShowingWindow().getScriptManager().get(1) instanceof ClickScript);
        badge.performClick(); // the badge's close stops recording
        assertFalse(ma.getShowingWindow().isRecording());
        assertEquals(View.GONE, ((View) badge.getParent()).getVisibility());

        Ui.menu(ma, R.string.Menu_AutoReload);
        // The count field is found by a tag equal to the reload-time string.
        EditText times = Ui.dialog().getWindow().getDecorView().findViewWithTag(ma.getString(R.string.Script_ReloadTime));
        times.setText("3");
        Ui.press(R.id.Dialog_BtnOk);
        // The second OK agrees to clear the recorded list, which is why a single ReloadScript is
        // left afterwards.
        Ui.press(R.id.Dialog_BtnOk); // clear the recorded list first
        assertEquals(3, prefs().getInt("autoreload_time", 0));
        assertEquals(1, ma.getShowingWindow().getScriptManager().size());
        assertTrue(ma.getShowingWindow().getScriptManager().get(0) instanceof ReloadScript);
        assertTrue(ma.isScriptListFragmentShowed());
        // The third OK runs the list at once; it is stopped so the test does not end with a script
        // running.
        Ui.press(R.id.Dialog_BtnOk); // run now
        assertTrue(ma.getShowingWindow().getScriptManager().isRunningScript());
        ma.getShowingWindow().getScriptManager().stopRunning();
    }

    @Test
    public void job8_pageInfoCopyApplyLongPressMenuAndCopyBar() {
        String a = pages.page("/a", page("A", "<p>text of A</p><a href='/b'>b</a>"));
        String b = pages.page("/b", page("B", "b"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        // Entry 0 of the more spinner starts the page info activity.
        Ui.spinner(ma.getTopBarFragment().getView().findViewById(R.id.topbar_icon_more), 0);
        Intent info = shadowOf(ma).getNextStartedActivity();
        // Recreated right after setup, so the fields below must survive the restart.
        CommonActivity ca = Robolectric.buildActivity(CommonActivity.class, info).setup().recreate().get(); // as on rotation
        assertFalse(ca.isFinishing());
        assertEquals("A", ((TextView) ca.findViewById(R.id.PageInfo_Name)).getText().toString());
        assertEquals(a, ((TextView) ca.findViewById(R.id.PageInfo_Address)).getText().toString());
        ca.findViewById(R.id.PageInfo_CopyAddressBtn).performClick();
        assertEquals(a, Ui.clip());
        ((EditText) ca.findViewById(R.id.PageInfo_Source)).setText(page("A", "edited source"));
        ca.findViewById(R.id.PageInfo_ApplySourceBtn).performClick();
        // Confirming the apply loads the edited source into the web view and into the window's
        // stored page HTML.
        Ui.press(R.id.Dialog_BtnOk);
        assertTrue(MainScreen.waitFor(() -> Ui.shown(ma).contains("edited source")));
        assertTrue(ma.getShowingWindow().getNowPage().getHtml().contains("edited source"));

        // the copy bar as the selection reports itself; copy all takes the page's text
        ma.getBottomBarFragment().startSelection();
        MainScreen.idle();
        View copyAll = ma.getBottomBarFragment().getView().findViewById(R.id.bottombar_copylayout_copyall);
        copyAll.performClick();
        // Trimmed because the copied page text may carry surrounding whitespace.
        assertEquals("edited source", Ui.clip().trim());
    }

    @Test
    public void job9_downloadPageReachesDownloadManagerAndErrorPageDetailsShowFromTheBridgeThread() throws Exception {
        // Served as a zip, the link shows a download page that names the file and calls
        // local_obj.download with its URL.
        final String zip = pages.file("/files/pack.zip", "application/zip", "PK");
        final MainActivityZDLLQ ma = MainScreen.start();
        ma.getShowingWindow().clickEnterSite(zip);
        assertTrue(MainScreen.waitFor(() -> Ui.shown(ma) != null && Ui.shown(ma).contains("pack.zip")));
        assertTrue(Ui.shown(ma).contains("local_obj.download('" + zip + "')"));
        // Ui.fromPage makes the bridge call the way the page would, and it must leave exactly one
        // request with the download manager.
        Ui.fromPage(() -> Ui.bridge(ma).download(zip));
        DownloadManager dm = (DownloadManager) ma.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // a download link the download manager can't take goes to another app; none takes ftp here
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.bridge(ma).download("ftp://127.0.0.1/pack.zip");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // an unreachable address gives the error page, whose details link calls local_obj.alert
        ma.getShowingWindow().clickEnterSite("http://127.0.0.1:1/none");
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().getNowPage() != null
                && ma.getShowingWindow().getNowPage().isLoadErrorPage() && Ui.shown(ma).contains("local_obj.alert(")));
        assertTrue(Ui.shown(ma).contains("<a onclick="));
        // The details text arrives URL-encoded; the dialog shows it decoded, and its cancel button
        // copies that text.
        Ui.fromPage(() -> Ui.bridge(ma).alert("错误详情", "refused%20here"));
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("refused here"));
        Ui.press(R.id.Dialog_BtnCancel); // copy
        assertEquals("refused here", Ui.clip());
    }

    /**
     * Exits through the menu; the checkbox with tag "checkbox" chooses whether windows are
     * restored on the next start.
     */
    static void exitFromMenu(MainActivityZDLLQ ma, boolean restore) {
        Ui.menu(ma, R.string.Menu_Exit);
        android.widget.CheckBox cb = Ui.dialog().getWindow().getDecorView().findViewWithTag("checkbox");
        cb.setChecked(restore);
        Ui.press(R.id.Dialog_BtnOk);
        assertTrue(ma.isFinishing()); // onDestroy (System.exit) is never let run here
    }

    @Test
    public void job10_windowsRestoreAfterExitOrKillLeaveModeAndWakeLock() throws Exception {
        String a = pages.page("/a", page("A", "a"));
        String b = pages.page("/b", page("B", "b"));
        MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        // Opening a new window shows a dialog, which is cancelled before B's title is awaited.
        ma.newWindow(b);
        MainScreen.idle();
        Ui.press(R.id.Dialog_BtnCancel);
        Ui.waitTitle(ma, "B");
        exitFromMenu(ma, true);

        // After an exit with restore, the next start brings back both windows in order and shows
        // the restore toast.
        final MainActivityZDLLQ ma2 = MainScreen.start();
        assertEquals(2, ma2.getAllWindowsCount());
        assertEquals(ma2.getString(R.string.Commons_RestoreWindowSuc), ShadowToast.getTextOfLatestToast());
        assertTrue(MainScreen.waitFor(() -> "A".equals(ma2.getAllWindows().get(0).getTitle())
                && "B".equals(ma2.getAllWindows().get(1).getTitle())));

        // what the app does when it goes to the background; a start after a kill restores it
        ma2.saveAllWindowInfoInBg();
        final File cache = new File(MyApp.getAppDateDir(), "windows_cache_dir");
        assertTrue(MainScreen.waitFor(() -> cache.list() != null && cache.list().length == 2));
        // A start after the background save, without another menu exit, asks through a dialog
        // whether to restore after being killed.
        MainActivityZDLLQ ma3 = MainScreen.start();
        assertEquals(2, ma3.getAllWindowsCount());
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(ma3.getString(R.string.Commons_RestoreWindowAfterKilled)));
        Ui.press(R.id.Dialog_BtnOk);
        // Exiting without restore makes the next start open a single window.
        exitFromMenu(ma3, false);
        ActivityController<MainActivityZDLLQ> c = Robolectric.buildActivity(MainActivityZDLLQ.class,
                new Intent().setClassName("com.pridalin.zdllq", MainActivityZDLLQ.class.getName())).setup();
        MainActivityZDLLQ ma4 = c.get();
        MainScreen.idle();
        assertEquals(1, ma4.getAllWindowsCount());

        // five idle minutes open leave mode
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Intent leave = shadowOf(ma4).getNextStartedActivity();
        while (leave != null && !CommonFloatActivity.class.getName().equals(leave.getComponent().getClassName())) {
            leave = shadowOf(ma4).getNextStartedActivity();
        }
        assertNotNull(leave);
        CommonFloatActivity leaveMode = Robolectric.buildActivity(CommonFloatActivity.class, leave).setup().get();
        java.util.ArrayList<View> back = new java.util.ArrayList<View>();
        leaveMode.getWindow().getDecorView().findViewsWithText(back, "Return", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(leaveMode.isFinishing());
        // turned off in the settings, it does not open
        while (shadowOf(ma4).getNextStartedActivity() != null) { }
        PreferenceManager.getDefaultSharedPreferences(ma4).edit().putBoolean("setting_LeaveMode", false).commit();
        // A user interaction, followed by six idle minutes, more than the five that opened leave
        // mode before.
        ma4.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        for (Intent next; (next = shadowOf(ma4).getNextStartedActivity()) != null; ) {
            assertFalse(CommonFloatActivity.class.getName().equals(next.getComponent().getClassName()));
        }

        // a running script keeps the device awake while the app is paused
        ma4.getShowingWindow().getScriptManager().add(new ReloadScript());
        ma4.getShowingWindow().getScriptManager().startRunScript();
        // Pausing while a script runs must leave the latest wake lock held.
        c.pause();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ma4.getShowingWindow().getScriptManager().stopRunning();
    }

    @Test
    public void job11_fullScreenNightImagesTextSizeAndWindowProxyAndUa() {
        String a = pages.page("/a", page("A", "a"));
        pages.page("/p", page("Proxied", "p"));
        // Written before the start, so the activity reads them as it comes up.
        prefs().edit().putBoolean("setting_fullscreen", true).putBoolean("setting_NightMode", true)
                .putString("setting_textsize", "LARGEST").putBoolean("setting_imageload", false).commit();
        final MainActivityZDLLQ ma = MainScreen.start();
        assertTrue((ma.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WebSettings.TextSize.LARGEST, ma.getWebView().getSettings().getTextSize());
        // Image loading is applied through checkImageLoad, and the assertion follows that call.
        ma.checkImageLoad();
        assertFalse(ma.getWebView().getSettings().getLoadsImagesAutomatically());
        Ui.open(ma, a, "A");
        // Night mode adds night.css to the page as shown.
        assertTrue(Ui.shown(ma).contains("night.css"));

        ZDWindow w = ma.getShowingWindow();
        w.getSetting().setUA("TestUA/1.0");
        w.getSetting().setProxy("127.0.0.1", Integer.parseInt(pages.url("").replaceAll(".*:", "")));
        // A .invalid host can reach the page only through the window's proxy.
        w.clickEnterSite("http://proxied.invalid/p");
        Ui.waitTitle(ma, "Proxied");
        assertEquals("TestUA/1.0", ma.getWebView().getSettings().getUserAgentString());
    }

    @Test
    public void job12_exitFromBackKeyAfterThePraisePromptAndFromTheMenu() {
        // With launchAppTime at 30, the back key first asks for a rating; answering not now moves
        // askPraiseMeTime to 60.
        prefs().edit().putInt("launchAppTime", 30).commit();
        final MainActivityZDLLQ ma = MainScreen.start();
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().isPageInit()));
        ma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
        assertTrue(Ui.dialogText().contains(ma.getString(R.string.Commons_PleasePraiseMe)));
        Ui.press(R.id.Dialog_BtnCancel); // not now: the exit question follows
        assertEquals(60, prefs().getInt("askPraiseMeTime", 0));
        assertTrue(Ui.dialogText().contains(ma.getString(R.string.Commons_ExitAppAsk)));
        Ui.press(R.id.Dialog_BtnCancel);
        assertFalse(ma.isFinishing());

        exitFromMenu(ma, true);
        // A menu exit marks isNormalExit, leaves one cache file for the single window, and ends
        // with isDestroy true.
        assertTrue(prefs().getBoolean("isNormalExit", false));
        File[] cached = new File(MyApp.getAppDateDir(), "windows_cache_dir").listFiles();
        assertEquals(1, cached.length);
        assertTrue(ma.isDestroy());
    }
}
