package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipTest extends CloudTest {

    @Test
    public void buyingVipWithPointsLiftsTheWindowLimit() throws Exception {
        server.insert(new JSONObject().put("FType", "appcfg").put("type", "vipconsume").put("value", 30).put("daycount", 31));
        startMain();
        String id = login();
        give(id, 100);
        CommonActivity account = next(ma, CommonActivity.class);
        TextView type = (TextView) account.findViewById(R.id.User_Type);
        assertEquals("请稍后...", type.getText().toString()); // a new user's VIP state waits for a refresh
        account.findViewById(R.id.User_TypeRefresh).performClick();
        assertTrue(MainScreen.waitFor(() -> "普通用户".equals(type.getText().toString())));
        assertNotNull(ma.newWindow(false));
        assertNotNull(ma.newWindow(false));
        assertNull(ma.newWindow(false)); // 3 windows for a normal user

        account.findViewById(R.id.User_GetVip).performClick();
        assertTrue(MainScreen.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.Dialog_BtnOk) != null));
        clickItem(0); // 30 points for 31 days
        assertTrue(MainScreen.waitFor(() -> type.getText().toString().startsWith("VIP(")));
        assertTrue(MainScreen.waitFor(() -> "70".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));
        assertEquals(1, server.find(new JSONObject().put("FType", "vipchange").put("userid", id)).size());
        assertTrue(AccountHelp.isVip());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ma).getBoolean("isLastLoginVip", false));
        assertNotNull(ma.newWindow(false)); // up to 80 for VIP
    }
}
