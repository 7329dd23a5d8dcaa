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
        intent.setClassName("com.pridalin.zdllq", EditScriptActivity.class.getName());
        EditScriptActivity a = Robolectric.buildActivity(EditScriptActivity.class, intent).setup().get();
        MainScreen.idle();
        return a;
    }

    /** Clicks the editor's OK, wherever its dialog view is (still in the probe dialog or moved in). */
    static void ok(EditScriptActivity a) {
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
        for (int i = 0; i < lines.length - 2; i++) {
            String line = lines[i].replace(",\"is_enable\":\"no\",\"common_limit_count\":4,\"repeat_count_script\":2", "");
            ZDScript s = ZDScriptFactory.createScript(line);
            EditScriptActivity a = open(new Intent().putExtra("ScriptJsonStr", s.toString()));
            assertNotNull(line, a.findViewById(R.id.Dialog_BtnOk) != null ? a : null);
            ok(a);
            if (shadowOf(a).getResultCode() != Activity.RESULT_OK) {
                bad.add(line + " -> not ok " + ShadowToast.getTextOfLatestToast());
                continue;
            }
            String back = ZDScriptFactory.createScript(shadowOf(a).getResultIntent().getStringExtra("ScriptJsonStr")).toString();
            if (!back.equals(s.toString())) bad.add(s + " -> " + back);
        }
        assertEquals(String.join("\n", bad), 0, bad.size());
    }

    /** Chooses a type in the editor's type switch, as a tap on its list does. */
    static void switchType(EditScriptActivity a, String type) {
        View root = a.findViewById(R.id.Dialog_BtnOk) != null ? a.getWindow().getDecorView()
            : ShadowDialog.getLatestDialog().getWindow().getDecorView();
        com.pridalin.zdllq.views.MySpinnerButton sw = (com.pridalin.zdllq.views.MySpinnerButton) root.findViewWithTag("script_type");
        sw.setSelection(java.util.Arrays.asList(a.getResources().getStringArray(R.array.script_type)).indexOf(type), true);
        MainScreen.idle();
    }

    static View find(EditScriptActivity a, String tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        return v != null ? v : ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void panelAddsAndEditsRowsThroughTheEditorAndAParamErrorKeepsItOpen() {
        MainActivityZDLLQ ma = MainScreen.start();
        ZDScriptManager m = ma.getShowingWindow().getScriptManager();
        // add from the empty list's Add button: switch the type, fill it, OK
        ma.findViewById(R.id.Script_ListViewEmptyView_Add).performClick();
        Intent req = shadowOf(ma).getNextStartedActivity();
        EditScriptActivity a = open(req);
        switchType(a, "go_site");
        ((android.widget.TextView) find(a, "enter_site")).setText("http://127.0.0.1/x");
        ok(a);
        shadowOf(ma).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        MainScreen.idle();
        assertEquals(1, m.size());
        assertTrue(m.get(0).toString().contains("127.0.0.1\\/x"));
        // edit the row: the editor opens filled, OK replaces the row
        android.widget.ListView lv = (android.widget.ListView) ma.findViewById(R.id.Script_ListView);
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        req = shadowOf(ma).getNextStartedActivity();
        a = open(req);
        android.widget.TextView site = (android.widget.TextView) find(a, "enter_site");
        assertEquals("http://127.0.0.1/x", site.getText().toString());
        site.setText("http://127.0.0.1/y");
        ok(a);
        shadowOf(ma).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        MainScreen.idle();
        assertEquals(1, m.size());
        assertTrue(m.get(0).toString().contains("127.0.0.1\\/y"));
        // a list to run with no file chosen: the toast tells why and the editor stays open
        a = open(new Intent());
        switchType(a, "run_local_list");
        ok(a);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.param_runlocalscripts_miss_script_file), ShadowToast.getTextOfLatestToast());
    }
}
