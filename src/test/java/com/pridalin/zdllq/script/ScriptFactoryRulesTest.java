/*
 * Checks that ZDScriptFactory turns list text into scripts and back without losing anything.
 * written() parses LIST and renders it through ZDScriptManager.toString. The first test saves that
 * text as a .zds with writeListToFile and into a .zdpk package with modifyScriptPkFile. It reads
 * both back, compares the text, and checks that the two unsupported lines stay in their places.
 * The second test covers old type names, editor layouts, and input that yields no script or no
 * list, while writeTo and zdpk build the input files.
 */
package com.pridalin.zdllq.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4's factory rules: lists written by ZDScriptFactory read back equal from .zds and .zdpk. */
@RunWith(RobolectricTestRunner.class)
public class ScriptFactoryRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** One line of every type with values off their defaults, an unknown type and a newer version. */
    static final String LIST = String.join("\n",
        "{\"script_type\":\"base\",\"time_delay\":2,\"time_unit\":\"s\",\"repeat_count_base\":3,\"run_scripts_logic\":\"restart_after_success\",\"finish_notice\":\"yes\",\"finish_close_window\":\"yes\",\"before_run_script\":{\"script_type\":\"wait\"}}",
        "{\"script_type\":\"click\",\"text_appear\":\"A\",\"text_clicked\":\"go;next\",\"text_behind\":\"s\",\"text_before\":\"e\",\"appear_num\":2,\"click_only_text_equal\":\"yes\",\"is_enable\":\"no\",\"common_limit_count\":4,\"repeat_count_script\":2}",
        "{\"script_type\":\"click_img\",\"text_behind\":\"s\",\"text_before\":\"e\",\"appear_num\":3}",
        "{\"script_type\":\"compare_num_click\",\"text_behind\":\"n\",\"compare_num_judge\":\">>5\",\"text_clicked\":\"x\"}",
        "{\"script_type\":\"control_enable\",\"script_sn\":\"1-2\",\"fix_to\":1}",
        "{\"script_type\":\"go_site\",\"enter_site\":\"http://127.0.0.1/a\",\"time_delay\":5,\"time_unit\":\"min\"}",
        "{\"script_type\":\"submit\",\"appear_num\":2,\"but_str\":\"Send\",\"input1\":\"a\",\"input2\":\"\"}",
        "{\"script_type\":\"go_back\"}", "{\"script_type\":\"go_forward\"}", "{\"script_type\":\"reload\"}",
        "{\"script_type\":\"wait\"}", "{\"script_type\":\"reset_limit_count\"}",
        "{\"script_type\":\"notice\",\"scriptnotice_content\":\"hi\"}",
        "{\"script_type\":\"show_info\",\"show_info\":\"a note\"}",
        "{\"script_type\":\"pause_scripts\",\"finish_notice\":\"yes\"}", "{\"script_type\":\"stop_scripts\"}",
        "{\"script_type\":\"logic_text_appear\",\"text_appear\":\"ok\",\"text_appear_then_run\":{\"script_type\":\"notice\",\"scriptnotice_content\":\"yes\"},\"text_un_appear_then_run\":{\"script_type\":\"go_back\"}}",
        "{\"script_type\":\"logic_compare_num\",\"appear_num\":2,\"text_behind\":\"n\",\"compare_num_judge\":\"<<3\",\"logic_true_then_run\":{\"script_type\":\"reload\"}}",
        "{\"script_type\":\"logic_compare_time\",\"set_time\":\"2030-01-02 03:04:05\",\"logic_after_time_then_run\":{\"script_type\":\"reload\"}}",
        "{\"script_type\":\"new_window\",\"bund_script\":\"b.zds\",\"window_name\":\"w\",\"run_now\":\"yes\"}",
        "{\"script_type\":\"run_local_list\",\"local_scripts\":\"sub/c.zds\"}",
        "{\"script_type\":\"change_list\",\"change_to\":\"d.zds\"}",
        "{\"script_type\":\"run_plugin\",\"run_plugin\":\"p.zdp\"}",
        "{\"script_type\":\"text_replace\",\"old_text\":\"a\",\"change_to\":\"b\",\"appear_num\":2}",
        "{\"script_type\":\"run_javascript\",\"js\":\"alert(1)\"}",
        "{\"script_type\":\"click\",\"text_clicked\":\"a\",\"script_min_app_version_android\":999}");

    /** The list as ZDScriptFactory writes it. */
    static String written() {
        // The manager is built with no window, package info or file. Its toString renders the base
        // line and then every row.
        return new ZDScriptManager(null, null, ZDScriptFactory.createScriptList(LIST), null).toString();
    }

    @Test
    public void everyTypeReadsBackEqualFromZdsAndZdpkAndPlaceholdersKeepTheirLines() throws Exception {
        String text = written();
        // The base line plus 25 rows, split on the CRLF that ends each written line.
        String[] lines = text.split("\r\n");
        assertEquals(26, lines.length);
        // .zds
        File zds = new File(tmp.getRoot(), "l.zds");
        // The text is saved, read as a list and written back over the same file by
        // writeListToFile, then read again below.
        assertTrue(ZDScriptFactory.writeListToFile(ZDScriptFactory.createZDScriptManager(writeTo(zds, text)), zds));
        ZDScriptManager fromZds = ZDScriptFactory.createZDScriptManager(zds.getPath());
        assertEquals(text, fromZds.toString());
        assertFalse(fromZds.isInPackage());
        // Rows 0 to 22 are the 23 supported types. The message names the failing line as lines[i +
        // 1], because lines[0] is the base line.
        for (int i = 0; i < 23; i++) {
            assertFalse(lines[i + 1], fromZds.get(i) instanceof UnSupportTypeScript || fromZds.get(i) instanceof UnSupportNewVersionScript);
        }
        assertTrue(fromZds.get(23) instanceof UnSupportTypeScript);
        assertTrue(fromZds.get(24) instanceof UnSupportNewVersionScript);
        // These row numbers start at 1, so rows 23 and 24 report as 24 and 25.
        assertEquals("[24, 25]", java.util.Arrays.toString(fromZds.getUnSupportScriptsIndexBase1()));
        // lines[24] and lines[25] are those rows as written, so the placeholders kept their
        // original text.
        assertTrue(lines[24].contains("alert(1)") && lines[25].contains("999"));

        // .zdpk: the list written into a package, read from the package and from its entry
        File pk = zdpk("l.zdpk", "{\"author\":\"me\",\"main\":\"in/l.zds\"}", "in/l.zds", "{\"script_type\":\"base\"}");
        ZDScriptManager empty = ZDScriptFactory.createZDScriptManager(pk.getPath());
        assertEquals(0, empty.size());
        // A new manager takes the empty one's package info and file together with the full rows,
        // so modifyScriptPkFile writes the rows into that package.
        ZDScriptManager m = new ZDScriptManager(null, empty.getPkInfo(), ZDScriptFactory.createScriptList(text), empty.getScriptFile());
        assertTrue(ZDScriptFactory.modifyScriptPkFile(m));
        ZDScriptManager fromPk = ZDScriptFactory.createZDScriptManager(pk.getPath());
        assertEquals(text, fromPk.toString());
        assertTrue(fromPk.isInPackage());
        assertEquals(pk, fromPk.getPackageFile());
        // A path that goes past the package name to its entry reads the same list.
        assertEquals(text, ZDScriptFactory.createZDScriptManager(pk.getPath() + "/in/l.zds").toString());
        assertTrue(ZDScriptFactory.createZDScriptManager(pk.getPath()).get(24) instanceof UnSupportNewVersionScript);
    }

    @Test
    public void typeAliasesLayoutsAndBadLines() throws Exception {
        // an old alias reads as its class and is written under the current type
        ZDScript alias = ZDScriptFactory.createScript("{\"script_type\":\"reset_limit\"}");
        assertTrue(alias instanceof ResetLimitScript);
        assertTrue(alias.toString().contains("reset_limit_count"));
        // logic_local_time also reads as the compare-time class and keeps its own editor layout,
        // while run_javascript has no layout and gives 0.
        assertTrue(ZDScriptFactory.createScript("{\"script_type\":\"logic_local_time\",\"set_time\":\"10:00:00\"}") instanceof LogicCompareTimeScript);
        assertEquals(com.pridalin.zdllq.R.layout.script_add_logic_localtime, ZDScriptFactory.getLayoutResId("logic_local_time"));
        assertEquals(0, ZDScriptFactory.getLayoutResId("run_javascript"));
        // absent, empty, broken text and the window header give no script; a type whose
        // required key is missing is kept as unsupported
        assertNull(ZDScriptFactory.createScript((String) null));
        assertNull(ZDScriptFactory.createScript(""));
        assertNull(ZDScriptFactory.createScript("{broken"));
        assertNull(ZDScriptFactory.createScript("{\"type\":\"extra\"}"));
        // The type is known but lacks its required keys, so it is kept as a row rather than
        // dropped.
        assertTrue(ZDScriptFactory.createScript("{\"script_type\":\"compare_num_click\"}") instanceof UnSupportTypeScript);
        // a file with no line that parses gives no list
        assertNull(ZDScriptFactory.createZDScriptManager(writeTo(new File(tmp.getRoot(), "bad.zds"), "not a list")));
        // hidden package content is not read
        File pk = zdpk("h.zdpk", "{}", "h.zds.enc2", "xxxx");
        assertNull(ZDScriptFactory.createZDScriptManager(pk.getPath()));
    }

    String writeTo(File f, String text) throws Exception {
        FileUtils.writeStringToFile(f, text, "UTF-8");
        // The path is returned because createZDScriptManager takes a path string.
        return f.getPath();
    }

    File zdpk(String name, String info, String entry, String list) throws Exception {
        File pk = new File(tmp.getRoot(), name);
        // pkinfo.json goes in first, then the single list entry; closing the stream finishes the
        // archive so the factory can read it.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pk));
        zos.putNextEntry(new ZipEntry("pkinfo.json"));
        zos.write(info.getBytes("UTF-8"));
        zos.putNextEntry(new ZipEntry(entry));
        zos.write(list.getBytes("UTF-8"));
        zos.close();
        return pk;
    }
}
