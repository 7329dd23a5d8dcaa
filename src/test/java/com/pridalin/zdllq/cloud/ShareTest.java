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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends CloudTest {

    void charges() throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "script_charge").put("down_basic", 3)
                .put("down_author_get", 50).put("down_discount", 100).put("up_basic", 10).put("up_extra", 100));
    }

    int points(String userid) throws Exception {
        int sum = 0;
        for (JSONObject c : server.find(new JSONObject().put("FType", "pointchange").put("userid", userid))) sum += c.getInt("value");
        return sum;
    }

    static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void aScriptSharedFromTheFileBrowserIsUploadedChargedAndListed() throws Exception {
        charges();
        startMain();
        String id = login();
        give(id, 30);
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick(); // refresh the points
        assertTrue(MainScreen.waitFor(() -> "30".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));
        File dir = ma.getShowingWindow().getScriptManager().getScriptFileDir();
        dir.mkdirs();
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 100; i++) list.append("{\"script_type\":\"show_info\",\"show_info\":\"note number ").append(i).append("\"}\r\n");
        File zds = new File(dir, "mine.zds");
        try (FileOutputStream out = new FileOutputStream(zds)) {
            out.write(list.toString().getBytes("UTF-8"));
        }
        ma.showScriptListFragment();
        MainScreen.idle();
        ma.findViewById(R.id.Script_Load).performClick();
        FileBrowser fb = next(ma, FileBrowser.class);
        MainScreen.idle();
        ListView files = (ListView) fb.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < files.getCount(); i++) if (zds.equals(files.getItemAtPosition(i))) row = i;
        files.measure(0, 0);
        files.layout(0, 0, 480, 4000);
        files.getOnItemLongClickListener().onItemLongClick(files, null, row, row);
        MainScreen.idle();
        android.app.Dialog menu = dialog();
        clickItem(0); // Share
        assertTrue(MainScreen.waitFor(() -> dialog() != menu && dialog().isShowing() && dialog().findViewById(R.id.Dialog_ContextContain) != null));
        clickItem(1); // to the shop
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.script_share_price) != null));
        ((EditText) dialog().findViewById(R.id.script_share_price)).setText("4");
        assertEquals("10+4*100% = 14", ((android.widget.TextView) dialog().findViewById(R.id.script_share_servicecharge_info)).getText().toString());
        ((EditText) dialog().findViewById(R.id.script_share_search_labels)).setText("notes");
        ((EditText) dialog().findViewById(R.id.script_share_detail)).setText("shows notes");
        clickOk();
        MainScreen.waitFor(() -> fb.getString(R.string.Commons_UploadSuc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(fb.getString(R.string.Commons_UploadSuc), ShadowToast.getTextOfLatestToast());
        assertTrue(MainScreen.waitFor(() -> fb.getString(R.string.Commons_UploadSuc).equals(ShadowToast.getTextOfLatestToast())));

        JSONObject row1 = server.find(new JSONObject().put("FType", "script").put("userid", id)).get(0);
        assertEquals("mine.zds", row1.getString("name"));
        assertEquals(4, row1.getInt("price"));
        assertEquals(100, row1.getInt("size"));
        assertEquals("notes", row1.getString("labels"));
        assertEquals("shows notes", row1.getString("detail"));
        assertEquals("/scripts/" + id + "/" + row1.getLong("id"), row1.getString("path"));
        assertEquals(list.toString(), new String(read(server.getBaseUrl() + "/file" + row1.getString("path")), "UTF-8"));
        assertEquals(16, points(id)); // 30 - (10 + 4)
        // the upload dialog counted up to the file's size
        String size = com.pridalin.zdllq.utils.MyUtils.sizeToString(zds.length());
        String progress = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && shadowOf((ProgressDialog) d).getMessage().toString().contains("/")) progress = shadowOf((ProgressDialog) d).getMessage().toString();
        }
        assertEquals(size + "/" + size, progress);
    }
}
