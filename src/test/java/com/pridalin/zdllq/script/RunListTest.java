/*
 * Drives whole script lists end to end in a Robolectric activity against a small local page
 * server. setUp serves three linked pages and starts the main screen. runWith writes a .zds list,
 * opens it through the script list panel, waits for every row to load and clicks Run. Each test
 * then waits for the manager to stop or pause and compares the server's ordered request log and
 * the shadowed notifications with what the rows should do. tearDown stops the showing window's
 * list before it stops the server, so no row keeps loading from a server that is gone.
 */
package com.pridalin.zdllq.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.TestPages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists run on served pages through ZDScriptManager, started by the panel's Run button. */
@RunWith(RobolectricTestRunner.class)
public class RunListTest {
    /**
     * Holds the generated list and plugin files, and JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    TestPages pages;
    MainActivityZDLLQ ma;

    @Before
    public void setUp() throws Exception {
        // /a links "next" to /b and "other" to /x, /b posts field q to /c, and /c ends the chain,
        // so click and submit rows each add one request in a known order.
        pages = new TestPages();
        pages.page("/a", "<html><head><title>A</title></head><body>count 7 <a href='/b'>next</a> <a href='/x'>other</a></body></html>");
        pages.page("/b", "<html><head><title>B</title></head><body><form action='/c' method='post'><input name='q'><input type='submit' value='Send'></form></body></html>");
        pages.page("/c", "<html><head><title>C</title></head><body>done</body></html>");
        ma = MainScreen.start();
    }

    @After
    public void tearDown() {
        // Stops the list of the window shown at the end, which is the one a test restarted with
        // MainScreen.start if it did that.
        ma.getShowingWindow().getScriptManager().stopRunning();
        pages.stop();
    }

    /** Loads the lines (after a base line with no delay) as a .zds from the panel and clicks Run. */
    ZDScriptManager run(String... lines) throws Exception {
        return runWith("", lines);
    }

