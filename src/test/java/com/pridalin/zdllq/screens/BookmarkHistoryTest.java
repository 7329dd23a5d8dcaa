/*
 * Drives the bookmark and history screen through its menus and dialogs on a fresh database per
 * test. It checks adding, opening, sorting, backing up, clearing, restoring, editing, copying and
 * deleting bookmarks, and recording, listing, pruning and deleting history. Steps opens screens
 * and taps popup items, dialog rows and buttons. Results are passed back by hand with
 * receiveResult, so the tests can check what the calling screen does with the returned intent.
 */
package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.TestPages;
import com.pridalin.zdllq.bookmarkhistory.BookmarkHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryTest {

    @Before
    public void setUp() {
        // Every test starts on an empty database, so counts and orders begin from known state.
        Steps.newDb();
    }

    @Test
    public void addedBookmarkOpensInANewWindow() {
        MainActivityZDLLQ ma = MainScreen.start();
        BookmarkHistoryActivity bh = Steps.menu(ma, R.string.Menu_BookmarkHistory, BookmarkHistoryActivity.class);
        bh.findViewById(R.id.more_btn).performClick();
        // Popup item 3 opens the add-bookmark dialog that is filled in next.
        Steps.popupItem(3);
        ((EditText) Steps.dialog().findViewById(R.id.EditBookmarkActivity_TitleValue)).setText("Site A");
        ((EditText) Steps.dialog().findViewById(R.id.EditBookmarkActivity_UrlValue)).setText("http://127.0.0.1:1/a");
        Steps.dialogButton(R.id.Dialog_BtnOk);
        ListView list = (ListView) bh.findViewById(R.id.bookmarkhistory_bookmark_listview);
        assertEquals(1, list.getCount());
        assertTrue(Steps.longClick(list, 0));
        Steps.dialogItem(1);
        assertTrue(bh.isFinishing());
        // Opening a bookmark finishes this screen with RESULT_OK. The main screen does the
        // opening.
        assertEquals(Activity.RESULT_OK, shadowOf(bh).getResultCode());
        int before = ma.getAllWindows().size();
        // Hands the result back to the main screen as if the bookmark screen had returned
        // normally.
        shadowOf(ma).receiveResult(bh.getIntent(), Activity.RESULT_OK, shadowOf(bh).getResultIntent());
        MainScreen.idle();
        assertEquals(before + 1, ma.getAllWindows().size());
        assertEquals("http://127.0.0.1:1/a", ma.getShowingWindow().getUrl());
    }

    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) list.getItemAtPosition(i);
            // Column 1 of the cursor is the title. The joined string shows the list order, for
            // example "a;c;b;".
            sb.append(c.getString(1)).append(';');
        }
        return sb.toString();
    }

    private static void more(Activity a, int item) {
        a.findViewById(R.id.more_btn).performClick();
        Steps.popupItem(item);
    }

    @Test
    public void moreSortsSavesClearsAndLoadsBack() throws Exception {
        MainActivityZDLLQ ma = MainScreen.start();
        DbAdapter db = DbAdapter.getInstanse(ma).open();
        db.addBookmark("b", "http://127.0.0.1:1/c", "2020-01-01T00:00:01.000");
        db.addBookmark("c", "http://127.0.0.1:1/a", "2020-01-01T00:00:02.000");
        // Dates rise in the order b, c, a, so newest first gives a;c;b.
        db.addBookmark("a", "http://127.0.0.1:1/b", "2020-01-01T00:00:03.000");
        final BookmarkHistoryActivity bh = Steps.menu(ma, R.string.Menu_BookmarkHistory, BookmarkHistoryActivity.class);
        final ListView list = (ListView) bh.findViewById(R.id.bookmarkhistory_bookmark_listview);
        assertEquals("a;c;b;", titles(list)); // newest first by default
        more(bh, 4);
        Steps.dialogItem(1);
        assertEquals("a;b;c;", titles(list));
        // c;a;b matches the URLs /a, /b, /c, so this order follows URL rather than title.
        Steps.dialogItem(0);
        assertEquals("c;a;b;", titles(list));

        more(bh, 1);
        Steps.dialogItem(1); // local file
        Steps.dialogButton(R.id.Dialog_BtnOk);
        final File bak = new File(MyApp.getAppDir(), "bookmarks.bak");
        // The backup is written asynchronously, so this waits until the file has content.
        assertTrue(MainScreen.waitFor(() -> bak.length() > 0));
        assertEquals(3, new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(bak.toPath()), "UTF-8")).length());

        more(bh, 0);
        Steps.dialogButton(R.id.Dialog_BtnOk);
        assertEquals(0, list.getCount());
        // Added after the clear, so after the restore the list should hold the three restored
        // bookmarks plus this one.
        db.addBookmark("d", "http://127.0.0.1:1/d");

        more(bh, 2);
        Steps.dialogItem(1); // local file, picked in the file browser
        FileBrowser fb = Steps.started(bh, FileBrowser.class);
        ListView files = (ListView) fb.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < files.getCount(); i++) {
            // Finds the backup's row by comparing the list item with the File itself.
            if (bak.equals(files.getItemAtPosition(i))) row = i;
        }
        assertTrue(row >= 0);
        Steps.click(files, row);
        shadowOf(bh).receiveResult(fb.getIntent(), Activity.RESULT_OK, shadowOf(fb).getResultIntent());
        assertTrue(MainScreen.waitFor(() -> list.getCount() == 4));
        // URL order still applies: /a, /b, /c, /d gives c;a;b;d.
        assertEquals("c;a;b;d;", titles(list));
    }

    private static int historyRows(DbAdapter db, String url) {
        // Column 2 is the URL. A null url counts every row.
        android.database.Cursor c = db.fetchHistory(1);
        int n = 0;
        while (c.moveToNext()) if (url == null || url.equals(c.getString(2))) n++;
        c.close();
        return n;
    }

    @Test
    public void loadedPageIsRecordedListedAndOldOnesPruned() throws Exception {
        final MainActivityZDLLQ ma = MainScreen.start();
        final DbAdapter db = DbAdapter.getInstanse(ma).open();
        android.content.ContentValues old = new android.content.ContentValues();
        old.put("title", "old");
        old.put("url", "http://127.0.0.1:1/old");
        old.put("last_visited_date", "2000-01-01T10:00:00.000");
        // Written with raw SQL to bypass DbAdapter, with a visit date in 2000 so the row counts as
        // old.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(ma.getDatabasePath("ZDLLQ").getPath(), null, 0);
        sql.insert("HISTORY", null, old);
        sql.close();
        assertEquals(1, historyRows(db, null));

        TestPages pages = new TestPages();
        try {
            final String url = pages.page("/h", "<html><head><title>Page H</title></head><body>h</body></html>");
            ma.getShowingWindow().clickEnterSite(url);
            assertTrue(MainScreen.waitFor(() -> historyRows(db, url) == 1));
            assertTrue(MainScreen.waitFor(() -> historyRows(db, null) == 1)); // the old row is pruned

            BookmarkHistoryActivity bh = Steps.menu(ma, R.string.Menu_BookmarkHistory, BookmarkHistoryActivity.class);
            bh.findViewById(R.id.bookmarkhistory_history_but).performClick();
            final ListView list = (ListView) bh.findViewById(R.id.bookmarkhistory_history_listview);
            final int header = list.getHeaderViewsCount();
            // Only data rows are counted, so header and footer views are left out.
            assertTrue(MainScreen.waitFor(() -> list.getCount() - header - list.getFooterViewsCount() == 1));
            assertTrue(((android.widget.RadioButton) bh.findViewById(R.id.bookmarkhistory_history_but)).isChecked());
            Steps.click(list, header);
            assertTrue(bh.isFinishing());
            // Clicking a history row finishes with that page's URL as the result data.
            assertEquals(url, shadowOf(bh).getResultIntent().getDataString());
            // The row title comes from the page's <title>, not from its URL.
            assertEquals("Page H", ((android.widget.TextView) list.getChildAt(header).findViewById(R.id.HistoryRow_Title)).getText().toString());

            db.postAddHistory("other", "http://127.0.0.1:1/other", null);
            // postAddHistory writes asynchronously, so the count is awaited.
            assertTrue(MainScreen.waitFor(() -> historyRows(db, null) == 2));
            Steps.longClick(list, header);
            Steps.dialogItem(3); // delete
            // The long-pressed row was the loaded page. Only that row goes, and "other" stays.
            assertEquals(0, historyRows(db, url));
            assertEquals(1, historyRows(db, null));
            more(bh, 0); // clear
            Steps.dialogButton(R.id.Dialog_BtnOk);
            assertEquals(0, historyRows(db, null));
            more(bh, 0); // nothing left to clear
            // Clearing an empty history shows the empty-list toast and no dialog.
            assertEquals(bh.getString(R.string.Commons_EmptyList), ShadowToast.getTextOfLatestToast());
        } finally {
            pages.stop();
        }
    }

    private static void fill(String title, String url) {
        ((EditText) Steps.dialog().findViewById(R.id.EditBookmarkActivity_TitleValue)).setText(title);
        ((EditText) Steps.dialog().findViewById(R.id.EditBookmarkActivity_UrlValue)).setText(url);
        Steps.dialogButton(R.id.Dialog_BtnOk);
    }

    @Test
    public void rowMenuEditsWithChecksCopiesAndDeletes() {
        MainActivityZDLLQ ma = MainScreen.start();
        DbAdapter.getInstanse(ma);
        BookmarkHistoryActivity bh = Steps.menu(ma, R.string.Menu_BookmarkHistory, BookmarkHistoryActivity.class);
        more(bh, 3);
        fill("Site", "http://127.0.0.1:1/s");
        ListView list = (ListView) bh.findViewById(R.id.bookmarkhistory_bookmark_listview);
        Steps.longClick(list, 0);
        Steps.dialogItem(2); // edit
        fill("", "http://127.0.0.1:1/s");
        // An empty title is rejected with a toast, and the dialog stays open for another try.
        assertEquals(bh.getString(R.string.Toast_EditBookmark_TitleError), ShadowToast.getTextOfLatestToast());
        assertTrue(Steps.dialog().isShowing());
        fill("Site 2", "http://");
        assertEquals(bh.getString(R.string.Toast_EditBookmark_UrlError), ShadowToast.getTextOfLatestToast());
        fill("Site 2", "127.0.0.1:1/t");
        assertFalse(Steps.dialog().isShowing());
        assertEquals("Site 2;", titles(list));
        assertEquals("http://127.0.0.1:1/t", ((android.database.Cursor) list.getItemAtPosition(0)).getString(2));

        Steps.longClick(list, 0);
        Steps.dialogItem(3); // copy
        android.content.ClipboardManager cm = (android.content.ClipboardManager) bh.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:1/t", cm.getPrimaryClip().getItemAt(0).getText().toString());

        Steps.longClick(list, 0);
        Steps.dialogItem(4); // delete, after a confirm
        // The row is still there until the confirm dialog's OK is pressed.
        assertEquals(1, list.getCount());
        Steps.dialogButton(R.id.Dialog_BtnOk);
        assertEquals(0, list.getCount());
        more(bh, 1); // nothing to save
        // Saving with no bookmarks shows the empty-list toast instead of writing a backup.
        assertEquals(bh.getString(R.string.Commons_EmptyList), ShadowToast.getTextOfLatestToast());
    }
}
