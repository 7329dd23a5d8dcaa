/*
 * Covers navigation, the window list and bookmarks by clicking the buttons a user would. bottom
 * clicks a bottom bar button by id and runs the looper. showList clicks the window list button
 * only while that fragment is hidden, so calling it when the list is open does nothing. bookmarked
 * asks the bookmark database for a URL's id. Pages come from the PagesTest server, whose request
 * log shows when a reload or batch action really reached the network.
 */
package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.fragments.WindowsListFragment;
import com.pridalin.zdllq.script.ReloadScript;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.views.ViewPager;
import com.pridalin.zdllq.window.ZDWindow;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 4-6 of the browser: navigation, windows, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BrowserWindowsTest extends PagesTest {
    static void bottom(MainActivityZDLLQ ma, int id) {
        ma.getBottomBarFragment().getView().findViewById(id).performClick();
        // Idling after the click lets the work the button posts run before the test checks.
        MainScreen.idle();
    }

    static void showList(MainActivityZDLLQ ma) {
        if (ma.getSupportFragmentManager().findFragmentByTag("windowlist").isHidden()) {
            bottom(ma, R.id.bottombar_mutiwindows);
        }
    }

    static boolean bookmarked(MainActivityZDLLQ ma, String url) throws Exception {
        // Each call opens the database and closes it after one lookup.
        DbAdapter db = DbAdapter.getInstanse(ma).open();
        long id = db.getBookmarkIdFromUrl(url);
        db.close();
        // A negative id means no bookmark exists for that URL.
        return id >= 0;
    }

    @Test
    public void job4_backForwardReloadHomeBackKeyAndSwipe() throws Exception {
        String a = pages.page("/a", page("A"));
        String b = pages.page("/b", page("B"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        Ui.open(ma, b, "B");
        bottom(ma, R.id.bottombar_back);
        Ui.waitTitle(ma, "A");
        bottom(ma, R.id.bottombar_forward);
        Ui.waitTitle(ma, "B");
        // The request count before the reload; the reload must add exactly one request, for /b.
        int before = pages.requests.size();
        ma.getTopBarFragment().getView().findViewById(R.id.topbar_address_reload).performClick();
        assertTrue(MainScreen.waitFor(() -> pages.requests.size() == before + 1));
        // Logged as "GET /b": no query and no body.
        assertEquals("GET /b", pages.requests.get(before));

        // the back key closes the menu, then the window list, and only then goes back
        bottom(ma, R.id.bottombar_menu);
        Fragment menu = ma.getSupportFragmentManager().findFragmentByTag("menu");
        assertFalse(menu.isHidden());
        // onKeyDown is called directly with a back key down event; each press must close one
        // layer.
        ma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
        assertTrue(menu.isHidden());
        bottom(ma, R.id.bottombar_mutiwindows);
        Fragment list = ma.getSupportFragmentManager().findFragmentByTag("windowlist");
        assertFalse(list.isHidden());
        ma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
        assertTrue(list.isHidden());
        // Back with the window list open closed the list without navigating, so the window is
        // still on b.
        assertEquals(b, ma.getShowingWindow().getUrl());
        ma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Ui.waitTitle(ma, "A");

        // swiping to the pager's back page goes back, to its forward page goes forward
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) ma.getSupportFragmentManager()
                .findFragmentByTag("webview").getView()).getChildAt(0);
        // Item 2 is the forward page and item 0 the back page. Moving to them goes from A to B,
        // then back to A.
        pager.setCurrentItem(2);
        Ui.waitTitle(ma, "B");
        pager.setCurrentItem(0);
        Ui.waitTitle(ma, "A");

        // a page's forward/back link calls the bridge on the JavaBridge thread; a playing script refuses it
        Ui.fromPage(() -> Ui.bridge(ma).forward());
        Ui.waitTitle(ma, "B");
        // A ReloadScript is added and started, so the window counts as running a script.
        ma.getShowingWindow().getScriptManager().add(new ReloadScript());
        ma.getShowingWindow().getScriptManager().startRunScript();
        Ui.fromPage(() -> Ui.bridge(ma).back());
        // The refusal shows as a toast with the Script_CantDoWhenRunningScript text.
        assertTrue(MainScreen.waitFor(() -> ma.getString(R.string.Script_CantDoWhenRunningScript).equals(ShadowToast.getTextOfLatestToast())));
        // The script is stopped before the URL check; the refused back call left the window on b.
        ma.getShowingWindow().getScriptManager().stopRunning();
        assertEquals(b, ma.getShowingWindow().getUrl());

        bottom(ma, R.id.bottombar_home);
        // Home makes the showing window load ZDWindow.HomeUrl.
        assertTrue(MainScreen.waitFor(() -> ZDWindow.HomeUrl.equals(ma.getShowingWindow().getUrl())));
    }

    @Test
    public void job5_windowListNewSwitchCloseBatchAndLimit() throws Exception {
        String a = pages.page("/a", page("A"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        bottom(ma, R.id.bottombar_mutiwindows);
        WindowsListFragment frag = (WindowsListFragment) ma.getSupportFragmentManager().findFragmentByTag("windowlist");
        View list = frag.getView();
        list.findViewById(R.id.windows_list_addwindow_but).performClick();
        MainScreen.idle();
        // Dismissing the hint here keeps it from being the latest dialog that later presses would
        // act on.
        Ui.press(R.id.Dialog_BtnCancel); // the one-time hint: never notice again
        assertEquals(2, ma.getAllWindowsCount());
        // The new window is at index 1 and is the one shown.
        assertEquals(1, ma.getShowingWindowIndex());

        // the rows: "n.title" and the address; a tap switches, the close button closes
        frag.refreshWindowList(true);
        MainScreen.idle();
        ListView rows = list.findViewById(R.id.windows_listview);
        // A null convertView makes the adapter build a fresh row for window 0.
        View row0 = rows.getAdapter().getView(0, null, rows);
        // Rows number windows from 1, so window 0, titled A, reads "1.A".
        assertEquals("1.A", ((TextView) row0.findViewById(R.id.window_item_tv)).getText().toString());
        assertEquals(a, ((TextView) row0.findViewById(R.id.window_item_tv2)).getText().toString());
        // The list is reopened only if it was hidden, before the row is tapped.
        showList(ma);
        rows.performItemClick(row0, 0, 0);
        MainScreen.idle();
        assertEquals(0, ma.getShowingWindowIndex());
        assertEquals(a, ma.getShowingWindow().getUrl());

        // More 5: load a script file into the picked windows (both are picked by default)
        ZDScriptManager made = new ZDScriptManager(ma.getShowingWindow());
        made.add(new ReloadScript());
        // The file goes in the app's data directory returned by getAppDateDir.
        File f = new File(MyApp.getAppDateDir(), "batch.zds");
        FileUtils.writeStringToFile(f, made.toString(), "UTF-8");
        showList(ma);
        // Spinner item 5 starts FileBrowser to pick a file. Its result is then handed straight to
        // the fragment with request code 4 and the file's Uri.
        Ui.spinner(list.findViewById(R.id.windows_list_morebtn), 5);
        assertEquals(FileBrowser.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
        frag.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Ui.press(R.id.Dialog_BtnOk);
        // Each picked window's script manager must end up holding the one script from the file.
        assertTrue(MainScreen.waitFor(() -> ma.getAllWindows().get(0).getScriptManager().size() == 1
                && ma.getAllWindows().get(1).getScriptManager().size() == 1));

        // More 3: reload the picked windows
        int before = pages.requests.size();
        Ui.spinner(list.findViewById(R.id.windows_list_morebtn), 3);
        Ui.press(R.id.Dialog_BtnOk);
        // Any new request shows that at least one picked window reloaded.
        assertTrue(MainScreen.waitFor(() -> pages.requests.size() > before));

        // the limit is 3 windows; "临时新建" goes through the ad stand-in, which has no ad
        ma.newWindow();
        MainScreen.idle();
        assertEquals(3, ma.getAllWindowsCount());
        showList(ma);
        list.findViewById(R.id.windows_list_addwindow_but).performClick();
        MainScreen.idle();
        // At the limit the add button shows a dialog offering both choices; its text is the
        // failure message.
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("获取VIP") && Ui.dialogText().contains("临时新建"));
        // BtnMid is the "临时新建" choice.
        Ui.press(R.id.Dialog_BtnMid);
        // The looper runs 4 seconds of delayed posts, and the count must still be 3 afterwards.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, ma.getAllWindowsCount());

        // More 4: close the picked windows; the showing one is not picked by default
        showList(ma);
        Ui.spinner(list.findViewById(R.id.windows_list_morebtn), 4);
        ZDWindow showing = ma.getShowingWindow();
        Ui.press(R.id.Dialog_BtnOk);
        // Two of the three windows were picked and closed, leaving only the showing one.
        assertEquals(1, ma.getAllWindowsCount());
        // The very same window object is still showing.
        assertTrue(showing == ma.getShowingWindow());
        // the last window is never closed
        showList(ma);
        frag.refreshWindowList(true);
        MainScreen.idle();
        // After the batch close only one row is left; its close button is taken from a freshly
        // built view.
        View close = rows.getAdapter().getView(0, null, rows).findViewById(R.id.window_item_close_btn);
        close.performClick();
        // Close on the only window leaves the count at 1.
        assertEquals(1, ma.getAllWindowsCount());
    }

    @Test
    public void job6_bookmarkFromStarAndMenu() throws Exception {
        final String a = pages.page("/a", page("A"));
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, a, "A");
        CheckBox star = ma.getTopBarFragment().getView().findViewById(R.id.topbar_icon_star);
        // Checking the star opens a confirmation dialog; OK saves the bookmark.
        star.performClick();
        Ui.press(R.id.Dialog_BtnOk);
        assertTrue(bookmarked(ma, a));
        assertTrue(star.isChecked());
        // No press follows, so unchecking removes the bookmark without a dialog.
        star.performClick(); // unchecking removes it
        assertFalse(bookmarked(ma, a));
        assertFalse(star.isChecked());

        // The menu path opens the same kind of dialog, confirmed with OK.
        Ui.menu(ma, R.string.Menu_AddBookmark);
        Ui.press(R.id.Dialog_BtnOk);
        assertTrue(bookmarked(ma, a));
    }
}
