/*
 * Tests two parts of the account screen. Clicking the name row copies the name to the clipboard,
 * and the point-change history loads ten rows per page with newest first, showing only the
 * logged-in user's records.
 */
package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.frontia.FrontiaData;
import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.CommonListActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.cloud.CloudTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screen's parts the cloud tests leave out: copying the name, and the point history's next page. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends CloudTest {

    @Test
    public void copiesTheNameAndPagesThePointHistoryTenAtATime() throws Exception {
        startMain();
        String id = login();
        // Twelve records with value i and time 1000·i, so w12 (time 12000) is the newest and w1
        // the oldest.
        for (int i = 1; i <= 12; i++) {
            server.insert(new JSONObject().put("FType", "pointchange").put("userid", id).put("value", i).put("why", "w" + i).put("time", 1000L * i));
        }
        // Another user's record is newer than all of them. The counts of 10 and then 12 show it is
        // never listed.
        server.insert(new JSONObject().put("FType", "pointchange").put("userid", "someone").put("value", 9).put("why", "other").put("time", 99000L));
        CommonActivity account = next(ma, CommonActivity.class);
        String name = ((TextView) account.findViewById(R.id.User_Name)).getText().toString();
        account.findViewById(R.id.User_NameLayout).performClick();
        ClipboardManager cm = (ClipboardManager) account.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(name, cm.getText().toString());

        account.findViewById(R.id.User_PointChangeInfo).performClick();
        CommonListActivity history = next(account, CommonListActivity.class);
        final ListView list = (ListView) ((ViewGroup) history.findViewById(R.id.common_content)).getChildAt(0);
        assertTrue(MainScreen.waitFor(() -> rows(list) == 10));
        // The first data row sits right after the header views. It holds w12, and the value gets a
        // plus sign.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("w12", ((TextView) row.findViewWithTag("why")).getText().toString());
        assertEquals("+12", ((TextView) row.findViewWithTag("value")).getText().toString());

        list.findViewById(R.id.xlistview_footer_content).performClick(); // load more
        assertTrue(MainScreen.waitFor(() -> rows(list) == 12));
        // Position header + 11 is the 12th and last row, the oldest record, w1.
        assertEquals("w1", ((FrontiaData) list.getItemAtPosition(list.getHeaderViewsCount() + 11)).toJSON().getString("why"));
    }

    private static int rows(ListView list) {
        // The adapter's count includes header and footer views, so both are subtracted to get data
        // rows only.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
