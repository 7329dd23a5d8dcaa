/*
 * Tests the script shop against rows inserted by script(): listing, search by name and label, type
 * and price filters with sorting, buying and rating, the user's downloads, owner edit and delete,
 * and one uploader's list. A row's date equals its id, so a higher id is newer, and lists run
 * newest first, ten to a page. XListView adds header and footer rows, which count and names leave
 * out. Points are read back as the sum of a user's pointchange rows.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.ScriptDetailActivity;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.ScriptShopActivity;
import com.pridalin.zdllq.model.ShopScript;
import com.pridalin.zdllq.views.MySpinnerButton;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTest extends CloudTest {

    /**
     * The id doubles as the date, and labels are tag plus id mod 3, so ids 3, 6, 9 and 12 share
     * tag0. The path matches where uploads go under /file.
     */
    void script(long id, String userid, String name, int price) throws Exception {
        server.insert(new JSONObject().put("FType", "script").put("id", id).put("userid", userid).put("username", "U" + userid)
                .put("name", name).put("labels", "tag" + id % 3).put("detail", "d").put("price", price).put("downcount", 0)
                .put("date", id).put("filelength", 4).put("size", 1).put("path", "/scripts/" + userid + "/" + id));
    }

    static String names(XListView list, int n) {
        StringBuilder b = new StringBuilder();
        // Data rows start after the headers, so the nth script sits at the header count plus n.
        for (int i = 0; i < n; i++) b.append(((ShopScript) list.getItemAtPosition(list.getHeaderViewsCount() + i)).getName()).append(' ');
        return b.toString().trim();
    }

    static int count(XListView list) {
        // The adapter count less the header and footer rows is the number of scripts shown.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void shopSearchesFiltersAndLoadsMore() throws Exception {
        // Even ids are sN.zds and odd ones pN.zdp, each priced at its id.
        for (int i = 1; i <= 12; i++) script(i, "a", (i % 2 == 0 ? "s" + i + ".zds" : "p" + i + ".zdp"), i);
        startMain();
        ma.findViewById(R.id.Script_Shop).performClick();
        ScriptShopActivity shop = next(ma, ScriptShopActivity.class);
        XListView list = (XListView) shop.findViewById(android.R.id.list);
        list.startLoadMore(); // the footer before any search: find all, newest first, 10 a page
        assertTrue(MainScreen.waitFor(() -> count(list) == 10));
        // Ids 12 and 11 are the newest.
        assertEquals("s12.zds p11.zdp", names(list, 2));
        list.startLoadMore(); // the footer
        // The second page brings in the last two rows.
        assertTrue(MainScreen.waitFor(() -> count(list) == 12));

        ((EditText) shop.findViewById(R.id.script_shop_search_words_et)).setText("  p1 x");
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        assertTrue(MainScreen.waitFor(() -> count(list) == 2));
        assertEquals("p11.zdp p1.zdp", names(list, 2));
        ((EditText) shop.findViewById(R.id.script_shop_search_words_et)).setText("tag0"); // labels
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        // tag0 marks ids 3, 6, 9 and 12.
        assertTrue(MainScreen.waitFor(() -> count(list) == 4));

        ((EditText) shop.findViewById(R.id.script_shop_search_words_et)).setText("");
        shop.findViewById(R.id.script_shop_searchlayout_down).performClick();
        ((MySpinnerButton) shop.findViewById(R.id.script_shop_types_spinner)).setSelection(2); // .zdp
        ((MySpinnerButton) shop.findViewById(R.id.script_shop_sorts_spinner)).setSelection(3); // price down
        ((EditText) shop.findViewById(R.id.script_shop_price_et1)).setText("3");
        ((EditText) shop.findViewById(R.id.script_shop_price_et2)).setText("7");
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        assertTrue(MainScreen.waitFor(() -> count(list) == 3));
        assertEquals("p7.zdp p5.zdp p3.zdp", names(list, 3));
        java.util.Set<String> pools = new java.util.HashSet<String>(); // one for the cloud calls, one for page loads
        // Executor threads are named pool-N-thread-M, so the distinct N values count the pools
        // created so far.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("pool-")) pools.add(t.getName().split("-")[1]);
        assertTrue(pools.toString(), pools.size() <= 2);
    }

    int points(String userid) throws Exception {
        int sum = 0;
        for (JSONObject c : server.find(new JSONObject().put("FType", "pointchange").put("userid", userid))) sum += c.getInt("value");
        return sum;
    }

    /** Opens the shop from the script panel, lists all and opens the first row's detail. */
    ScriptDetailActivity openFirstDetail() {
        ma.findViewById(R.id.Script_Shop).performClick();
        ScriptShopActivity shop = next(ma, ScriptShopActivity.class);
        XListView list = (XListView) shop.findViewById(android.R.id.list);
        // Searching with empty words lists every row.
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        assertTrue(MainScreen.waitFor(() -> count(list) > 0));
        // The first position after the headers is the first script.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        return next(shop, ScriptDetailActivity.class);
    }

    @Test
    public void aBoughtScriptIsChargedOnceAndCanThenBeRated() throws Exception {
        script(1, "a", "s1.zds", 5);
        // Uploads a body to script 1's file path so the download has something to fetch.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/file/scripts/a/1").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("body".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "script_charge").put("down_basic", 3)
                .put("down_author_get", 50).put("down_discount", 100).put("up_basic", 10).put("up_extra", 100));
        // Two ratings, 4 and 2, so the info must show a count of 2 and an average of 3.0.
        server.insert(new JSONObject().put("FType", "script_comment").put("scriptid", 1L).put("userid", "b").put("rating", 4).put("content", "abc").put("time", 1L));
        server.insert(new JSONObject().put("FType", "script_comment").put("scriptid", 1L).put("userid", "c").put("rating", 2).put("content", "abc").put("time", 2L));
        startMain();
        String id = login();
        give(id, 20);
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick(); // refresh the points
        assertTrue(MainScreen.waitFor(() -> "20".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));

        ScriptDetailActivity detail = openFirstDetail();
        TextView info = (TextView) detail.findViewById(R.id.Script_Detail_RatingInfo);
        // The pattern accepts any non-digit text around the 2 and then the 3.0.
        assertTrue(MainScreen.waitFor(() -> info.getText().toString().matches("\\D*2\\D*3\\.0\\D*")));
        detail.findViewById(R.id.Script_Detail_Comment_Add).performClick();
        // Commenting before a download is refused with this toast.
        assertTrue(MainScreen.waitFor(() -> detail.getString(R.string.Script_Shop_PleaseDownAndUseBeforeComment).equals(ShadowToast.getTextOfLatestToast())));

        detail.findViewById(R.id.Script_Detail_Down).performClick();
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && ((TextView) dialog().findViewById(R.id.Dialog_Title)).getText().toString().equals(detail.getString(R.string.Script_Download))));
        clickOk(); // pay (5 + 3) points
        File file = new File(MyApp.getScriptDownloadDir(), "s1.zds");
        assertTrue(MainScreen.waitFor(() -> file.exists()));
        // downcount reaching 1 shows the server recorded the purchase.
        assertTrue(MainScreen.waitFor(() -> server.find(new JSONObject().put("id", 1L)).get(0).getInt("downcount") == 1));
        // 20 - (5 + 3) = 12.
        assertEquals(12, points(id));
        // down_author_get 50 of price 5 gives 250 / 100 = 2 in whole points; author a had no other
        // rows.
        assertEquals(2, points("a")); // the author's half of the price

        file.delete();
        // Already bought, so this download is free and the balance stays at 12.
        detail.findViewById(R.id.Script_Detail_Down).performClick(); // bought: downloads free
        assertTrue(MainScreen.waitFor(() -> file.exists()));
        assertEquals(12, points(id));

        detail.findViewById(R.id.Script_Detail_Comment_Add).performClick();
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.Script_Detail_AddComment_Rating) != null));
        ((RatingBar) dialog().findViewById(R.id.Script_Detail_AddComment_Rating)).setRating(3);
        ((TextView) dialog().findViewById(R.id.Script_Detail_AddComment_Content)).setText("nice script");
        clickOk();
        // Three ratings now: (4 + 2 + 3) / 3 = 3.0.
        assertTrue(MainScreen.waitFor(() -> info.getText().toString().matches("\\D*3\\D*3\\.0\\D*")));
        // The comment is stored under the buyer's id.
        assertEquals("nice script", server.find(new JSONObject().put("FType", "script_comment").put("userid", id)).get(0).getString("content"));
    }

    @Test
    public void myDownloadsKeepsItsFilterOnANewSearch() throws Exception {
        script(1, "a", "s1.zds", 5);
        script(2, "a", "s2.zds", 5);
        startMain();
        String id = login();
        // A pointchange of -8 with scriptid 2 marks script 2 as bought by this user.
        server.insert(new JSONObject().put("FType", "pointchange").put("userid", id).put("value", -8).put("scriptid", 2L).put("time", 1L));
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_MyDownloaded).performClick();
        ScriptShopActivity shop = next(account, ScriptShopActivity.class);
        XListView list = (XListView) shop.findViewById(android.R.id.list);
        // My downloads shows only script 2.
        assertTrue(MainScreen.waitFor(() -> count(list) == 1));
        // The title shows the my-downloads label instead of the plain shop title.
        assertEquals(shop.getString(R.string.Script_Shop_MyDownloaded), ((TextView) shop.findViewById(R.id.title_back_btn)).getText().toString());
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        // The wait's result is ignored: the count staying at 1 is what a kept filter gives, and
        // the check below compares every row.
        MainScreen.waitFor(() -> count(list) == 2);
        assertEquals("s2.zds", names(list, count(list)));
    }

    /**
     * Clicks item i of the latest PopupWindow's list, the one the detail screen's more button
     * opens.
     */
    static void popupItem(int i) {
        android.widget.ListView list = (android.widget.ListView) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, i, i);
        MainScreen.idle();
    }

    @Test
    public void theOwnerEditsAndDeletesAScriptOnItsDetailScreen() throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "script_charge").put("down_basic", 3)
                .put("down_author_get", 50).put("down_discount", 100).put("up_basic", 10).put("up_extra", 100));
        startMain();
        String id = login();
        give(id, 20);
        script(1, "a", "other.zds", 1);
        // The user's own script, price 0 and id 2, so it is the newest row.
        script(2, id, "mine.zds", 0);
        // Uploads its file so the delete below has a file to remove.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/file/scripts/" + id + "/2").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("body".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick(); // refresh the points
        assertTrue(MainScreen.waitFor(() -> "20".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));

        ma.findViewById(R.id.Script_Shop).performClick();
        ScriptShopActivity shop = next(ma, ScriptShopActivity.class);
        XListView list = (XListView) shop.findViewById(android.R.id.list);
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        assertTrue(MainScreen.waitFor(() -> count(list) == 2));
        list.performItemClick(null, list.getHeaderViewsCount(), 0); // mine.zds, the newest
        ScriptDetailActivity detail = next(shop, ScriptDetailActivity.class);
        android.view.View more = detail.findViewById(R.id.Script_Detail_MoreBtn);
        // The more button shows only for the owner's own script.
        assertEquals(android.view.View.VISIBLE, more.getVisibility());

        more.performClick();
        popupItem(0); // edit
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.script_share_price) != null));
        ((EditText) dialog().findViewById(R.id.script_share_price)).setText("3");
        ((EditText) dialog().findViewById(R.id.script_share_search_labels)).setText("fresh");
        ((EditText) dialog().findViewById(R.id.script_share_detail)).setText("new detail");
        clickOk();
        assertTrue(MainScreen.waitFor(() -> detail.getString(R.string.Commons_DoSuccess).equals(ShadowToast.getTextOfLatestToast())));
        // The edit rewrote the same row, id 2.
        JSONObject row = server.find(new JSONObject().put("FType", "script").put("id", 2L)).get(0);
        assertEquals(3, row.getInt("price"));
        assertEquals("fresh", row.getString("labels"));
        assertEquals("new detail", row.getString("detail"));
        // 20 - (10 + 3) = 7, the fee at the new price.
        assertTrue(MainScreen.waitFor(() -> points(id) == 7)); // the fee: 10 + 3

        more.performClick();
        popupItem(1); // delete
        clickOk(); // sure
        // Deleting finishes the detail screen.
        assertTrue(MainScreen.waitFor(() -> detail.isFinishing()));
        assertTrue(server.find(new JSONObject().put("FType", "script").put("id", 2L)).isEmpty());
        // The uploaded file is gone too, so the URL answers 404.
        assertEquals(404, ((HttpURLConnection) new URL(server.getBaseUrl() + "/file/scripts/" + id + "/2").openConnection()).getResponseCode());
        // The shop's list drops the row without a new search.
        assertEquals(1, count(list)); // the shop drops the row
        assertEquals("other.zds", names(list, 1));
    }

    @Test
    public void theDetailScreenListsOneUploadersScripts() throws Exception {
        script(1, "a", "a1.zds", 1);
        script(2, "b", "b2.zds", 1);
        script(3, "a", "a3.zds", 1);
        startMain();
        // No one is logged in, so the more button stays GONE.
        ScriptDetailActivity detail = openFirstDetail(); // a3.zds, not one's own
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.Script_Detail_MoreBtn).getVisibility());
        detail.findViewById(R.id.Script_Detail_FromLayout).performClick();
        ScriptShopActivity from = next(detail, ScriptShopActivity.class);
        XListView list = (XListView) from.findViewById(android.R.id.list);
        // Uploader a's two scripts, newest first; the title uses the row's username, U plus the
        // userid.
        assertTrue(MainScreen.waitFor(() -> count(list) == 2));
        assertEquals("a3.zds a1.zds", names(list, 2));
        assertEquals(from.getString(R.string.Script_Shop_OtherShare, "Ua"), ((TextView) from.findViewById(R.id.title_back_btn)).getText().toString());
    }
}
