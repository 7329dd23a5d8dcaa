/*
 * Robolectric tests that drive FileBrowser as a user would in three ways: opened from the script
 * list's load button, in folder-select mode, and to share a file. Each test first writes real
 * files to disk and starts the browser through Steps. It then checks the folder label, the listed
 * names, what changed on disk, and the result or intent the browser sends. names and longPress
 * both look a row up by file name at the time of the call, so they always see the list as it
 * stands after the previous step.
 */
package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    @Before
    public void setUp() {
        Steps.newDb();
    }

    /**
     * Reads the list's File items in adapter order. A null item gives a null entry, so the indexes
     * still line up with row positions and indexOf can map a name to its row.
     */
    private static List<String> names(ListView list) {
        List<String> n = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            File f = (File) list.getItemAtPosition(i);
            n.add(f == null ? null : f.getName());
        }
        return n;
    }

    /**
     * indexOf gives -1 for a name that is not listed, so a missing file makes the long press miss
     * every real row. menuItem is the zero-based row of the context menu that opens.
     */
    private static void longPress(FileBrowser fb, String name, int menuItem) {
        ListView list = (ListView) fb.findViewById(android.R.id.list);
        Steps.longClick(list, names(list).indexOf(name));
        Steps.dialogItem(menuItem);
    }

    @Test
    public void scriptLoadListsScriptsAndTheFileMenusWork() throws Exception {
        MainActivityZDLLQ ma = MainScreen.start();
        File dir = ma.getShowingWindow().getScriptManager().getScriptFileDir();
        // The script folder may not exist yet in a fresh app folder, so it is created before any
        // file is written into it.
        dir.mkdirs();
        new File(dir, "sub").mkdir();
        // Besides the scripts, the folder gets a subfolder, a .txt file and a package zip, so the
        // test can see which kinds of entry the load mode lists.
        FileUtils.writeByteArrayToFile(new File(dir, "a.zds"), "a".getBytes("UTF-8"));
        FileUtils.writeByteArrayToFile(new File(dir, "b.txt"), "b".getBytes("UTF-8"));
        String chinese = "\u6253\u5f00\u7f51\u9875\uff0c\u70b9\u51fb\u6309\u94ae\uff0c\u7b49\u5f85\u4e94\u79d2\u540e\u7ee7\u7eed\u8fd0\u884c\u811a\u672c\u3002";
        // The text is stored as GBK bytes, not UTF-8, so viewing the source checks that the
        // browser decodes it back to the same characters.
        FileUtils.writeByteArrayToFile(new File(dir, "gbk.zds"), (chinese + chinese + chinese).getBytes("GBK"));
        // The package holds one script entry and one image entry, each one byte long, so the
        // entries dialog can be checked for the entries it shows.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "c.zdpk")));
        for (String e : new String[]{"x.zds.enc2", "y.png"}) {
            zip.putNextEntry(new ZipEntry(e));
            zip.write(1);
            zip.closeEntry();
        }
        zip.close();

        ma.showScriptListFragment();
        MainScreen.idle();
        ma.findViewById(R.id.Script_Load).performClick();
        FileBrowser fb = Steps.started(ma, FileBrowser.class);
        ListView list = (ListView) fb.findViewById(android.R.id.list);
        assertEquals(dir.getPath(), ((TextView) fb.findViewById(R.id.fileborwser_dirinfo)).getText().toString());
        // Expected order: the folder comes first, then files by name. b.txt is missing from the
        // list, so in this mode only files of the script kinds are listed.
        assertEquals("[sub, a.zds, c.zdpk, gbk.zds]", names(list).toString());

        longPress(fb, "gbk.zds", 3); // view source
        // The source view opens in a CommonActivity that the browser starts, and the text is read
        // from its source field.
        CommonActivity info = Steps.started(fb, CommonActivity.class);
        assertEquals(chinese + chinese + chinese, ((TextView) info.findViewById(R.id.FileInfo_Source)).getText().toString());

        longPress(fb, "a.zds", 2); // rename keeps the extension
        ((EditText) Steps.find(Steps.dialog().findViewById(R.id.Dialog_ContextContain), EditText.class)).setText("renamed");
        // Only the base name is typed. OK keeps the old extension, so "renamed" becomes
        // renamed.zds on disk.
        Steps.dialogButton(R.id.Dialog_BtnOk);
        assertTrue(new File(dir, "renamed.zds").exists());
        // The long press finds the row by its new name, which shows that the list was refreshed
        // after the rename.
        longPress(fb, "renamed.zds", 1); // delete
        Steps.dialogButton(R.id.Dialog_BtnOk);
        assertFalse(new File(dir, "renamed.zds").exists());
        // The deleted file is gone from the list as well as from disk.
        assertEquals("[sub, c.zdpk, gbk.zds]", names(list).toString());

        // Tapping a folder row enters that folder, and the label changes to its path.
        Steps.click(list, names(list).indexOf("sub"));
        assertEquals(new File(dir, "sub").getPath(), ((TextView) fb.findViewById(R.id.fileborwser_dirinfo)).getText().toString());
        fb.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null); // back climbs to the start dir
        longPress(fb, "c.zdpk", 3); // the package's script entries
        // The dialog's list is found by its "list" tag. Of x.zds.enc2 and y.png, only the script
        // entry gets a row.
        ListView entries = (ListView) Steps.dialog().findViewById(R.id.Dialog_ContextContain).findViewWithTag("list");
        assertEquals(1, entries.getCount());
        Steps.dialogItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
        // The result URI is the package path followed by the entry name with its .enc2 suffix
        // dropped, e.g. c.zdpk/x.zds.
        assertEquals(new File(dir, "c.zdpk").getPath() + "/x.zds", shadowOf(fb).getResultIntent().getData().toString());

    }

    @Test
    public void selectDirMakesAFolderAndReturnsIt() {
        // The requested folder and its parent do not exist, and the label check below expects the
        // browser to show the app folder, the nearest folder that does exist.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FileBrowser.class)
                .putExtra("IsSelectDir", true).setData(Uri.fromFile(new File(MyApp.getAppDir(), "missing/deeper")));
        FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        MainScreen.idle();
        assertEquals(MyApp.getAppDir().getPath(), ((TextView) fb.findViewById(R.id.fileborwser_dirinfo)).getText().toString());
        fb.findViewById(R.id.fileborwser_right_btn).performClick(); // new folder
        ((EditText) Steps.find(Steps.dialog().findViewById(R.id.Dialog_ContextContain), EditText.class)).setText("nf");
        Steps.dialogButton(R.id.Dialog_BtnOk);
        ListView list = (ListView) fb.findViewById(android.R.id.list);
        // The new folder shows in the list straight away, without leaving and re-entering the
        // folder.
        assertTrue(names(list).contains("nf"));

        // In select-dir mode rename is menu row 1, and a folder takes the typed name exactly, with
        // no extension added.
        longPress(fb, "nf", 1); // rename a dir: the name as given
        ((EditText) Steps.find(Steps.dialog().findViewById(R.id.Dialog_ContextContain), EditText.class)).setText("dir2");
        Steps.dialogButton(R.id.Dialog_BtnOk);
        File dir2 = new File(MyApp.getAppDir(), "dir2");
        assertTrue(dir2.isDirectory());
        // Tapping the folder enters it. The bottom button then returns the current folder as a
        // file URI, which is compared with dir2's URI.
        Steps.click(list, names(list).indexOf("dir2"));
        fb.findViewById(R.id.fileborwser_bottom_btn).performClick();
        assertEquals(Uri.fromFile(dir2), shadowOf(fb).getResultIntent().getData());
    }

    @Test
    public void shareSendsAPackageFileAndTheRightButtonOpensTheShop() throws Exception {
        MainActivityZDLLQ ma = MainScreen.start();
        File dir = ma.getShowingWindow().getScriptManager().getScriptFileDir();
        dir.mkdirs();
        FileUtils.writeByteArrayToFile(new File(dir, "p.zdp"), "p".getBytes("UTF-8"));
        ma.showScriptListFragment();
        MainScreen.idle();
        ma.findViewById(R.id.Script_Load).performClick();
        FileBrowser fb = Steps.started(ma, FileBrowser.class);
        longPress(fb, "p.zdp", 0); // share: not a script, so to friends as a file
        // Sharing starts a chooser that wraps an ACTION_SEND intent. The file travels as a file
        // URI in EXTRA_STREAM.
        Intent chooser = shadowOf(fb).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(dir, "p.zdp")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // In the load mode the right button opens ScriptShopActivity, where select-dir mode uses
        // the same button to make a folder.
        fb.findViewById(R.id.fileborwser_right_btn).performClick();
        assertEquals(com.pridalin.zdllq.ScriptShopActivity.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
    }
}
