/*
 * Robolectric tests on top of PagesTest that drive the main activity the way a user or another app
 * would: typing an address in the input activity, sending VIEW intents, and following links and
 * forms. Pages come from the pages server, which returns their URLs and records the requests it
 * gets as method, path and body. Results are read back from the showing window's URL, title and
 * shown HTML, and from the server's requests.
 */
package com.pridalin.zdllq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalin.zdllq.inputsite.InputSiteActivity;
import com.pridalin.zdllq.inputsite.UrlSuggestionItem;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.script.ReloadScript;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-3 of the browser: typed addresses, intents, links and forms. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPagesTest extends PagesTest {
    @Test
    public void job1_typedAddressWithSuggestionsOpensThePage() {
        String a = pages.page("/a", page("Page A", "<p>text of A</p>"));
        String b = pages.page("/b", page("Page B", "B"));
        final MainActivityZDLLQ ma = MainScreen.start();
        // Visiting B puts it in the history, and A is added as a bookmark, so a prefix of the host
        // suggests both.
        Ui.open(ma, b, "Page B"); // goes into the history
        try {
            // The checked exceptions from the database are wrapped, so the test method needs no
            // throws clause.
            DbAdapter db = DbAdapter.getInstanse(ma).open();
            db.addBookmark("Marked A", a);
            db.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        ma.getTopBarFragment().getView().findViewById(R.id.topbar_address_but).performClick();
        // The address button starts InputSiteActivity for a result, with the current URL in the
        // "url" extra.
        ShadowActivity.IntentForResult asked = shadowOf(ma).getNextStartedActivityForResult();
        assertEquals(InputSiteActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(b, asked.intent.getStringExtra("url"));
        InputSiteActivity input = Robolectric.buildActivity(InputSiteActivity.class, asked.intent).setup().get();
        EditText et = input.findViewById(R.id.input_site_edittext);
        ListView list = input.findViewById(R.id.input_site_listview);
        assertEquals(b, et.getText().toString());

        et.setText("127.0.0.1");
        // The suggestions fill in after the text changes, so the list is polled until it has at
        // least two entries.
        assertTrue(MainScreen.waitFor(() -> list.getAdapter().getCount() >= 2));
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            urls.add(((UrlSuggestionItem) list.getAdapter().getItem(i)).getUrl());
        }
        assertTrue(urls.toString(), urls.contains(a) && urls.contains(b));
        et.setText("example.");
        // A partial domain ending in a dot puts example.com first in the list.
        assertEquals("example.com", ((UrlSuggestionItem) list.getAdapter().getItem(0)).getUrl());
        et.setText("");
        // Empty text hides the go button.
        assertEquals(View.GONE, input.findViewById(R.id.input_site_go_btn).getVisibility());

        // The address is typed without its scheme and must still open page A.
        et.setText(a.substring("http://".length()));
        input.findViewById(R.id.input_site_go_btn).performClick();
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // The input activity's result is handed back to the main activity by hand, as the platform
        // would do.
        shadowOf(ma).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        Ui.waitTitle(ma, "Page A");
        assertEquals(a, ma.getShowingWindow().getUrl());
        assertTrue(Ui.shown(ma).contains("text of A"));
        // The page is shown through loadDataWithBaseURL with A's URL as its history URL.
        assertEquals(a, shadowOf(ma.getWebView()).getLastLoadDataWithBaseURL().historyUrl);
    }

    @Test
    public void job2_intentLinkOpensWindowScriptFileGoesToPanelAndExtraSwitchesWindow() throws Exception {
        String a = pages.page("/a", page("Page A", "A"));
        // A VIEW intent at start opens a single window, and a later one with a new URL adds a
        // second window.
        final MainActivityZDLLQ ma = MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.parse(a)));
        assertEquals(1, ma.getAllWindowsCount());
        Ui.waitTitle(ma, "Page A");
        ma.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(pages.page("/b", page("Page B", "B")))));
        MainScreen.idle();
        assertEquals(2, ma.getAllWindowsCount());
        Ui.waitTitle(ma, "Page B");

        // A script file is written as the text of a manager holding one ReloadScript; opening it
        // fills the current window's script list without adding a window.
        ZDScriptManager made = new ZDScriptManager(ma.getShowingWindow());
        made.add(new ReloadScript());
        File f = new File(MyApp.getAppDateDir(), "one.zds");
        FileUtils.writeStringToFile(f, made.toString(), "UTF-8");
        ma.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().getScriptManager().size() == 1));
        assertEquals(2, ma.getAllWindowsCount());

        // The ActivedWindowIndex extra switches back to the first window.
        ma.onNewIntent(new Intent().putExtra(MainActivityZDLLQ.ActivedWindowIndex, 0));
        MainScreen.idle();
        assertEquals(0, ma.getShowingWindowIndex());
        assertEquals(a, ma.getShowingWindow().getUrl());
    }

    @Test
    public void job3_linksFormsAndWmlAnchorsGoThroughTheWindow() {
        String b = pages.page("/b", page("Page B", "B"));
        pages.page("/done", page("Done", "done"));
        String f = pages.page("/f", page("Form", "<a href='/b'>to b</a><form method='post' action='/done'>"
                + "<input name='q' value='x'/><input type='submit' value='Go'/></form>"));
        String w = pages.page("/w", "<wml><card title='Wml'><p><input name='k'/>"
                + "<anchor>Send<go href='/done' method='post'><postfield name='k' value='$(k)'/></go></anchor></p></card></wml>");
        final MainActivityZDLLQ ma = MainScreen.start();
        Ui.open(ma, f, "Form");
        String html = Ui.shown(ma);
        // the form script stands in the page itself: an http page can't load file:/// scripts
        assertTrue(html.contains("function dealform") && html.contains("return dealform(this)"));
        assertFalse(html.contains("getform.js"));

        // Sending the link through the client's shouldOverrideUrlLoading stands in for tapping it.
        shadowOf(ma.getWebView()).getWebViewClient().shouldOverrideUrlLoading(ma.getWebView(), b);
        Ui.waitTitle(ma, "Page B");

        Ui.open(ma, f, "Form");
        // what dealform hands the bridge when Go is tapped
        boolean nativeSubmit = Ui.bridge(ma).form("{\"index\":0,\"btnStr\":\"Go\",\"baseUrl\":\"" + f
                + "\",\"url\":\"/done\",\"method\":\"post\",\"inputs\":[{\"name\":\"q\",\"value\":\"typed\",\"isHidden\":false}]}");
        assertFalse(nativeSubmit);
        Ui.waitTitle(ma, "Done");
        assertTrue(pages.requests.toString(), pages.requests.contains("POST /done q=typed"));

        Ui.open(ma, w, "Wml");
        html = Ui.shown(ma);
        assertTrue(html.contains("function dealanchor") && html.contains("dealanchor(this)"));
        // The WML anchor goes through anchorForm with an absolute URL, and its post must reach the
        // server with k=v1.
        Ui.bridge(ma).anchorForm("{\"index\":0,\"btnStr\":\"Send\",\"baseUrl\":\"" + w + "\",\"url\":\"" + pages.url("/done")
                + "\",\"method\":\"post\",\"inputs\":[{\"name\":\"k\",\"value\":\"v1\",\"isHidden\":false}]}");
        Ui.waitTitle(ma, "Done");
        assertTrue(pages.requests.toString(), pages.requests.contains("POST /done k=v1"));
    }
}
