package com.pridalin.zdllq.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.fragments.ScriptListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The script panel: show/hide, run, editing rows from its menus, and its file jobs. */
@RunWith(RobolectricTestRunner.class)
public class ScriptPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivityZDLLQ ma;

    static View dialogView(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /** Picks an item of the latest BasicDialogBuilder list. */
    static void item(int which) {
        ListView lv = (ListView) dialogView(ShadowDialog.getLatestDialog()).findViewWithTag("list");
        lv.performItemClick(null, which, which);
        MainScreen.idle();
    }

    static void dialogOk() {
        dialogView(ShadowDialog.getLatestDialog()).findViewById(R.id.Dialog_BtnOk).performClick();
        MainScreen.idle();
    }

    /** Picks an entry of the panel's "more" menu (a drop-down). */
    void more(int which) {
        ma.findViewById(R.id.Script_MoreBtn).performClick();
        ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        lv.performItemClick(null, which, which);
        MainScreen.idle();
    }

    void longPressRow(int row) {
        ListView lv = (ListView) ma.findViewById(R.id.Script_ListView);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + row, 0);
        MainScreen.idle();
    }

    ZDScriptManager list() {
        return ma.getShowingWindow().getScriptManager();
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    File zdpk(String name, String info, String... entries) throws Exception {
        File pk = new File(tmp.getRoot(), name);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pk));
        zos.putNextEntry(new ZipEntry("pkinfo.json"));
        zos.write(info.getBytes("UTF-8"));
        for (int i = 0; i < entries.length; i += 2) {
            zos.putNextEntry(new ZipEntry(entries[i]));
            zos.write(entries[i + 1].getBytes("UTF-8"));
        }
        zos.close();
        return pk;
    }

    void open(String path) {
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))));
        MainScreen.waitFor(() -> list().size() > 0);
    }

    @Test
    public void showHideRunAndEditRowsFromTheMenus() {
        ma = MainScreen.start();
        ScriptListFragment frag = ma.getScriptListFragment();
        ma.findViewById(R.id.Script_ShowBtn).performClick();
        assertTrue(frag.isShowed());
        ma.findViewById(R.id.Script_HideBtn).performClick();
        assertTrue(MainScreen.waitFor(() -> !frag.isShowed()));
        ma.findViewById(R.id.Script_ShowBtn).performClick();
        ma.findViewById(R.id.Script_Run).performClick();
        assertEquals(ma.getString(R.string.Script_PleaseAddScriptFirst), ShadowToast.getTextOfLatestToast());

        // footer menu: type a list's source text
        ma.findViewById(R.id.Script_ListViewEmptyView_Add).performLongClick();
        MainScreen.idle();
        item(1);
        android.widget.EditText et = findEditText((android.view.ViewGroup) dialogView(ShadowDialog.getLatestDialog()));
        et.setText("{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1/a\"}\n{\"script_type\":\"reload\"}");
        dialogOk();
        ZDScriptManager m = list();
        assertEquals(2, m.size());
        // row menu: copy row 1, paste before row 2, disable row 3, delete row 1
        longPressRow(0);
        item(1);
        longPressRow(1);
        item(2);
        assertEquals(3, m.size());
        assertTrue(m.get(1) instanceof EnterSiteScript && m.get(2) instanceof ReloadScript);
        longPressRow(2);
        item(0);
        assertFalse(m.get(2).isEnable());
        longPressRow(0);
        item(3);
        assertEquals(2, m.size());
        assertTrue(m.get(0) instanceof EnterSiteScript);
    }

    static android.widget.EditText findEditText(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof android.widget.EditText) return (android.widget.EditText) c;
            if (c instanceof android.view.ViewGroup) {
                android.widget.EditText e = findEditText((android.view.ViewGroup) c);
                if (e != null) return e;
            }
        }
        return null;
    }
}
