/*
 * Drives the main screen's script panel under Robolectric and checks the resulting
 * ZDScriptManager, toasts, files and notification. It clicks the panel's buttons, long-presses
 * list rows, and picks entries from the latest dialog or drop-down. Static helpers find their
 * targets in dialogs by the "list" tag or the OK button id. Instance helpers act on ma, which each
 * test must set first with MainScreen.start(). Files are written under the TemporaryFolder rule
 * and opened through ACTION_VIEW intents or the FileBrowser activity. Each action is followed by
 * MainScreen.idle() or a MainScreen.waitFor condition before anything is asserted.
 */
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

import org.apache.commons.io.FileUtils;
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
    /**
     * A fresh folder for each test. Saved lists and packs go beside the file the list was loaded
     * from, so they also stay inside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivityZDLLQ ma;

    /**
     * Dialog content is searched from the window's decor view, so lookups by tag and by id cover
     * the whole dialog.
     */
    static View dialogView(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /** Picks an item of the latest BasicDialogBuilder list. */
    static void item(int which) {
        // Only a dialog whose ListView carries the tag "list" works here. The row is clicked with
        // a null row view, and its position is passed as both position and id.
        ListView lv = (ListView) dialogView(ShadowDialog.getLatestDialog()).findViewWithTag("list");
        lv.performItemClick(null, which, which);
        MainScreen.idle();
    }

    static void dialogOk() {
        // Always the dialog shown last, so an older dialog that is still open is never the target.
        dialogView(ShadowDialog.getLatestDialog()).findViewById(R.id.Dialog_BtnOk).performClick();
        MainScreen.idle();
    }

    /** Picks an entry of the panel's "more" menu (a drop-down). */
    void more(int which) {
        // The drop-down is the application's latest popup window, and its content view is the
        // menu's ListView. The tests use these indexes: 0 pack and share, 1 reset, 2 save, 3 write
        // back into the package.
        ma.findViewById(R.id.Script_MoreBtn).performClick();
        ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        lv.performItemClick(null, which, which);
        MainScreen.idle();
    }

    void longPressRow(int row) {
        ListView lv = (ListView) ma.findViewById(R.id.Script_ListView);
        // The listener is called directly. The header count is added so row 0 is the first script
        // row. A row equal to size() addresses the place just after the last row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + row, 0);
        MainScreen.idle();
    }

    ZDScriptManager list() {
        return ma.getShowingWindow().getScriptManager();
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    /**
     * Writes pkinfo.json first, then the remaining arguments as name/content pairs. The count of
     * entries must be even, or entries[i + 1] runs past the end. For example, zdpk("no.zdpk",
     * info, "n.zds", lines) gives the two entries pkinfo.json and n.zds.
     */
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
        // The wait ends at the first row. Over a list that already has rows it passes at once,
        // which is why loads that replace a list go through openReplacing.
        assertTrue(MainScreen.waitFor(() -> list().size() > 0));
    }

    /** Loads a package over a list that is not empty, confirming the replace. */
    void openReplacing(String path) {
        // The dialog showing before the load is kept so the wait can tell the new confirmation
        // apart. The wait also requires an OK button, so a new dialog without one does not count.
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
        // Showing is asserted at once, but hiding only through waitFor, which lets it complete
        // later.
        assertTrue(frag.isShowed());
        ma.findViewById(R.id.Script_HideBtn).performClick();
        assertTrue(MainScreen.waitFor(() -> !frag.isShowed()));
        ma.findViewById(R.id.Script_ShowBtn).performClick();
        ma.findViewById(R.id.Script_Run).performClick();
        // With no rows, Run only shows this toast.
        assertEquals(ma.getString(R.string.Script_PleaseAddScriptFirst), ShadowToast.getTextOfLatestToast());

        // footer menu: type a list's source text
        ma.findViewById(R.id.Script_ListViewEmptyView_Add).performLongClick();
        MainScreen.idle();
        // Entry 1 of the long-press menu on the empty view's add button opens a text dialog. Each
        // typed line becomes one row, so the two JSON lines give size 2.
        item(1);
        android.widget.EditText et = findEditText((android.view.ViewGroup) dialogView(ShadowDialog.getLatestDialog()));
        et.setText("{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1/a\"}\n{\"script_type\":\"reload\"}");
        dialogOk();
        ZDScriptManager m = list();
        assertEquals(2, m.size());
        // row menu: copy row 1, paste before row 2, disable row 3, delete row 1
        longPressRow(0);
        // The row-menu entries these steps use are 0 disable, 1 copy, 2 paste before the pressed
        // row, 3 delete, 5 repeat count and 6 limit count. Trace: [site, reload], copy row 0 and
        // paste at row 1 gives [site, site, reload]. Disabling row 2 and deleting row 0 then gives
        // [site, reload].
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
        // The counts show in the row's JSON text: repeat 3 from entry 5 appears as
        // repeat_count_script, and limit 2 from entry 6 as common_limit_count.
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
        // More entry 2 is save, and on an empty list it only shows the Commons_EmptyList toast.
        more(2);
        assertEquals(ma.getString(R.string.Commons_EmptyList), ShadowToast.getTextOfLatestToast());
        // load an old list, then a plug file beside it, which is appended as a plug row
        String lines = "{\"script_type\":\"base\",\"time_delay\":0}\r\n{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1/a\"}\r\n";
        // The base line becomes the base parameters rather than a row. So the list holds one row
        // here, and the plug file makes it two.
        open(write("l.ats.txt", lines).getPath());
        write("p.zdp", "return false;");
        // The list already has rows, yet a plug file is appended without a confirmation dialog.
        assertTrue(ma.getScriptListFragment().openFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "p.zdp")))));
        assertEquals(2, list().size());
        assertTrue(list().get(1) instanceof RunPlugScript);
        // save as .zds in the list's folder
        more(2);
        ((TextView) dialogView(ShadowDialog.getLatestDialog()).findViewById(android.R.id.input)).setText("saved");
        dialogOk();
        File saved = new File(tmp.getRoot(), "saved.zds");
        // The file holds exactly list().toString(), and the list now refers to that file.
        assertEquals(list().toString(), new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals(saved, list().getScriptFile());
        // pack with the linked plug and share: the share ways come up
        more(0);
        // Confirming the pack writes saved.zdpk, named after the list's file. The wait ends once
        // the share dialog lists two ways, the first being Script_ShareWays[0].
        dialogOk();
        final File pk = new File(tmp.getRoot(), "saved.zdpk");
        final String way = ma.getResources().getStringArray(R.array.Script_ShareWays)[0];
        assertTrue(MainScreen.waitFor(() -> {
            View v = dialogView(ShadowDialog.getLatestDialog()).findViewWithTag("list");
            return v != null && ((ListView) v).getAdapter().getCount() == 2
                && way.equals(((ListView) v).getAdapter().getItem(0).toString());
        }));
        ZipFile zip = new ZipFile(pk);
        // The pack holds the list file and the plug file its row links to.
        assertTrue(zip.getEntry("saved.zds") != null && zip.getEntry("p.zdp") != null);
        zip.close();
        ShadowDialog.getLatestDialog().dismiss();
        // load the package (replacing the list after asking), add a row, write it back
        openReplacing(pk.getPath());
        assertTrue(MainScreen.waitFor(() -> list().isInPackage()));
        longPressRow(0);
        item(1);
        // Pressing at size() and pasting puts the copied row at the foot, so 2 rows become 3.
        longPressRow(list().size());
        item(2);
        assertEquals(3, list().size());
        more(3);
        assertTrue(MainScreen.waitFor(() -> ma.getString(R.string.Commons_SaveSuccess).equals(ShadowToast.getTextOfLatestToast())));
        // Reading the package afresh shows that write-back (More entry 3) stored all 3 rows.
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

    static void touch(View v, int action, long down, float x) {
        // Actions 0, 2 and 1 are MotionEvent's DOWN, MOVE and UP. Event times are the down time
        // plus 0, 10 and 20 ms, so one gesture spans 20 ms, and y stays at 10.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + (action == 0 ? 0 : action == 2 ? 10 : 20), action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void resizeByHoldAndDragShowByFlingAutoFollowAndReset() throws Exception {
        ma = MainScreen.start();
        final ScriptListFragment frag = ma.getScriptListFragment();
        View show = ma.findViewById(R.id.Script_ShowBtn);
        // a fling to the right does nothing, one to the left shows the panel
        long t = android.os.SystemClock.uptimeMillis();
        touch(show, 0, t, 20);
        touch(show, 2, t, 60);
        // Both flings cover 80 px in 20 ms. Only the right-to-left one (100 to 20) shows the
        // panel.
        touch(show, 1, t, 100);
        assertFalse(frag.isShowed());
        t = android.os.SystemClock.uptimeMillis();
        touch(show, 0, t, 100);
        touch(show, 2, t, 60);
        touch(show, 1, t, 20);
        assertTrue(frag.isShowed());
        // dragging the hide button resizes only after holding it 400 ms; the width is clamped and kept
        View hide = ma.findViewById(R.id.Script_HideBtn);
        View context = ma.findViewById(R.id.Script_Context);
        int screen = ma.getResources().getDisplayMetrics().widthPixels;
        float dp = ma.getResources().getDisplayMetrics().density;
        int before = context.getLayoutParams().width;
        t = android.os.SystemClock.uptimeMillis();
        touch(hide, 0, t, 20);
        touch(hide, 2, t, 20 + screen / 4);
        touch(hide, 1, t, 20 + screen / 4);
        // Without the hold, a drag of a quarter screen leaves the width as it was.
        assertEquals(before, context.getLayoutParams().width);
        t = android.os.SystemClock.uptimeMillis();
        touch(hide, 0, t, 20);
        // Waiting 450 ms passes the 400 ms hold, so the next move resizes. Moving the edge a
        // quarter screen right gives screen - screen / 4, e.g. 480 - 120 = 360 on a 480 px screen.
        Thread.sleep(450);
        touch(hide, 2, t, 20 + screen / 4);
        assertEquals(screen - screen / 4, context.getLayoutParams().width);
        Thread.sleep(60);
        touch(hide, 2, t, 20 + screen - 10);
        touch(hide, 1, t, 20 + screen - 10);
        // By the same rule, the edge 10 px from the right would leave a width of about 10 px. The
        // width is instead raised to 150 dp, and that value is stored under script_fragment_width.
        assertEquals((int) (150 * dp), context.getLayoutParams().width);
        assertEquals((int) (150 * dp), android.preference.PreferenceManager.getDefaultSharedPreferences(ma).getInt("script_fragment_width", -1));
        // auto-follow: tapping the counter while running turns it on and moves to the running row
        StringBuilder sb = new StringBuilder("{\"script_type\":\"base\",\"time_delay\":0,\"repeat_count_base\":3}\n");
        // With base repeat 3 and delay 0, the seven reset rows fill rows 0 to 6. That makes the
        // pause row row 7, where the run stops.
        for (int i = 0; i < 7; i++) sb.append("{\"script_type\":\"reset_limit_count\"}\n");
        sb.append("{\"script_type\":\"pause_scripts\"}\n");
        open(write("f.zds", sb.toString()).getPath());
        ma.findViewById(R.id.Script_Run).performClick();
        assertTrue(MainScreen.waitFor(() -> list().isPause()));
        MainScreen.idle();
        ListView lv = (ListView) ma.findViewById(R.id.Script_ListView);
        // While auto-follow is off, the selection stays on row 0.
        assertEquals(0, lv.getSelectedItemPosition());
        ma.findViewById(R.id.Script_ListCount).performClick();
        assertTrue(((android.widget.CheckBox) ma.findViewById(R.id.Script_AutoMove)).isChecked());
        // Tapping the counter checks Script_AutoMove and moves the selection to the paused row 7.
        assertEquals(7, lv.getSelectedItemPosition());
        // More -> reset: default base parameters and an empty list
        ma.findViewById(R.id.Script_Stop).performClick();
        assertTrue(MainScreen.waitFor(() -> !list().isRunningScript()));
        // Reset (More entry 1) is chosen only after the run has stopped. It leaves no rows and the
        // default base repeat count.
        more(1);
        assertEquals(0, list().size());
        assertEquals(BaseParam.defaultBaseParam().repeatCount, list().getBaseParam().repeatCount);
    }

    @Test
    public void aRowPausedWithRepeatsLeftIsNotDeleted() throws Exception {
        ma = MainScreen.start();
        // The rows are 0 reset and 1 pause with repeat 2, so the run pauses at row 1 with one
        // repeat left.
        open(write("r.zds", "{\"script_type\":\"base\",\"time_delay\":0}\n{\"script_type\":\"reset_limit_count\"}\n"
            + "{\"script_type\":\"pause_scripts\",\"repeat_count_script\":2}\n").getPath());
        ma.findViewById(R.id.Script_Run).performClick();
        assertTrue(MainScreen.waitFor(() -> list().isPause()));
        // paused at the first of the pause row's two runs: deleting that row is refused
        longPressRow(1);
        item(3);
        assertEquals(2, list().size());
        assertEquals(ma.getString(R.string.Script_CantDoWhenRunningScript), ShadowToast.getTextOfLatestToast());
        // The run is still paused here, so it is stopped before the test ends.
        list().stopRunning();
    }

    /** Load -> FileBrowser -> pick the file; the result goes back to the panel. */
    void loadThroughBrowser(String name, String text) throws Exception {
        // Load starts the FileBrowser with the folder to show as the intent's data. The file is
        // written there before the browser is built, so it appears in its list.
        ma.findViewById(R.id.Script_Load).performClick();
        Intent req = shadowOf(ma).getNextStartedActivity();
        File f = new File(req.getData().getPath(), name);
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        com.pridalin.zdllq.FileBrowser fb = org.robolectric.Robolectric.buildActivity(com.pridalin.zdllq.FileBrowser.class, req).setup().get();
        ListView files = (ListView) fb.findViewById(android.R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (f.equals(files.getAdapter().getItem(i))) files.performItemClick(null, i, i);
        // The browser's result reaches the panel only through receiveResult.
        shadowOf(ma).receiveResult(req, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        MainScreen.idle();
    }

    @Test
    public void loadFromTheBrowserReplaceOrAppendAndTheRunningNotice() throws Exception {
        ma = MainScreen.start();
        // The base line is not a row, so this list has two rows: reset and pause.
        String lines = "{\"script_type\":\"base\",\"time_delay\":0}\n{\"script_type\":\"reset_limit_count\"}\n{\"script_type\":\"pause_scripts\"}\n";
        loadThroughBrowser("b.zds", lines);
        assertTrue(MainScreen.waitFor(() -> list().size() == 2));
        // while the list runs (paused), the service's ongoing notice names the window; it goes when stopped
        ma.findViewById(R.id.Script_Run).performClick();
        assertTrue(MainScreen.waitFor(() -> list().isPause()));
        // Clearing first makes the next started service the one started by
        // refreshNotifiBarService.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        com.pridalin.zdllq.account.AccountHelp.refreshNotifiBarService();
        Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.robolectric.android.controller.ServiceController<com.pridalin.zdllq.RunScriptService> sc =
            org.robolectric.Robolectric.buildService(com.pridalin.zdllq.RunScriptService.class, si).create().startCommand(0, 1);
        android.app.NotificationManager nm = (android.app.NotificationManager) ma.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(0x5a44);
        String text = String.valueOf(n.extras.getCharSequence("android.text"));
        // The text starts with app_now_running and contains the Script_Pause string in brackets.
        assertTrue(text, text.startsWith(ma.getString(R.string.app_now_running)) && text.contains("(" + ma.getString(R.string.Script_Pause) + ")"));
        assertTrue((n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        ma.findViewById(R.id.Script_Stop).performClick();
        assertTrue(MainScreen.waitFor(() -> !list().isRunningScript()));
        sc.startCommand(0, 2);
        assertEquals(null, shadowOf(nm).getNotification(0x5a44));
        // a second load over a list that is not empty asks: append at the foot, or replace
        final Dialog[] before = {ShadowDialog.getLatestDialog()};
        loadThroughBrowser("c.zds", lines);
        assertTrue(MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != before[0]
            && dialogView(ShadowDialog.getLatestDialog()).findViewById(R.id.Dialog_BtnCancel) != null));
        // Cancel appends the loaded rows at the foot, so 2 + 2 gives 4.
        dialogView(ShadowDialog.getLatestDialog()).findViewById(R.id.Dialog_BtnCancel).performClick();
        MainScreen.idle();
        assertEquals(4, list().size());
        before[0] = ShadowDialog.getLatestDialog();
        loadThroughBrowser("c.zds", lines);
        assertTrue(MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != before[0]
            && dialogView(ShadowDialog.getLatestDialog()).findViewById(R.id.Dialog_BtnCancel) != null));
        // OK replaces the list: two rows again, now tied to c.zds.
        dialogOk();
        assertTrue(MainScreen.waitFor(() -> list().size() == 2 && list().getScriptFile().getName().equals("c.zds")));
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null when there is
     * none. Callers use the result without a check, so the dialog must contain one.
     */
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
