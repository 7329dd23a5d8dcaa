/*
 * Drives the account features against the local AppServer that CloudTest starts: signing in from
 * the menu, the account screen's points, name and VIP state, logging out, QQ login through its
 * bridge activity, and restoring a saved login at start. The tests act through the base class's
 * click helpers. They check the UI, Frontia's current account, the "user" preference that holds
 * the saved login as JSON, and the rows AppServer finds for a JSON filter.
 */
package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.baidu.frontia.Frontia;
import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.qqlogin.QQLoginBridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTest {

    @Test
    public void loginShowsTheAccountScreenAndLogoutEndsIt() throws Exception {
        startMain();
        String id = login();
        // Points are a pointchange row on the server, and the screen shows them only after a
        // refresh, which the point layout click below requests.
        give(id, 7);
        // login() went through the menu's account item, so the account screen is the activity the
        // main screen started last.
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick();
        // The refresh is asynchronous, so waitFor polls until the label reads 7, the one row's
        // value.
        assertTrue(MainScreen.waitFor(() -> "7".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));
        assertTrue(((TextView) account.findViewById(R.id.User_Name)).getText().toString().contains("(id:" + id + ")"));
        // Signing in left exactly one userinfo row for this id.
        assertEquals(1, server.find(new JSONObject().put("FType", "userinfo").put("userid", id)).size());
        // a new user's VIP state comes without pressing refresh
        assertTrue(MainScreen.waitFor(() -> "普通用户".equals(((TextView) account.findViewById(R.id.User_Type)).getText().toString())));

        // The title bar's right button asks to log out, and clickOk confirms it.
        account.findViewById(R.id.userinfo_right_btn).performClick();
        clickOk();
        assertNull(Frontia.getCurrentAccount());
        assertTrue(account.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(ma).getString("user", null));
    }

    @Test
    public void qqLoginGoesThroughTheBridgeAndTheServersUserId() throws Exception {
        startMain();
        clickMenu(R.string.Menu_Account);
        clickItem(2); // QQ
        clickOk();    // the QQ notice
        next(ma, QQLoginBridgeActivity.class);
        assertTrue(MainScreen.waitFor(() -> Frontia.getCurrentAccount() != null));
        String id = Frontia.getCurrentAccount().getId();
        assertTrue(id.startsWith("qq")); // AppServer's id for the QQ openid, not the openid itself
        assertEquals("本地QQ用户", Frontia.getCurrentAccount().getName());
        assertTrue(new JSONObject(PreferenceManager.getDefaultSharedPreferences(ma).getString("user", "")).toString().contains(id));
    }

    @Test
    public void loginIsRestoredAtStartUnlessTheServerMarkedTheUser() throws Exception {
        // The saved login is written through the application context before startMain, since no
        // activity exists yet, so the start-up restore reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", "{\"userid\":\"u1\",\"token\":\"t\",\"name\":\"Ann\"}").commit();
        // A lastLogedTime of 1 lets the wait below see the restore stamp a newer time on this row.
        server.insert(new JSONObject().put("FType", "userinfo").put("userid", "u1").put("device", "old").put("lastLogedTime", 1L));
        startMain();
        assertEquals("Ann", Frontia.getCurrentAccount().getName());
        assertTrue(MainScreen.waitFor(() -> server.find(new JSONObject().put("userid", "u1")).get(0).optLong("lastLogedTime") > 1));

        AccountHelp.logout();
        PreferenceManager.getDefaultSharedPreferences(ma).edit()
                .putString("user", "{\"userid\":\"u2\",\"token\":\"t\",\"name\":\"Bob\"}").commit();
        // The second user's row carries HType "banned", the mark that must stop the restore.
        server.insert(new JSONObject().put("FType", "userinfo").put("userid", "u2").put("HType", "banned"));
        // Runs the restore again without restarting; the account is cleared only once the server's
        // answer is read, hence the wait for null.
        AccountHelp.initLogedUser();
        assertTrue(MainScreen.waitFor(() -> Frontia.getCurrentAccount() == null));
        // the toast says what the dialog says
        assertTrue(MainScreen.waitFor(() -> ((TextView) dialog().getWindow().getDecorView().findViewWithTag("message"))
                .getText().toString().equals(ShadowToast.getTextOfLatestToast())));
    }
}
