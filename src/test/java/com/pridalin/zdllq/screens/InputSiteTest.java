package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.TestPages;
import com.pridalin.zdllq.inputsite.InputSiteActivity;
import com.pridalin.zdllq.inputsite.UrlSuggestionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputSiteTest {

    @Before
    public void setUp() {
        Steps.newDb();
    }

    private static String urls(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) sb.append(((UrlSuggestionItem) list.getItemAtPosition(i)).getUrl()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void suggestionsAndGoOpenThePage() throws Exception {
        final MainActivityZDLLQ ma = MainScreen.start();
        TestPages pages = new TestPages();
        try {
            final String url = pages.page("/bar", "<html><head><title>Bar page</title></head><body>bar</body></html>");
            DbAdapter db = DbAdapter.getInstanse(ma).open();
            db.addBookmark("Foo site", "http://foo.example/");
            db.postAddHistory("Bar", url, null);
            assertTrue(MainScreen.waitFor(() -> {
                android.database.Cursor c = DbAdapter.getInstanse(ma).fetchHistory(1);
                try { return c.getCount() == 1; } finally { c.close(); }
            }));

            ma.getTopBarFragment().getView().findViewById(R.id.topbar_address_but).performClick();
            InputSiteActivity in = Steps.started(ma, InputSiteActivity.class);
            EditText et = (EditText) in.findViewById(R.id.input_site_edittext);
            ListView list = (ListView) in.findViewById(R.id.input_site_listview);
            et.setText("foo.");
            assertEquals("foo.com foo.cn foo.net http://foo.example/", urls(list));
            et.setText("");
            assertEquals(View.GONE, in.findViewById(R.id.input_site_go_btn).getVisibility());
            et.setText("bar");
            assertEquals(url, urls(list));
            Steps.click(list, 0);
            assertTrue(in.isFinishing());
            shadowOf(ma).receiveResult(in.getIntent(), Activity.RESULT_OK, shadowOf(in).getResultIntent());
            assertTrue(MainScreen.waitFor(() -> "Bar page".equals(ma.getShowingWindow().getTitle())));

            ma.getTopBarFragment().getView().findViewById(R.id.topbar_address_but).performClick();
            in = Steps.started(ma, InputSiteActivity.class);
            assertEquals(url, ((EditText) in.findViewById(R.id.input_site_edittext)).getText().toString());
            ((EditText) in.findViewById(R.id.input_site_edittext)).setText("foo.example/x");
            in.findViewById(R.id.input_site_go_btn).performClick();
            assertEquals("http://foo.example/x", shadowOf(in).getResultIntent().getDataString());
        } finally {
            pages.stop();
        }
    }
}
