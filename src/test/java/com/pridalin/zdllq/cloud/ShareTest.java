/*
 * Tests sharing scripts to the shop: a .zds file long-pressed in the file browser, and a package
 * packed from the script panel. A share uploads the file under /file on AppServer, writes a script
 * row with the typed price, labels and detail, and charges the sharer. charges() sets the fees so
 * that a share costs 10 plus its price. The last test makes the row's write fail through failApi
 * and checks that nothing is charged. points() adds up pointchange rows as the balance.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;

import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends CloudTest {

    void charges() throws Exception {
        // Fee config for shares and downloads; with up_basic 10, a share at price p costs 10 + p,
        // as the tests below check.
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "script_charge").put("down_basic", 3)
                .put("down_author_get", 50).put("down_discount", 100).put("up_basic", 10).put("up_extra", 100));
    }

    int points(String userid) throws Exception {
        int sum = 0;
        // Sum of the user's pointchange values; 30 given and 14 charged leaves 16.
        for (JSONObject c : server.find(new JSONObject().put("FType", "pointchange").put("userid", userid))) sum += c.getInt("value");
        return sum;
    }

    /** Logs in, gives the user these points and refreshes them on the account screen. */
    String loginWith(int points) throws Exception {
        String id = login();
        give(id, points);
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick();
        // Waits until the account screen shows exactly the given points, so the balance is known
        // before sharing.
        assertTrue(MainScreen.waitFor(() -> ("" + points).equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));
        return id;
    }

    /** Shares to the shop from the share ways list, at this price; waits for the upload toast. */
    void toTheShop(android.app.Activity at, android.app.Dialog before, int price) {
        toTheShop(at, before, price, R.string.Commons_UploadSuc);
    }

    /** As above; waits for this toast. */
    void toTheShop(android.app.Activity at, android.app.Dialog before, int price, int toast) {
        // The share ways list is a new, showing dialog holding Dialog_ContextContain; comparing
        // with before stops the menu dialog, still the latest, from passing.
        assertTrue(MainScreen.waitFor(() -> dialog() != before && dialog().isShowing() && dialog().findViewById(R.id.Dialog_ContextContain) != null));
        clickItem(1); // to the shop
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.script_share_price) != null));
        ((EditText) dialog().findViewById(R.id.script_share_price)).setText("" + price);
        ((EditText) dialog().findViewById(R.id.script_share_search_labels)).setText("notes");
        ((EditText) dialog().findViewById(R.id.script_share_detail)).setText("shows notes");
        clickOk();
        // The wait's result is ignored so that the assertion below reports the toast actually
        // shown.
        MainScreen.waitFor(() -> at.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(at.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Copies until read returns 0 or -1.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    static String list(int n) {
        StringBuilder list = new StringBuilder();
        // One show_info entry per line, each ending in CRLF; the shared row's size equals n, the
        // number of entries.
        for (int i = 0; i < n; i++) list.append("{\"script_type\":\"show_info\",\"show_info\":\"note number ").append(i).append("\"}\r\n");
        return list.toString();
    }

    static File write(File f, String text) throws Exception {
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    /** Opens the file browser from the script list and long-presses this file's row. */
    FileBrowser longPressInBrowser(File zds) {
        ma.showScriptListFragment();
        MainScreen.idle();
        ma.findViewById(R.id.Script_Load).performClick();
        FileBrowser fb = next(ma, FileBrowser.class);
        MainScreen.idle();
        ListView files = (ListView) fb.findViewById(android.R.id.list);
        int row = -1;
        // Keeps the last matching row; stays -1 when the file is not listed.
        for (int i = 0; i < files.getCount(); i++) if (zds.equals(files.getItemAtPosition(i))) row = i;
        // Measuring and laying out give the list its rows before the long press.
        files.measure(0, 0);
        files.layout(0, 0, 480, 4000);
        // Calls the long-click listener directly for the row, with no item view.
        files.getOnItemLongClickListener().onItemLongClick(files, null, row, row);
        MainScreen.idle();
        return fb;
    }

    @Test
    public void aScriptSharedFromTheFileBrowserIsUploadedChargedAndListed() throws Exception {
        charges();
        startMain();
        String id = loginWith(30);
        // Written in the showing window's script directory so the browser lists it.
        File zds = write(new File(ma.getShowingWindow().getScriptManager().getScriptFileDir(), "mine.zds"), list(100));
        FileBrowser fb = longPressInBrowser(zds);
        android.app.Dialog menu = dialog();
        clickItem(0); // Share
        toTheShop(fb, menu, 4);

        JSONObject row1 = server.find(new JSONObject().put("FType", "script").put("userid", id)).get(0);
        assertEquals("mine.zds", row1.getString("name"));
        assertEquals(4, row1.getInt("price"));
        assertEquals(100, row1.getInt("size"));
        assertEquals("notes", row1.getString("labels"));
        assertEquals("shows notes", row1.getString("detail"));
        // The stored path is /scripts/<userid>/<row id>, and the file is served under /file plus
        // that path.
        assertEquals("/scripts/" + id + "/" + row1.getLong("id"), row1.getString("path"));
        assertEquals(list(100), new String(read(server.getBaseUrl() + "/file" + row1.getString("path")), "UTF-8"));
        assertTrue(MainScreen.waitFor(() -> points(id) == 16)); // 30 - (10 + 4), charged once the row is saved
        // the upload dialog counted up to the file's size
        String size = com.pridalin.zdllq.utils.MyUtils.sizeToString(zds.length());
        String progress = null;
        // Keeps the last ProgressDialog message containing "/"; after the upload it reads
        // size/size.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && shadowOf((ProgressDialog) d).getMessage().toString().contains("/")) progress = shadowOf((ProgressDialog) d).getMessage().toString();
        }
        assertEquals(size + "/" + size, progress);
    }

    @Test
    public void aListPackedFromThePanelIsSharedAsAPackage() throws Exception {
        charges();
        startMain();
        String id = loginWith(12);
        File zds = write(new File(ma.getShowingWindow().getScriptManager().getScriptFileDir(), "panel.zds"), list(2));
        ma.showScriptListFragment();
        MainScreen.idle();
        ma.findViewById(R.id.Script_Load).performClick(); // load the list through the file browser
        // Script_Load asks FileBrowser for a result; the test takes the request and builds the
        // browser from its intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(ma).getNextStartedActivityForResult();
        FileBrowser fb = org.robolectric.Robolectric.buildActivity(FileBrowser.class, asked.intent).setup().get();
        MainScreen.idle();
        ListView files = (ListView) fb.findViewById(android.R.id.list);
        for (int i = 0; i < files.getCount(); i++) if (zds.equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
        // Hands the browser's result back to the main screen as the system would, which loads the
        // list.
        shadowOf(ma).receiveResult(asked.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        // list(2) holds two entries.
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().getScriptManager().size() == 2));
        ma.findViewById(R.id.Script_MoreBtn).performClick();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 0, 0); // pack
        MainScreen.idle();
        ((TextView) dialog().findViewById(R.id.script_share_detail)).setText("the package");
        // Kept so that toTheShop waits for a dialog opened after this one.
        android.app.Dialog pack = dialog();
        clickOk();
        toTheShop(ma, pack, 2);

        JSONObject row = server.find(new JSONObject().put("FType", "script").put("userid", id)).get(0);
        // The package takes the list's name with .zdpk and sits beside it; its size counts its two
        // scripts.
        assertEquals("panel.zdpk", row.getString("name"));
        assertEquals("the package", row.getString("detail")); // from the package, not the share dialog
        assertEquals(2, row.getInt("size"));
        File zdpk = new File(zds.getParentFile(), "panel.zdpk");
        assertEquals(zdpk.length(), read(server.getBaseUrl() + "/file" + row.getString("path")).length);
        assertTrue(MainScreen.waitFor(() -> points(id) == 0)); // 12 - (10 + 2), charged once the row is saved
    }

    @Test
    public void aScriptWhoseRowIsNotWrittenChargesNothing() throws Exception {
        charges();
        startMain();
        String id = loginWith(30);
        // Only the insertData call for a script row fails; the file upload and the other calls
        // reach AppServer.
        failApi(body -> body.contains("insertData") && body.contains("\"FType\":\"script\""));
        FileBrowser fb = longPressInBrowser(write(new File(ma.getShowingWindow().getScriptManager().getScriptFileDir(), "mine.zds"), list(3)));
        android.app.Dialog menu = dialog();
        clickItem(0); // Share
        toTheShop(fb, menu, 4, R.string.Commons_UploadFail);
        // Two seconds of idling give any late charge time to land.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) MainScreen.idle();
        assertEquals(30, points(id));
        assertTrue(server.find(new JSONObject().put("FType", "script")).isEmpty());
    }
}
