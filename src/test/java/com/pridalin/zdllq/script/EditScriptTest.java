/*
 * Robolectric tests of EditScriptActivity and the main screen's script panel. The first test opens
 * the editor for each script line in ScriptFactoryRulesTest.LIST, presses OK, and checks that the
 * returned JSON builds a script that prints the same; it collects every mismatch before failing.
 * The other tests add and edit panel rows through the editor, handing results back with
 * receiveResult. They also cover the multi-add dialogs for sites and clicks, the level switch's
 * blocks, and a plugin file field filled from FileBrowser. The editor's views can be in its own
 * window or still in a dialog, so the helpers look in the activity window first and then in the
 * latest dialog.
 */
package com.pridalin.zdllq.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pridalin.zdllq.EditScriptActivity;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The script editor: each type opens with its layout and OK gives back JSON that reads the same. */
@RunWith(RobolectricTestRunner.class)
public class EditScriptTest {

    static EditScriptActivity open(Intent intent) {
        // The component is set on the intent so it names the editor, the way the app's own launch
        // intents do.
        intent.setClassName("com.pridalin.zdllq", EditScriptActivity.class.getName());
        EditScriptActivity a = Robolectric.buildActivity(EditScriptActivity.class, intent).setup().get();
        MainScreen.idle();
        return a;
    }

