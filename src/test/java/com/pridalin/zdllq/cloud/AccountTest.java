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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTest {

    @Test
    public void loginShowsTheAccountScreenAndLogoutEndsIt() throws Exception {
        startMain();
        String id = login();
        give(id, 7);
        CommonActivity account = next(ma, CommonActivity.class);
        account.findViewById(R.id.User_PointLayout).performClick();
        assertTrue(MainScreen.waitFor(() -> "7".equals(((TextView) account.findViewById(R.id.User_point)).getText().toString())));
        assertTrue(((TextView) account.findViewById(R.id.User_Name)).getText().toString().contains("(id:" + id + ")"));
        assertEquals(1, server.find(new JSONObject().put("FType", "userinfo").put("userid", id)).size());

        account.findViewById(R.id.userinfo_right_btn).performClick();
        clickOk();
        assertNull(Frontia.getCurrentAccount());
        assertTrue(account.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(ma).getString("user", null));
    }
}
