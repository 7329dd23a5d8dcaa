package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.CommonListActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.ad.ADConfiger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import dalrevan.com.passpaylib.PasspayActivity;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends CloudTest {

    @Test
    public void pointHistoryListsTheChangesNewestFirst() throws Exception {
        startMain();
        String id = login();
        server.insert(new JSONObject().put("FType", "pointchange").put("userid", id).put("value", 20).put("why", "old").put("time", 1000L));
        server.insert(new JSONObject().put("FType", "pointchange").put("userid", id).put("value", -5).put("why", "new").put("time", 2000L));
        server.insert(new JSONObject().put("FType", "pointchange").put("userid", "someone").put("value", 9).put("why", "other").put("time", 3000L));
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick();
        assertTrue(MainScreen.waitFor(() -> "15".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));

        account.findViewById(R.id.User_PointChangeInfo).performClick();
        CommonListActivity history = next(account, CommonListActivity.class);
        ListView list = (ListView) ((ViewGroup) history.findViewById(R.id.common_content)).getChildAt(0);
        assertTrue(MainScreen.waitFor(() -> list.getAdapter().getCount() > 2));
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("new", ((JSONObject) ((com.baidu.frontia.FrontiaData) list.getItemAtPosition(list.getHeaderViewsCount())).toJSON()).getString("why"));
    }

    @Test
    public void topUpOpensTheConfiguredPayPageWhichAnswersUnpaid() throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "pay").put("rate", 100).put("desc", "d")
                .put("notifyUrl", "http://service.example/notify").put("types", new JSONArray().put(new JSONObject().put("passpay", "支付宝"))));
        startMain();
        String id = login();
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PayPoint).performClick();
        assertTrue(MainScreen.waitFor(() -> dialog().findViewById(R.id.user_pay_money) != null));
        ((EditText) dialog().findViewById(R.id.user_pay_money)).setText("5");
        assertEquals("500", ((TextView) dialog().findViewById(R.id.user_pay_point)).getText().toString());
        clickOk();
        PasspayActivity pay = next(account, PasspayActivity.class);
        String page = shadowOf((android.webkit.WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/shanpay.do?"));
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("unpaid"));
        }
        assertTrue(server.find(new JSONObject().put("FType", "pointchange").put("userid", id)).isEmpty());
    }

    @Test
    public void theOfferAndShareWallsGiveNoPointsAndRefreshThemOnClosing() throws Exception {
        startMain();
        String id = login();
        CommonActivity account = next(ma, CommonActivity.class);
        TextView point = (TextView) account.findViewById(R.id.User_point);
        account.findViewById(R.id.User_PointLayout).performClick();
        assertTrue(MainScreen.waitFor(() -> "0".equals(point.getText().toString())));
        give(id, 5); // credited by an offer server meanwhile

        account.findViewById(R.id.User_GetPoint).performClick();
        assertEquals("进入通道1", ((TextView) dialog().findViewById(R.id.Dialog_BtnCancel)).getText().toString());
        dialog().findViewById(R.id.Dialog_BtnCancel).performClick(); // youmi's wall: its closing refreshes the points
        assertTrue(MainScreen.waitFor(() -> "5".equals(point.getText().toString())));
        account.findViewById(R.id.User_ShareApp).performClick();
        clickOk(); // waps's share wall: its balance, none here, is moved into the points
        account.findViewById(R.id.User_GetPoint).performClick();
        clickOk(); // waps's offer wall
        assertEquals(1, server.find(new JSONObject().put("FType", "pointchange").put("userid", id)).size());

        Object waps = cn.waps.AppConnect.getInstance(account);
        ADConfiger.youmiOffersEnable = false;
        try {
            org.robolectric.util.ReflectionHelpers.setField(waps, "offersCloseListener", null);
            account.findViewById(R.id.User_GetPoint).performClick(); // waps alone: the explanation first
            assertTrue(dialog().isShowing());
            assertNull(org.robolectric.util.ReflectionHelpers.getField(waps, "offersCloseListener")); // no wall yet
            clickOk();
            assertNotNull(org.robolectric.util.ReflectionHelpers.getField(waps, "offersCloseListener"));
        } finally {
            ADConfiger.youmiOffersEnable = true;
        }
        assertEquals("5", point.getText().toString());
    }
}

