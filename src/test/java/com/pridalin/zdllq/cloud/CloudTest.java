/*
 * Gives every cloud test a fresh AppServer on a free local port and points the app's server base
 * URL preference at it before any activity starts. After each test it logs out any account and
 * stops the server. The helpers drive the UI through Robolectric: they act on the latest dialog,
 * popup or started intent and idle the main looper after each click, so the next helper sees the
 * result. failApi puts a filter in front of AppServer's root handler to fail chosen requests.
 */
package com.pridalin.zdllq.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.frontia.Frontia;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.utils.NetTimeHelper;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Starts AppServer on 127.0.0.1, points the app at it, and drives the main screen and its dialogs. */
public abstract class CloudTest {
    protected AppServer server;
    /**
     * Set by startMain; the menu, login and result helpers that use it need startMain to run
     * first.
     */
    protected MainActivityZDLLQ ma;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getBaseUrl then carries.
        server = AppServer.start(0);
        // commit, not apply, so the value is stored before the app reads it at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MyApp.PREF_SERVER_BASE_URL, server.getBaseUrl()).commit();
        // the network time as if fetched already: the app asks outside time servers otherwise
        ReflectionHelpers.setStaticField(NetTimeHelper.class, "lastGetNetTimeDiv", 0L);
    }

    @After
    public void stopServer() {
        if (Frontia.getCurrentAccount() != null) AccountHelp.logout(); // AccountHelp's state is static
        server.stop();
    }

    protected MainActivityZDLLQ startMain() {
        return ma = MainScreen.start();
    }

    /** Clicks the main menu item with this label. */
    protected void clickMenu(int label) {
        ma.showOrDismissMenu();
        MainScreen.idle();
        AdapterView<?> grid = (AdapterView<?>) ma.findViewById(R.id.fragment_menu_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            // Matches by label text, so an item counts only if it equals the label string; if
            // nothing matches, the test fails.
            if (ma.getString(label).equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
                MainScreen.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + ma.getString(label));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks item i of the latest BasicDialogBuilder list dialog. */
    protected static void clickItem(int i) {
        ListView list = firstList(dialog().getWindow().getDecorView());
        list.performItemClick(null, i, i);
        MainScreen.idle();
    }

    private static ListView firstList(View v) {
        // Searches depth-first and skips invisible lists, so a hidden one in the dialog layout is
        // never clicked; returns null when no list is visible.
        if (v instanceof ListView && v.getVisibility() == View.VISIBLE) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = firstList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    protected static void clickOk() {
        dialog().findViewById(R.id.Dialog_BtnOk).performClick();
        MainScreen.idle();
    }

    /** Builds the activity the given one started last (null if none). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric removes the intent it returns, so a second call for the same start gets a
        // later intent or null.
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) return null;
        // setup takes the activity through create, start and resume so its views exist.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Logs in with the Frontia sign-in stand-in (login list item 0) from the menu's account item. */
    protected String login() {
        clickMenu(R.string.Menu_Account);
        clickItem(0);
        // The sign-in finishes asynchronously, so the test polls for Frontia's account.
        org.junit.Assert.assertTrue(MainScreen.waitFor(() -> Frontia.getCurrentAccount() != null));
        return Frontia.getCurrentAccount().getId();
    }

    /**
     * From now on the server answers each request whose body matches as failed, as a server
     * with an error does; returns the paths of all requests it gets from now on.
     */
    protected List<String> failApi(final Predicate<String> body) {
        // Server threads add to it while the test reads it, hence the synchronized list.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer http = ReflectionHelpers.getField(server, "server");
        // Registers the root context again with the same AppServer as handler, this time behind
        // the filter below.
        http.removeContext("/");
        http.createContext("/", server).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange ex, Chain chain) throws IOException {
                seen.add(ex.getRequestURI().getPath());
                // Reading the body consumes it, so a request that passes gets a copy of the bytes
                // before going on to AppServer.
                byte[] in = IOUtils.toByteArray(ex.getRequestBody());
                if (body.test(new String(in, "UTF-8"))) {
                    // A matching request never reaches AppServer: it gets a 200 with suc false,
                    // and nothing is stored.
                    byte[] fail = "{\"suc\":false,\"msg\":\"failed\"}".getBytes("UTF-8");
                    ex.sendResponseHeaders(200, fail.length);
                    ex.getResponseBody().write(fail);
                    ex.close();
                } else {
                    ex.setStreams(new ByteArrayInputStream(in), null);
                    chain.doFilter(ex);
                }
            }

            @Override
            public String description() {
                return "fails matching /api requests";
            }
        });
        return seen;
    }

    protected void give(String userid, int points) throws Exception {
        // Points are the sum of a user's pointchange values, so this adds to any balance already
        // there.
        server.insert(new JSONObject().put("FType", "pointchange").put("userid", userid).put("value", points)
                .put("why", "test").put("time", System.currentTimeMillis()));
    }
}
