/*
 * Tests buying points and the free-point walls on the account screen. The pay config is an appcfg
 * row of type pay: its rate turns money into points, and its types list holds one-key objects, one
 * per pay type in menu order. The tests check what the dialogs show and which pay page opens. They
 * also check that no pointchange row appears beyond those the tests insert.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.ad.ADConfiger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dalrevan.com.passpaylib.PasspayActivity;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends CloudTest {

    @Test
    public void topUpOpensTheConfiguredPayPageOrAnswersUnpaid() throws Exception {
        // With rate 100, the 5 typed below shows 5 × 100 = 500 points.
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "pay").put("rate", 100).put("desc", "d")
                .put("notifyUrl", "http://service.example/notify").put("types", new JSONArray()
                        .put(new JSONObject().put("passpay", "支付宝")).put(new JSONObject().put("wapspay", "万普"))));
        startMain();
        String id = login();
        CommonActivity account = next(ma, CommonActivity.class);
        // Two rounds, one per listed type: index 0, then 1, in the type list shown after the
        // amount dialog.
        for (int type = 0; type < 2; type++) {
            account.findViewById(R.id.User_PayPoint).performClick();
            assertTrue(MainScreen.waitFor(() -> dialog().findViewById(R.id.user_pay_money) != null));
            ((EditText) dialog().findViewById(R.id.user_pay_money)).setText("5");
            assertEquals("500", ((TextView) dialog().findViewById(R.id.user_pay_point)).getText().toString());
            clickOk();
            clickItem(type);
        }
        // the pay SDK's answer: unpaid
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("充值失败(-1)"));
        // The first type started PasspayActivity from the account screen, and building it loads
        // its page in the WebView.
        PasspayActivity pay = next(account, PasspayActivity.class);
        String page = shadowOf((android.webkit.WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page address starts with AppServer's base URL and shanpay.do.
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/shanpay.do?"));
        // Neither round credited any points.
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
        // This is added after the refresh, so the label still reads 0 until something refreshes
        // it.
        give(id, 5); // credited by an offer server meanwhile

        account.findViewById(R.id.User_GetPoint).performClick();
        assertEquals("进入通道1", ((TextView) dialog().findViewById(R.id.Dialog_BtnCancel)).getText().toString());
        dialog().findViewById(R.id.Dialog_BtnCancel).performClick(); // youmi's wall: its closing refreshes the points
        assertTrue(MainScreen.waitFor(() -> "5".equals(point.getText().toString())));
        account.findViewById(R.id.User_ShareApp).performClick();
        clickOk(); // waps's share wall: its balance, none here, is moved into the points
        account.findViewById(R.id.User_GetPoint).performClick();
        clickOk(); // waps's offer wall
        // Still one row, the 5 given above: the walls added none.
        assertEquals(1, server.find(new JSONObject().put("FType", "pointchange").put("userid", id)).size());

        // A static flag, set back in finally so later tests find it on even if this part fails.
        ADConfiger.youmiOffersEnable = false;
        try {
            account.findViewById(R.id.User_GetPoint).performClick(); // waps alone: the explanation first
            assertTrue(dialog().isShowing());
            clickOk();
        } finally {
            ADConfiger.youmiOffersEnable = true;
        }
        // The explanation path left the balance unchanged.
        assertEquals("5", point.getText().toString());
    }
}