    /** The same with more base parameters (JSON members, each led by a comma). */
    ZDScriptManager runWith(String base, String... lines) throws Exception {
        // A previous list is cleared first, so the size wait below counts only the new rows.
        ZDScriptManager old = ma.getShowingWindow().getScriptManager();
        if (old.size() > 0) old.clearInUi();
        // The base line is not a row. A base of ",\"repeat_count_base\":2" gives
        // {"script_type":"base","time_delay":0,"repeat_count_base":2}. URL in the base or in a row
        // becomes the server root, so "URL/a" addresses page /a.
        StringBuilder sb = new StringBuilder("{\"script_type\":\"base\",\"time_delay\":0" + base.replace("URL", pages.url("")) + "}\n");
        for (String l : lines) sb.append(l.replace("URL", pages.url(""))).append("\n");
        // nanoTime keeps the names distinct, because TemporaryFolder.newFile throws when the file
        // already exists and several tests call runWith more than once.
        File f = tmp.newFile("l" + System.nanoTime() + ".zds");
        FileUtils.writeStringToFile(f, sb.toString(), "UTF-8");
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))));
        // Opening is awaited, not assumed: Run is pressed only once the manager holds one row per
        // line, the base line excluded.
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().getScriptManager().size() == lines.length));
        ma.findViewById(R.id.Script_Run).performClick();
        // The manager is read again instead of returning old, so callers watch the manager that
        // holds the rows just loaded.
        return ma.getShowingWindow().getScriptManager();
    }

    boolean requested(final String r) {
        // r takes the log's form, such as "GET /b" or "POST /c q=hello", where the body follows
        // the path.
        return MainScreen.waitFor(() -> pages.requests.contains(r));
    }

    @Test
    public void pageStepsFollowLoadsAndStopEndsTheList() throws Exception {
        // Trace: /a loads, the "next" link gives /b, and the form posts hello to /c. go_back and
        // reload between them add one more GET /b. The notice posts "hi there", and stop_scripts
        // ends the list, so /never is never requested.
        final ZDScriptManager m = run("{\"script_type\":\"go_site\",\"enter_site\":\"URL/a\"}",
            "{\"script_type\":\"click\",\"text_clicked\":\"next\"}",
            "{\"script_type\":\"submit\",\"input1\":\"hello\"}",
            "{\"script_type\":\"wait\",\"time_delay\":1,\"time_unit\":\"s\"}",
            "{\"script_type\":\"go_back\"}",
            "{\"script_type\":\"reload\"}",
            "{\"script_type\":\"notice\",\"scriptnotice_content\":\"hi there\"}",
            "{\"script_type\":\"stop_scripts\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/never\"}");
        // The post is awaited first because the list stops only after the one-second wait and the
        // rows that follow it.
        assertTrue(requested("POST /c q=hello"));
        assertTrue(MainScreen.waitFor(() -> !m.isRunningScript()));
        ArrayList<String> r = new ArrayList<String>(pages.requests);
        assertEquals("[GET /a, GET /b, POST /c q=hello, GET /b]", r.toString());
        NotificationManager nm = (NotificationManager) ma.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "hi there".equals(
            String.valueOf(n.extras.getCharSequence("android.text")))));
    }

    @Test
    public void logicCompareAndControlRowsTakeTheirBranches() throws Exception {
        // Between "count" and "end" the page holds 7 and 12. The /q image lies outside the S…E
        // markers and the /p2 image inside them. /p2 serves the same text, so later rows still
        // find their markers.
        String n = "<html><head><title>N</title></head><body>a 1 count 7 and 12 end 30 <a href='/b'>next</a>"
            + " <a href='/q'><img src='i.png'></a> S <a href='/p2'><img src='i.png'></a> E</body></html>";
        pages.page("/n", n);
        pages.page("/p2", n);
        // Trace: "count" appears, giving ?appear. The 2nd number between count and end is 12,
        // which matches ==12, giving ?12. The first number after count is 7, which is over 5, so
        // "next" is clicked, giving /b. go_back returns with no request. The image between S and E
        // gives /p2. After count becomes total the check misses, giving ?replaced. control_enable
        // enables row 10, the disabled last row, giving ?last.
        final ZDScriptManager m = runWith(",\"repeat_count_base\":1",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/n\"}",
            "{\"script_type\":\"logic_text_appear\",\"text_appear\":\"count\",\"text_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?appear\"},\"text_un_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?not\"}}",
            "{\"script_type\":\"logic_compare_num\",\"text_behind\":\"count\",\"text_before\":\"end\",\"appear_num\":2,\"compare_num_judge\":\"==12\",\"logic_true_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?12\"},\"logic_false_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?other\"}}",
            "{\"script_type\":\"compare_num_click\",\"text_behind\":\"count\",\"compare_num_judge\":\">>5\",\"text_clicked\":\"next\"}",
            "{\"script_type\":\"go_back\"}",
            "{\"script_type\":\"click_img\",\"text_behind\":\"S\",\"text_before\":\"E\"}",
            "{\"script_type\":\"text_replace\",\"old_text\":\"count\",\"change_to\":\"total\"}",
            "{\"script_type\":\"logic_text_appear\",\"text_appear\":\"count\",\"text_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?still\"},\"text_un_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?replaced\"}}",
            "{\"script_type\":\"control_enable\",\"script_sn\":\"10\",\"fix_to\":1}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?last\",\"is_enable\":\"no\"}");
        assertTrue(MainScreen.waitFor(() -> !m.isRunningScript()));
        assertEquals("[GET /n, GET /n?appear, GET /n?12, GET /b, GET /p2, GET /n?replaced, GET /n?last]",
            new ArrayList<String>(pages.requests).toString());
    }

    @Test
    public void textBetweenMarkersRunsToThePageEndAndAnEndInsideTheStartFindsNothing() throws Exception {
        // The end-marker case depends on ":" appearing only inside the start marker "total:".
        pages.page("/t", "<html><head><title>T</title></head><body>total: 12 units</body></html>");
        final ZDScriptManager m = runWith(",\"repeat_count_base\":1",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/t\"}",
            // no end marker: the text after the start runs to the end of the page
            "{\"script_type\":\"logic_text_appear\",\"text_appear\":\"units\",\"text_behind\":\"total:\",\"text_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/t?units\"},\"text_un_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/t?cut\"}}",
            // the only ":" is the start marker's own: there is no text between the markers
            "{\"script_type\":\"logic_text_appear\",\"text_appear\":\"12\",\"text_behind\":\"total:\",\"text_before\":\":\",\"text_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/t?12\"},\"text_un_appear_then_run\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/t?none\"}}");
        assertTrue(MainScreen.waitFor(() -> !m.isRunningScript()));
        // ?cut and ?12 are absent. The first check saw " 12 units" up to the page end, and the
        // second had no text to search.
        assertEquals("[GET /t, GET /t?units, GET /t?none]", new ArrayList<String>(pages.requests).toString());
    }

    @Test
    public void pageRowsOfAWindowRestoredWithoutAPageEndInNoPage() throws Exception {
        // the background cache holds a window with its list but no page
        File cache = new File(com.pridalin.zdllq.MyApp.getAppDateDir(), "windows_cache_dir");
        cache.mkdirs();
        // The cache entry is written before MainScreen.start so that the new activity restores it.
        // Its first line is the window header, its second the list's base line, then four page
        // rows and a pause.
        FileUtils.writeStringToFile(new File(cache, "window_1"), new org.json.JSONObject().put("index", 0).put("name", "w")
            .put("scripts", "{\"type\":\"extra\"}\r\n{\"script_type\":\"base\",\"time_delay\":0,\"repeat_count_base\":1}\r\n"
                + "{\"script_type\":\"compare_num_click\",\"text_behind\":\"count\",\"compare_num_judge\":\">>5\",\"text_clicked\":\"next\"}\r\n"
                + "{\"script_type\":\"logic_compare_num\",\"text_behind\":\"count\",\"compare_num_judge\":\"==7\",\"logic_true_then_run\":{\"script_type\":\"reload\"}}\r\n"
                + "{\"script_type\":\"logic_text_appear\",\"text_appear\":\"count\",\"text_appear_then_run\":{\"script_type\":\"reload\"}}\r\n"
                + "{\"script_type\":\"submit\",\"input1\":\"hello\"}\r\n{\"script_type\":\"pause_scripts\"}\r\n").toString(), "UTF-8");
        // A second activity replaces ma, so tearDown stops this one's list.
        ma = MainScreen.start();
        final ZDScriptManager m = ma.getShowingWindow().getScriptManager();
        // The restored window has no page, which is the condition for the error state checked
        // below.
        assertEquals(null, ma.getShowingWindow().getNowPage());
        ma.findViewById(R.id.Script_Run).performClick();
        assertTrue(MainScreen.waitFor(() -> m.isPause()));
        // Rows 0 to 3 each record "no page error" instead of ending the list, which goes on to
        // reach pause_scripts.
        for (int i = 0; i < 4; i++) assertEquals("no page error", m.get(i).state);
    }

    @Test
    public void loopsLimitsDisabledRowsPauseAndRunLogic() throws Exception {
        // Trace: pass 1 loads /a, skips the disabled /b, loads /c twice for its repeat of 2 and
        // pauses. Pass 2 skips /a because its limit of 1 is used up, so it adds only two /c
        // requests, 5 in all.
        final ZDScriptManager m = runWith(",\"repeat_count_base\":2",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/a\",\"common_limit_count\":1}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/b\",\"is_enable\":\"no\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/c\",\"repeat_count_script\":2}",
            "{\"script_type\":\"pause_scripts\"}");
        assertTrue(MainScreen.waitFor(() -> m.isPause()));
        assertEquals("[GET /a, GET /c, GET /c]", pages.requests.toString());
        // the panel shows the running row of the total, paused, with Continue in place of Pause
        final String count = "4/4\n(" + ma.getString(R.string.Script_Pause) + ")";
        assertTrue(MainScreen.waitFor(() -> count.equals(((android.widget.TextView) ma.findViewById(R.id.Script_ListCount)).getText().toString())));
        assertEquals(android.view.View.VISIBLE, ma.findViewById(R.id.Script_Continue).getVisibility());
        ma.findViewById(R.id.Script_Continue).performClick();
        // The first Continue runs the second pass up to its pause, at 5 requests.
        assertTrue(MainScreen.waitFor(() -> m.isPause() && pages.requests.size() == 5));
        ma.findViewById(R.id.Script_Continue).performClick();
        // The second Continue finds no pass left, since repeat_count_base is 2.
        assertTrue(MainScreen.waitFor(() -> !m.isRunningScript()));
        assertEquals("[GET /a, GET /c, GET /c, GET /c, GET /c]", pages.requests.toString());

        // restart after a success: the pass ends at the first row that succeeds
        pages.requests.clear();
        // The failed click does not end the pass. The /a load succeeds and ends it, so /x is never
        // requested, and with one pass the list ends.
        final ZDScriptManager m2 = runWith(",\"repeat_count_base\":1,\"run_scripts_logic\":\"restart_after_success\"",
            "{\"script_type\":\"click\",\"text_clicked\":\"missing\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/a\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/x\"}");
        assertTrue(MainScreen.waitFor(() -> !m2.isRunningScript()));
        assertEquals("[GET /a]", pages.requests.toString());

        // the script run before each row, the one run when all fail, and the finish notice
        pages.requests.clear();
        // The before-script runs ahead of the single row, and that row's click fails. Every row
        // has then failed, so the all-fail script runs, and finish_notice posts the finished text.
        final ZDScriptManager m3 = runWith(",\"repeat_count_base\":1,\"finish_notice\":\"yes\","
            + "\"before_run_script\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/c?before\"},"
            + "\"allfail_run_script\":{\"script_type\":\"go_site\",\"enter_site\":\"URL/c?allfail\"}",
            "{\"script_type\":\"click\",\"text_clicked\":\"missing\"}");
        assertTrue(MainScreen.waitFor(() -> !m3.isRunningScript()));
        assertEquals("[GET /c?before, GET /c?allfail]", pages.requests.toString());
        NotificationManager nm = (NotificationManager) ma.getSystemService(Context.NOTIFICATION_SERVICE);
        final String finished = ma.getString(R.string.Script_FinishedRunScript);
        assertTrue(MainScreen.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x -> finished.equals(
            String.valueOf(x.extras.getCharSequence("android.text"))))));
    }

    @Test
    public void failedLoadOfARowWithRepeatsLeftRetriesThatRow() throws Exception {
        // a closed port gives the error page; at the default setting the list pauses with a notice
        final ZDScriptManager m = runWith(",\"repeat_count_base\":1",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/a\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1:1/x\",\"repeat_count_script\":2}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/c\"}");
        assertTrue(MainScreen.waitFor(() -> m.isPause()));
        NotificationManager nm = (NotificationManager) ma.getSystemService(Context.NOTIFICATION_SERVICE);
        final String fail = ma.getString(R.string.Script_ScriptLoadurlFail);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(x -> fail.equals(
            String.valueOf(x.extras.getCharSequence("android.text")))));
        // Continue retries the failed row, not the one before it
        ma.findViewById(R.id.Script_Continue).performClick();
        // The second pause is the same row failing again on its second try, and /c has still not
        // been requested.
        assertTrue(MainScreen.waitFor(() -> m.isPause()));
        assertEquals("[GET /a]", pages.requests.toString());

        // the script run before each row fails before /c: Continue goes on to /c, not back to /a
        m.stopRunning();
        pages.requests.clear();
        // The before-script fails ahead of every row. The first pause comes before /a. After
        // Continue, /a loads and the next pause comes before /c.
        final ZDScriptManager m2 = runWith(",\"repeat_count_base\":1,"
            + "\"before_run_script\":{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1:1/before\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/a\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/c\"}");
        assertTrue(MainScreen.waitFor(() -> m2.isPause()));
        ma.findViewById(R.id.Script_Continue).performClick();
        assertTrue(MainScreen.waitFor(() -> m2.isPause()));
        // This Continue moves on to /c instead of running /a again.
        ma.findViewById(R.id.Script_Continue).performClick();
        assertTrue(requested("GET /c"));
        assertEquals("[GET /a, GET /c]", pages.requests.toString());
    }

    @Test
    public void aGetFormRetriedAfterAFailedLoadSendsItsParametersOnce() throws Exception {
        // Nothing listens at the form's action, so the submit's load fails and the row may be
        // retried.
        pages.page("/g", "<html><head><title>G</title></head><body><form action='http://127.0.0.1:1/s' method='get'>"
            + "<input name='q'><input type='submit' value='Go'></form></body></html>");
        run("{\"script_type\":\"go_site\",\"enter_site\":\"URL/g\"}",
            "{\"script_type\":\"submit\",\"input1\":\"hello\"}");
        // The test waits for the window to reach that host, then checks that q=hello appears in
        // the URL just once.
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().getUrl().startsWith("http://127.0.0.1:1/")));
        assertEquals("http://127.0.0.1:1/s?q=hello", ma.getShowingWindow().getUrl());
    }

    @Test
    public void plugRunsThroughBeanShellWithTheBridgeAndTheNextListener() throws Exception {
        pages.page("/n", "<html><body>n</body></html>");
        // The plugin goes into the folder where runWith writes the list file, and the run_plugin
        // row names it without a path.
        FileOutputStream os = new FileOutputStream(new File(tmp.getRoot(), "p.zdp"));
        // The BeanShell text uses the scriptManager, zdWindow and nextListener that the runner
        // supplies, and it returns true.
        os.write(("// adds a row below itself and opens a page after the insert, which goes through the UI thread\n"
            + "scriptManager.addAtNextIndex(ZDScriptFactory.createScript(\"{\\\"script_type\\\":\\\"go_site\\\",\\\"enter_site\\\":\\\"" + pages.url("/n?added") + "\\\"}\"));\n"
            + "zdWindow.getActivity().runOnUiThread(new Runnable() { public void run() {\n"
            + "  zdWindow.loadUrl(\"" + pages.url("/a") + "\", nextListener); } });\nreturn true;\n").getBytes("UTF-8"));
        os.close();
        // Trace: /c loads, then the plugin loads /a and passes nextListener. The row the plugin
        // inserted right after itself loads /n?added, then /b follows. The list grows from 3 rows
        // to 4.
        final ZDScriptManager m = runWith(",\"repeat_count_base\":1",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/c\"}",
            "{\"script_type\":\"run_plugin\",\"run_plugin\":\"p.zdp\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/b\"}");
        assertTrue(MainScreen.waitFor(() -> !m.isRunningScript()));
        assertEquals("[GET /c, GET /a, GET /n?added, GET /b]", pages.requests.toString());
        assertEquals(4, m.size());
    }

    @Test
    public void recordingTurnsBrowsingIntoRows() throws Exception {
        final com.pridalin.zdllq.window.ZDWindow w = ma.getShowingWindow();
        ma.findViewById(R.id.Script_ListViewEmptyView_Record).performClick();
        // idle lets the click's work finish before isRecording is checked.
        MainScreen.idle();
        assertTrue(w.isRecording());
        // Each navigation below is awaited by its title before the next one starts, so every one
        // is recorded against a loaded page.
        w.clickEnterSite(pages.url("/a"));
        assertTrue(MainScreen.waitFor(() -> "A".equals(w.getTitle())));
        w.click(pages.url("/b"), null);
        assertTrue(MainScreen.waitFor(() -> "B".equals(w.getTitle())));
        // The FormInfo JSON matches /b's form: the first form, button "Send", relative action /c
        // against base /b, and one visible input q given "hi".
        w.clickForm(new com.pridalin.zdllq.model.FormInfo("{\"index\":0,\"btnStr\":\"Send\",\"baseUrl\":\"" + pages.url("/b")
            + "\",\"url\":\"/c\",\"method\":\"post\",\"inputs\":[{\"name\":\"q\",\"value\":\"hi\",\"isHidden\":false}]}"));
        assertTrue(requested("POST /c q=hi"));
        assertTrue(MainScreen.waitFor(() -> "C".equals(w.getTitle())));
        // Reload, back and forward are not awaited one by one; idle lets them settle before the
        // rows are read.
        w.clickReload();
        w.clickGoBack(false);
        w.clickGoForward(false);
        MainScreen.idle();
        ZDScriptManager m = w.getScriptManager();
        StringBuilder rows = new StringBuilder();
        for (RunnableScript r : m) rows.append(r.getClass().getSimpleName()).append(' ');
        // There is one row per action, in order: entering the site, the "next" link, the form,
        // then reload, back and forward.
        assertEquals("EnterSiteScript ClickScript FormSubmitScript ReloadScript GoBackScript GoForwardScript ", rows.toString());
        // The click row stores the link's text "next", not its URL, and the form row keeps the
        // typed "hi".
        assertTrue(m.get(1).toString().contains("\"text_clicked\":\"next\""));
        assertTrue(m.get(2).toString().contains("\"input1\":\"hi\""));
    }

    void list(String name, String... lines) throws Exception {
        // Unlike runWith, this writes the lines as given with CRLF endings and adds no base line,
        // so each list must supply its own.
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l.replace("URL", pages.url(""))).append("\r\n");
        FileOutputStream os = new FileOutputStream(new File(tmp.getRoot(), name));
        os.write(sb.toString().getBytes("UTF-8"));
        os.close();
    }

    @Test
    public void otherListsRunInThisWindowInANewOneAndReplaceTheList() throws Exception {
        pages.page("/n", "<html><body>n</body></html>");
        list("sub.zds", "{\"script_type\":\"base\",\"time_delay\":0,\"repeat_count_base\":1}", "{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?sub\"}");
        list("w.zds", "{\"script_type\":\"base\",\"time_delay\":0,\"repeat_count_base\":1,\"finish_close_window\":\"yes\"}", "{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?win\"}");
        list("c.zds", "{\"script_type\":\"base\",\"time_delay\":0,\"repeat_count_base\":1}", "{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?changed\"}");
        // The window count is taken before the run so the new window's own close can be checked.
        final int windows = ma.getAllWindowsCount();
        // Trace: run_local_list runs sub.zds in this window (/n?sub), then the list returns to row
        // 2 (/n?back). new_window opens a window running w.zds (/n?win), which closes when it is
        // done. change_list replaces this window's list with c.zds (/n?changed).
        runWith(",\"repeat_count_base\":1",
            "{\"script_type\":\"run_local_list\",\"local_scripts\":\"sub.zds\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/n?back\"}",
            "{\"script_type\":\"new_window\",\"bund_script\":\"w.zds\",\"window_name\":\"w\",\"run_now\":\"yes\"}",
            "{\"script_type\":\"change_list\",\"change_to\":\"c.zds\"}");
        assertTrue(requested("GET /n?changed"));
        assertTrue(requested("GET /n?win"));
        // Only the first two requests come in a fixed order, because ?win and ?changed come from
        // different windows.
        assertEquals("[GET /n?sub, GET /n?back]", pages.requests.subList(0, 2).toString());
        // the new window closed itself when its list finished
        assertTrue(MainScreen.waitFor(() -> ma.getAllWindowsCount() == windows));
        // The showing window now holds the list read from c.zds.
        assertTrue(ma.getShowingWindow().getScriptManager().getScriptFile().getName().equals("c.zds"));
    }
}
