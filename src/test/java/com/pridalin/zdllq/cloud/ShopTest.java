package com.pridalin.zdllq.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.ScriptShopActivity;
import com.pridalin.zdllq.model.ShopScript;
import com.pridalin.zdllq.views.MySpinnerButton;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest extends CloudTest {

    void script(long id, String userid, String name, int price) throws Exception {
        server.insert(new JSONObject().put("FType", "script").put("id", id).put("userid", userid).put("username", "U" + userid)
                .put("name", name).put("labels", "tag" + id % 3).put("detail", "d").put("price", price).put("downcount", 0)
                .put("date", id).put("filelength", 4).put("size", 1).put("path", "/scripts/" + userid + "/" + id));
    }

    static String names(XListView list, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(((ShopScript) list.getItemAtPosition(list.getHeaderViewsCount() + i)).getName()).append(' ');
        return b.toString().trim();
    }

    static int count(XListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void shopSearchesFiltersAndLoadsMore() throws Exception {
        for (int i = 1; i <= 12; i++) script(i, "a", (i % 2 == 0 ? "s" + i + ".zds" : "p" + i + ".zdp"), i);
        startMain();
        ma.findViewById(R.id.Script_Shop).performClick();
        ScriptShopActivity shop = next(ma, ScriptShopActivity.class);
        XListView list = (XListView) shop.findViewById(android.R.id.list);
        shop.findViewById(R.id.script_shop_search_btn).performClick(); // find all: newest first, 10 a page
        assertTrue(MainScreen.waitFor(() -> count(list) == 10));
        assertEquals("s12.zds p11.zdp", names(list, 2));
        list.startLoadMore(); // the footer
        assertTrue(MainScreen.waitFor(() -> count(list) == 12));

        ((EditText) shop.findViewById(R.id.script_shop_search_words_et)).setText("  p1 x");
        shop.findViewById(R.id.script_shop_search_btn).performClick();
        assertTrue(MainScreen.waitFor(() -> count(list) == 2));
        assertEquals("p11.zdp p1.zdp", names(list, 2));
        ((EditText) shop.findViewById(R.id.script_shop_search_words_et)).setText("tag0"); // labels
        shop.findViewById(R.id.script_shop_search_btn).performClick();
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
    }
}
