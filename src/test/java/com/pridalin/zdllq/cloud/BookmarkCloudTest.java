/*
 * Round-trips a bookmark through the cloud. The test adds one to the local database and saves it
 * from the bookmark screen's more menu to AppServer, where it appears under
 * /file/bookmarks/<userid>. It then clears the bookmarks and loads them back from the same menu.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;

import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.bookmarkhistory.BookmarkHistoryActivity;
import com.pridalin.zdllq.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class BookmarkCloudTest extends CloudTest {

    /**
     * Counts the stored bookmarks, closing the cursor so repeated polling leaves none open.
     */
    static int bookmarks(DbAdapter db) {
        Cursor c = db.fetchBookmarks();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Clicks item i of the more button's drop-down (a PopupWindow holding a ListView). */
    static void popupItem(int i) {
        // Robolectric records the latest PopupWindow on the application, and the drop-down's list
        // is that window's content view.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, i, i);
        MainScreen.idle();
    }

    @Test
    public void bookmarksAreSavedToAndLoadedFromTheCloud() throws Exception {
        startMain();
        String id = login();
        DbAdapter db = DbAdapter.getInstanse(ma);
        db.open();
        db.addBookmark("A", "http://a.example/");
        clickMenu(R.string.Menu_BookmarkHistory);
        BookmarkHistoryActivity bh = next(ma, BookmarkHistoryActivity.class);

        bh.findViewById(R.id.more_btn).performClick();
        popupItem(1); // save
        clickItem(0); // to the cloud
        URL backup = new URL(server.getBaseUrl() + "/file/bookmarks/" + id);
        // The upload runs in the background, so the backup URL is fetched until it answers 200.
        assertTrue(MainScreen.waitFor(() -> ((HttpURLConnection) backup.openConnection()).getResponseCode() == 200));

        db.open();
        db.clearBookmarks();
        bh.findViewById(R.id.more_btn).performClick();
        popupItem(2); // load
        clickItem(0); // from the cloud
        // One bookmark after clearing shows it came back from the cloud copy.
        assertTrue(MainScreen.waitFor(() -> bookmarks(db) == 1));
    }
}
