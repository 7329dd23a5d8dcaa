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
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    TestPages pages;
    MainActivityZDLLQ ma;

    @Before
    public void setUp() throws Exception {
        pages = new TestPages();
        pages.page("/a", "<html><head><title>A</title></head><body>count 7 <a href='/b'>next</a> <a href='/x'>other</a></body></html>");
        pages.page("/b", "<html><head><title>B</title></head><body><form action='/c' method='post'><input name='q'><input type='submit' value='Send'></form></body></html>");
        pages.page("/c", "<html><head><title>C</title></head><body>done</body></html>");
        ma = MainScreen.start();
    }

    @After
    public void tearDown() {
        ma.getShowingWindow().getScriptManager().stopRunning();
        pages.stop();
    }

    /** Loads the lines (after a base line with no delay) as a .zds from the panel and clicks Run. */
    ZDScriptManager run(String... lines) throws Exception {
        StringBuilder sb = new StringBuilder("{\"script_type\":\"base\",\"time_delay\":0}\n");
        for (String l : lines) sb.append(l.replace("URL", pages.url(""))).append("\n");
        File f = tmp.newFile("l" + System.nanoTime() + ".zds");
        FileOutputStream os = new FileOutputStream(f);
        os.write(sb.toString().getBytes("UTF-8"));
        os.close();
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))));
        assertTrue(MainScreen.waitFor(() -> ma.getShowingWindow().getScriptManager().size() == lines.length));
        ma.findViewById(R.id.Script_Run).performClick();
        return ma.getShowingWindow().getScriptManager();
    }

    boolean requested(final String r) {
        return MainScreen.waitFor(() -> pages.requests.contains(r));
    }

    @Test
    public void pageStepsFollowLoadsAndStopEndsTheList() throws Exception {
        final ZDScriptManager m = run("{\"script_type\":\"go_site\",\"enter_site\":\"URL/a\"}",
            "{\"script_type\":\"click\",\"text_clicked\":\"next\"}",
            "{\"script_type\":\"submit\",\"input1\":\"hello\"}",
            "{\"script_type\":\"wait\",\"time_delay\":1,\"time_unit\":\"s\"}",
            "{\"script_type\":\"go_back\"}",
            "{\"script_type\":\"reload\"}",
            "{\"script_type\":\"notice\",\"scriptnotice_content\":\"hi there\"}",
            "{\"script_type\":\"stop_scripts\"}",
            "{\"script_type\":\"go_site\",\"enter_site\":\"URL/never\"}");
        assertTrue(requested("POST /c q=hello"));
        assertTrue(MainScreen.waitFor(() -> !m.isRunningScript()));
        ArrayList<String> r = new ArrayList<String>(pages.requests);
        assertEquals("[GET /a, GET /b, POST /c q=hello, GET /b]", r.toString());
        NotificationManager nm = (NotificationManager) ma.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "hi there".equals(
            String.valueOf(n.extras.getCharSequence("android.text")))));
    }
}
