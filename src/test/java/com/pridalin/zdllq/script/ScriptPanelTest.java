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

    /** Loads a package over a list that is not empty, confirming the replace. */
    void openReplacing(String path) {
        final Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))));
        assertTrue(MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != before
            && dialogView(ShadowDialog.getLatestDialog()).findViewById(R.id.Dialog_BtnOk) != null));
        dialogOk();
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
        // row menu: repeat and limit counts
        longPressRow(0);
        item(5);
        findEditText((android.view.ViewGroup) dialogView(ShadowDialog.getLatestDialog())).setText("3");
        dialogOk();
        longPressRow(0);
        item(6);
        findEditText((android.view.ViewGroup) dialogView(ShadowDialog.getLatestDialog())).setText("2");
        dialogOk();
        assertTrue(m.get(0).toString().contains("\"common_limit_count\":2") && m.get(0).toString().contains("\"repeat_count_script\":3"));
        // base parameters from the header, through the editor
        frag.getScriptBaseContain().onClick(null);
        Intent req = shadowOf(ma).getNextStartedActivity();
        com.pridalin.zdllq.EditScriptActivity a = EditScriptTest.open(req);
        ((TextView) EditScriptTest.find(a, "repeat_count_base")).setText("5");
        EditScriptTest.ok(a);
        shadowOf(ma).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        MainScreen.idle();
        assertEquals(5L, (long) m.getBaseParam().repeatCount);
        // the shop opens from the panel
        ma.findViewById(R.id.Script_Shop).performClick();
        assertEquals(com.pridalin.zdllq.ScriptShopActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveLoadWriteBackPackAndShare() throws Exception {
        ma = MainScreen.start();
        more(2);
        assertEquals(ma.getString(R.string.Commons_EmptyList), ShadowToast.getTextOfLatestToast());
        // load an old list, then a plug file beside it, which is appended as a plug row
        String lines = "{\"script_type\":\"base\",\"time_delay\":0}\r\n{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1/a\"}\r\n";
        open(write("l.ats.txt", lines).getPath());
        write("p.zdp", "return false;");
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "p.zdp")))));
        assertEquals(2, list().size());
        assertTrue(list().get(1) instanceof RunPlugScript);
        // save as .zds in the list's folder
        more(2);
        ((TextView) dialogView(ShadowDialog.getLatestDialog()).findViewById(android.R.id.input)).setText("saved");
        dialogOk();
        File saved = new File(tmp.getRoot(), "saved.zds");
        assertEquals(list().toString(), new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(saved, list().getScriptFile());
        // pack with the linked plug and share: the share ways come up
        more(0);
        dialogOk();
        final File pk = new File(tmp.getRoot(), "saved.zdpk");
        final String way = ma.getResources().getStringArray(R.array.Script_ShareWays)[0];
        assertTrue(MainScreen.waitFor(() -> {
            View v = dialogView(ShadowDialog.getLatestDialog()).findViewWithTag("list");
            return v != null && ((ListView) v).getAdapter().getCount() == 2
                && way.equals(((ListView) v).getAdapter().getItem(0).toString());
        }));
        ZipFile zip = new ZipFile(pk);
        assertTrue(zip.getEntry("saved.zds") != null && zip.getEntry("p.zdp") != null);
        zip.close();
        ShadowDialog.getLatestDialog().dismiss();
        // load the package (replacing the list after asking), add a row, write it back
        openReplacing(pk.getPath());
        assertTrue(MainScreen.waitFor(() -> list().isInPackage()));
        longPressRow(0);
        item(1);
        longPressRow(list().size());
        item(2);
        assertEquals(3, list().size());
        more(3);
        assertTrue(MainScreen.waitFor(() -> ma.getString(R.string.Commons_SaveSuccess).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(3, ZDScriptFactory.createZDScriptManager(pk.getPath()).size());
        // a plug file inside the package is appended as a plug row
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(pk, "p.zdp")))));
        assertTrue(MainScreen.waitFor(() -> list().size() == 4 && list().get(3) instanceof RunPlugScript));
        // a package whose author forbids saving: save and pack are refused
        File no = zdpk("no.zdpk", "{\"canShare\":false}", "n.zds", lines);
        openReplacing(no.getPath());
        assertTrue(MainScreen.waitFor(() -> !list().canShareAndSave()));
        more(2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(ma.getString(R.string.Script_AuthorLimitSaveAndShare)));
        more(0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(ma.getString(R.string.Script_DoFailCanShareScriptInPackage)));
        // lines of an unknown type or a newer app version are kept and named on load
        File u = write("u.zds", "{\"script_type\":\"base\"}\r\n{\"script_type\":\"run_javascript\"}\r\n{\"script_type\":\"click\",\"script_min_app_version_android\":999}\r\n");
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(u))));
        final String alert = ma.getString(R.string.load_unsupport_script_alert, "[1, 2]");
        assertTrue(MainScreen.waitFor(() -> EditScriptTest.byText(dialogView(ShadowDialog.getLatestDialog()), alert) != null));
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