    /** Clicks the editor's OK, wherever its dialog view is (still in the probe dialog or moved in). */
    static void ok(EditScriptActivity a) {
        // The OK button is looked for in the activity first, then in the latest dialog.
        View ok = a.findViewById(R.id.Dialog_BtnOk);
        if (ok == null) ok = ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_BtnOk);
        ok.performClick();
        MainScreen.idle();
    }

    @Test
    public void everyTypeRoundTripsThroughItsEditLayout() {
        MainScreen.start();
        List<String> bad = new ArrayList<String>();
        String[] lines = ScriptFactoryRulesTest.LIST.split("\n");
        // The last two lines of LIST are not sent through the editor.
        for (int i = 0; i < lines.length - 2; i++) {
            // Removes this exact run of shared fields before the script is built. A line holding
            // them in another order keeps them.
            String line = lines[i].replace(",\"is_enable\":\"no\",\"common_limit_count\":4,\"repeat_count_script\":2", "");
            ZDScript s = ZDScriptFactory.createScript(line);
            EditScriptActivity a = open(new Intent().putExtra("ScriptJsonStr", s.toString()));
            // The conditional gives null, and so fails with the line as the message, when the OK
            // button is not in the editor's own window.
            assertNotNull(line, a.findViewById(R.id.Dialog_BtnOk) != null ? a : null);
            ok(a);
            // A refused OK is recorded with the latest toast text and the loop moves on, so one
            // run reports every type that fails.
            if (shadowOf(a).getResultCode() != Activity.RESULT_OK) {
                bad.add(line + " -> not ok " + ShadowToast.getTextOfLatestToast());
                continue;
            }
            // Builds a script again from the returned JSON and prints it. Equal text means the
            // layout neither lost nor changed any field.
            String back = ZDScriptFactory.createScript(shadowOf(a).getResultIntent().getStringExtra("ScriptJsonStr")).toString();
            if (!back.equals(s.toString())) bad.add(s + " -> " + back);
        }
        // The failure message holds every mismatch, one per line.
        assertEquals(String.join("\n", bad), 0, bad.size());
    }

    /** Chooses a type in the editor's type switch, as a tap on its list does. */
    static void switchType(EditScriptActivity a, String type) {
        // Uses the same rule as ok: the activity window if it holds the OK button, otherwise the
        // latest dialog.
        View root = a.findViewById(R.id.Dialog_BtnOk) != null ? a.getWindow().getDecorView()
            : ShadowDialog.getLatestDialog().getWindow().getDecorView();
        com.pridalin.zdllq.views.MySpinnerButton sw = (com.pridalin.zdllq.views.MySpinnerButton) root.findViewWithTag("script_type");
        // The type is chosen by its index in the script_type array, so a name missing from the
        // array gives -1. Passing true makes the switch act as it would on a tap.
        sw.setSelection(java.util.Arrays.asList(a.getResources().getStringArray(R.array.script_type)).indexOf(type), true);
        MainScreen.idle();
    }

    static View find(EditScriptActivity a, String tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        // Looks in the activity window first, then in the latest dialog. Returns null if neither
        // has the tag.
        return v != null ? v : ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void panelAddsAndEditsRowsThroughTheEditorAndAParamErrorKeepsItOpen() {
        MainActivityZDLLQ ma = MainScreen.start();
        ZDScriptManager m = ma.getShowingWindow().getScriptManager();
        // add from the empty list's Add button: switch the type, fill it, OK
        ma.findViewById(R.id.Script_ListViewEmptyView_Add).performClick();
        // The Add button starts the editor for a result. The request is kept so the result can be
        // handed back to the main activity.
        Intent req = shadowOf(ma).getNextStartedActivity();
        EditScriptActivity a = open(req);
        switchType(a, "go_site");
        ((android.widget.TextView) find(a, "enter_site")).setText("http://127.0.0.1/x");
        ok(a);
        // The two activities are built separately here, so the editor's result is passed to the
        // main activity by hand.
        shadowOf(ma).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        MainScreen.idle();
        assertEquals(1, m.size());
        // The script's JSON text writes the slash escaped as \/, which is why the expected text
        // has a backslash.
        assertTrue(m.get(0).toString().contains("127.0.0.1\\/x"));
        // edit the row: the editor opens filled, OK replaces the row
        android.widget.ListView lv = (android.widget.ListView) ma.findViewById(R.id.Script_ListView);
        // Positions count header views, so this is the first script row. Clicking it opens the
        // editor filled with that script.
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        req = shadowOf(ma).getNextStartedActivity();
        a = open(req);
        android.widget.TextView site = (android.widget.TextView) find(a, "enter_site");
        assertEquals("http://127.0.0.1/x", site.getText().toString());
        site.setText("http://127.0.0.1/y");
        ok(a);
        shadowOf(ma).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        MainScreen.idle();
        // Still one row: the edit replaced the script rather than adding one.
        assertEquals(1, m.size());
        assertTrue(m.get(0).toString().contains("127.0.0.1\\/y"));
        // a list to run with no file chosen: the toast tells why and the editor stays open
        a = open(new Intent());
        switchType(a, "run_local_list");
        ok(a);
        // The editor is not finishing, and the toast names the missing script file.
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.param_runlocalscripts_miss_script_file), ShadowToast.getTextOfLatestToast());
    }

    static View byText(View v, String text) {
        // Matches a TextView whose text equals the given string exactly. Otherwise it searches
        // children depth-first and returns the first hit, or null.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The rows of the latest multi-add dialog, after tapping its Add button (count - 1) times. */
    static List<View> rows(MainActivityZDLLQ ma, int count) {
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The list holds one row to begin with, so count - 1 presses of Add leave count rows.
        for (int i = 1; i < count; i++) byText(d, ma.getString(R.string.Commons_Add)).performClick();
        com.pridalin.zdllq.views.UserItemViewList l = (com.pridalin.zdllq.views.UserItemViewList)
            ((View) byText(d, ma.getString(R.string.Commons_Add)).getParent());
        return l.getAllItems();
    }

    @Test
    public void multiAddSitesAndClicks() {
        MainActivityZDLLQ ma = MainScreen.start();
        ZDScriptManager m = ma.getShowingWindow().getScriptManager();
        EditScriptActivity a = open(new Intent().putExtra("ScriptJsonStr", "{\"script_type\":\"go_site\"}"));
        // The multi-add button may be in the dialog or in the activity, so both are searched.
        View btn = byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.muti_add_entersite));
        if (btn == null) btn = byText(a.getWindow().getDecorView(), a.getString(R.string.muti_add_entersite));
        btn.performClick();
        // Choosing multi-add finishes the editor; the multi-add dialog that follows is read as the
        // latest dialog.
        assertTrue(a.isFinishing());
        List<View> r = rows(ma, 2);
        ((android.widget.TextView) r.get(0).findViewById(android.R.id.edit)).setText("http://127.0.0.1/1");
        ((android.widget.TextView) r.get(1).findViewById(android.R.id.edit)).setText("http://127.0.0.1/2");
        // OK adds one EnterSiteScript per filled row, in row order, so the second row's site ends
        // up at index 1.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.Dialog_BtnOk).performClick();
        MainScreen.idle();
        assertEquals(2, m.size());
        assertTrue(m.get(1) instanceof EnterSiteScript && m.get(1).toString().contains("127.0.0.1\\/2"));

        a = open(new Intent().putExtra("ScriptJsonStr", "{\"script_type\":\"click\"}"));
        btn = byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.muti_add_click));
        if (btn == null) btn = byText(a.getWindow().getDecorView(), a.getString(R.string.muti_add_click));
        btn.performClick();
        // A single row is enough for the click batch; its fields are found by tag.
        r = rows(ma, 1);
        ((android.widget.TextView) r.get(0).findViewWithTag("text_appear")).setText("ok");
        ((android.widget.TextView) r.get(0).findViewWithTag("text_clicked")).setText("next");
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.Dialog_BtnOk).performClick();
        MainScreen.idle();
        // the list is not empty: add at the foot
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.Dialog_BtnCancel).performClick();
        MainScreen.idle();
        assertEquals(3, m.size());
        // The click lands at index 2 after the two sites and keeps its text_clicked value.
        assertTrue(m.get(2) instanceof ClickScript && m.get(2).toString().contains("\"text_clicked\":\"next\""));
    }
    static void descendants(View v, List<View> out) {
        // Pre-order walk that puts v itself in the list before its descendants.
        out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) descendants(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void levelSwitchShowsItsBlocksAndAFileFieldIsFilledFromTheBrowser() throws Exception {
        MainActivityZDLLQ ma = MainScreen.start();
        EditScriptActivity a = open(new Intent().putExtra("ScriptJsonStr", "{\"script_type\":\"click\"}"));
        // The view holding Script_LevelBtn decides which window to search: the activity or the
        // latest dialog.
        View root = a.findViewById(R.id.Script_LevelBtn) != null ? a.getWindow().getDecorView()
            : ShadowDialog.getLatestDialog().getWindow().getDecorView();
        com.pridalin.zdllq.views.MySpinnerButton level = (com.pridalin.zdllq.views.MySpinnerButton) root.findViewById(R.id.Script_LevelBtn);
        List<View> blocks = new ArrayList<View>();
        descendants(root, blocks);
        blocks.removeIf(v -> !(v instanceof com.pridalin.zdllq.views.ScriptLevelLinearLayout));
        // The click editor has exactly two ScriptLevelLinearLayout blocks.
        assertEquals(2, blocks.size());
        // Row l holds the expected visibility of both blocks at level l: level 0 hides both, level
        // 1 shows the first, level 2 shows both.
        int[][] shown = {{View.GONE, View.GONE}, {View.VISIBLE, View.GONE}, {View.VISIBLE, View.VISIBLE}};
        for (int l = 0; l < 3; l++) {
            // true makes each selection act like a tap, so the block visibility is checked right
            // after it.
            level.setSelection(l, true);
            assertEquals("level " + l, shown[l][0], blocks.get(0).getVisibility());
            assertEquals("level " + l, shown[l][1], blocks.get(1).getVisibility());
        }
        // a plug file field: tapping it opens FileBrowser for .zdp files; the picked file fills it
        java.io.File dir = java.nio.file.Files.createTempDirectory("zdp").toFile();
        // A temporary folder holding one .zdp file for the browser to list.
        java.io.File plug = new java.io.File(dir, "p.zdp");
        java.nio.file.Files.write(plug.toPath(), "return true;".getBytes("UTF-8"));
        a = open(new Intent().putExtra("ScriptJsonStr", "{\"script_type\":\"run_plugin\"}"));
        // The file field's fragment is found by a tag equal to the run_plugin type's label string.
        com.pridalin.zdllq.views.FileSelectFragment f = (com.pridalin.zdllq.views.FileSelectFragment)
            a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.type_run_plugin));
        List<View> all = new ArrayList<View>();
        descendants(f.getView(), all);
        // Clicks every file container view in the fragment. The next started activity is expected
        // to be the browser.
        for (View v : all) if (v instanceof com.pridalin.zdllq.views.AbsoluteFileContainView) v.performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(com.pridalin.zdllq.FileBrowser.class.getName(), req.getComponent().getClassName());
        // The browser is asked to filter for .zdp files only.
        assertEquals("[.zdp]", java.util.Arrays.toString(req.getStringArrayExtra("FilterNames")));
        // The browser is built from the editor's request, with its data set to the temporary
        // folder so it lists that folder.
        com.pridalin.zdllq.FileBrowser fb = Robolectric.buildActivity(com.pridalin.zdllq.FileBrowser.class,
            new Intent(req).setData(android.net.Uri.fromFile(dir))).setup().get();
        android.widget.ListView files = (android.widget.ListView) fb.findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (plug.equals(files.getAdapter().getItem(i))) at = i;
        files.performItemClick(null, at, at);
        // Picking a file while filtering finishes the browser with that file as its result.
        assertTrue(fb.isFinishing());
        shadowOf(a).receiveResult(req, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        MainScreen.idle();
        ok(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        RunPlugScript s = (RunPlugScript) ZDScriptFactory.createScript(shadowOf(a).getResultIntent().getStringExtra("ScriptJsonStr"));
        // The returned script's JSON holds the picked file's name.
        assertTrue(s.toString(), s.toString().contains("p.zdp"));
    }
}
