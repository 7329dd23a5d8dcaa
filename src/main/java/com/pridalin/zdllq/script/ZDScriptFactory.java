/*
 * Central converter between the script formats. A static registry maps each type string, aliases
 * included, to a ZDScript class and its edit layout, and JSON lines become script objects through
 * that class's JSONObject constructor. Editor screens are read into JSON and filled from it by
 * walking the views that carry a tag, where the tag is the JSON key. All file access uses one path
 * scheme, in which "x.zdpk/entry" names an entry inside a package zip, so reading, existence
 * checks, loading a manager and saving back all resolve paths the same way. Packing gathers a list
 * and its linked files, recursively, into a zip written to a temporary file and then renamed over
 * the target.
 */
package com.pridalin.zdllq.script;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.model.ScriptContainView;
import com.pridalin.zdllq.model.ScriptInfos;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.pridalin.zdllq.views.AbsoluteFileContainView;
import com.pridalin.zdllq.views.CompareNumLinearLayout;
import com.pridalin.zdllq.views.InputListLinearLayout;
import com.pridalin.zdllq.views.MySpinnerButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import json.JSONObjectFixed;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.json.JSONObject;

/**
 * Builds scripts and script lists: type to class to edit layout, script JSON to objects, editor
 * views to JSON and back, list files (.zds, .ats.txt) and packages (.zdpk).
 * <p>
 * A .zdpk package is a zip (UTF-8 entry names). Its entries are the list and plug files at their
 * link-relative paths, plus the package info {@link #PkInfoEntry} (JSON: author, canShare, detail,
 * date, appversion, and main = the entry of the main list). An entry stored as "name.enc2" is
 * hidden content: it is not decoded and reads as unsupported.
 */
public class ZDScriptFactory {

	/** The copied script (one script's JSON text), null until something is copied. */
	public static String CopyedScriptStr;

	/** Package entry holding the package info JSON. */
	static final String PkInfoEntry = "pkinfo.json";
	/** Package info key naming the main list entry. */
	static final String PkInfo_Main = "main";
	/**
	 * Suffix of a hidden entry; its bytes are copied as stored and never decoded.
	 */
	static final String Enc2 = ".enc2";
	/**
	 * Marks where the package path ends and the entry name begins; ".zdpk" is 5 characters, which
	 * is why package paths are cut at index + 5.
	 */
	static final String ZdpkDir = ".zdpk/";
	/**
	 * Used both for zip entry names and for reading the package info text.
	 */
	static final String ZipEncoding = "UTF-8";

	/** Script class to its types (first = the one written) and edit layout. */
	static final Map<Class<?>, ScriptInfos> scriptInfos = new HashMap<Class<?>, ScriptInfos>();
	/** Every type string, aliases included, to its class. */
	private static final Map<String, Class<? extends ZDScript>> typeClasses = new HashMap<String, Class<? extends ZDScript>>();

	static {
		// Runs when the class loads and reads type names through MyApp.getResString, so the
		// resources must be reachable before this class is first used, and the type strings found
		// in scripts must equal these resource values.
		register(BaseParam.class, new int[]{R.string.type_base}, R.layout.script_set_base);
		register(ClickScript.class, new int[]{R.string.type_click}, R.layout.script_add_click);
		register(ClickImageScript.class, new int[]{R.string.type_click_img}, R.layout.script_add_click_img);
		register(CompareNumScript.class, new int[]{R.string.type_compare_num}, R.layout.script_add_compare_num_click);
		register(ControlEnableScript.class, new int[]{R.string.type_control_enable}, R.layout.script_add_control_script_enable);
		register(EnterSiteScript.class, new int[]{R.string.type_enter_site}, R.layout.script_add_enter_site);
		register(FormSubmitScript.class, new int[]{R.string.type_submit}, R.layout.script_add_submit);
		register(GoBackScript.class, new int[]{R.string.type_goback}, R.layout.script_add_goback);
		register(GoForwardScript.class, new int[]{R.string.type_goforward}, R.layout.script_add_goforward);
		register(ReloadScript.class, new int[]{R.string.type_reload}, R.layout.script_add_reload);
		register(TimeDelayScript.class, new int[]{R.string.type_time_delay}, R.layout.script_add_time_delay);
		// A second type string is an alias: getLayoutResId and createScript accept it as well, so
		// lists that use it still load.
		register(ResetLimitScript.class, new int[]{R.string.type_reset_limitcount, R.string.type_reset_limitcount_old}, R.layout.script_add_reset_limitcount);
		register(NoticeScript.class, new int[]{R.string.type_script_notice}, R.layout.script_add_script_notice);
		register(ShowInfoScript.class, new int[]{R.string.type_script_info}, R.layout.script_add_script_info);
		register(PauseScript.class, new int[]{R.string.type_pause_scripts}, R.layout.script_add_pause_scripts);
		register(StopScript.class, new int[]{R.string.type_stop_scripts}, R.layout.script_add_stop_scripts);
		register(LogicTextAppearScript.class, new int[]{R.string.type_logic_textappear}, R.layout.script_add_logic_textappear);
		register(LogicCompareNumScript.class, new int[]{R.string.type_logic_compare_num}, R.layout.script_add_logic_compare_num);
		register(LogicCompareTimeScript.class, new int[]{R.string.type_logic_comparetime, R.string.type_logic_localtime_old}, R.layout.script_add_logic_localtime);
		register(NewWindowScript.class, new int[]{R.string.type_new_window}, R.layout.script_add_new_window);
		register(RunLocalScript.class, new int[]{R.string.type_run_local_scripts}, R.layout.script_add_run_local_scripts);
		register(ChangeScript.class, new int[]{R.string.type_change_script}, R.layout.script_add_change_script);
		register(RunPlugScript.class, new int[]{R.string.type_run_plugin}, R.layout.script_add_run_plugin);
		register(TextReplaceScript.class, new int[]{R.string.type_text_replace}, R.layout.script_add_text_replace);
	}

	private static void register(Class<? extends ZDScript> cls, int[] typeResIds, int layoutResId) {
		scriptInfos.put(cls, new ScriptInfos(typeResIds, layoutResId));
		for (int typeResId : typeResIds) {
			// A type string registered twice maps to the class registered last.
			typeClasses.put(MyApp.getResString(typeResId), cls);
		}
	}

	// ---------------------------------------------------------------- type, class, layout

	/**
	 * Edit layout of a type (aliases included); 0 for null or an unknown type.
	 */
	public static int getLayoutResId(String type) {
		Class<? extends ZDScript> cls = type == null ? null : typeClasses.get(type);
		if (cls == null) {
			return 0;
		}
		// Every class in typeClasses was put into scriptInfos by register, so this lookup is never
		// null.
		return scriptInfos.get(cls).getEditLayoutResId();
	}

	// ---------------------------------------------------------------- JSON to scripts

	/**
	 * Null or empty text, or text that is not a JSON object, gives null.
	 */
	public static ZDScript createScript(String jsonText) {
		if (TextUtils.isEmpty(jsonText)) {
			return null;
		}
		JSONObjectFixed json;
		try {
			// A parse failure comes back as null rather than an exception, which createScriptList
			// relies on to skip bad lines.
			json = new JSONObjectFixed(jsonText);
		} catch (Exception e) {
			return null;
		}
		return createScript(json);
	}

	/**
	 * The "extra" header gives null. A script needing a newer app becomes
	 * UnSupportNewVersionScript, an unknown (or missing) type UnSupportTypeScript, and so does a
	 * script whose constructor fails, so its line is kept when the list is saved.
	 */
	public static ZDScript createScript(JSONObject json) {
		if (json == null) {
			return null;
		}
		// This check uses the literal key "type", while the type below is read under a key taken
		// from resources.
		if ("extra".equals(json.optString("type", null))) {
			return null;
		}
		try {
			int minAppVersion = json.optInt(ZDScript.getResString(R.string.script_min_app_version_android), 0);
			// Example: a script that needs version 120, running on an app of version 110, becomes
			// UnSupportNewVersionScript and keeps its JSON.
			if (minAppVersion > MyApp.getVersionCode()) {
				return new UnSupportNewVersionScript(json, minAppVersion);
			}
			String type = json.optString(ZDScript.getResString(R.string.script_type), null);
			Class<? extends ZDScript> cls = type == null ? null : typeClasses.get(type);
			if (cls != null) {
				try {
					// Every registered class needs a public constructor taking a JSONObject;
					// without one the script falls through to UnSupportTypeScript.
					return cls.getConstructor(JSONObject.class).newInstance(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return new UnSupportTypeScript(json);
		} catch (Exception e) {
			// Only a failure while building one of the unsupported wrappers drops the line.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One script per line (CRLF or LF); blank lines, lines that do not parse and the "extra"
	 * header are skipped. BaseParam lines are kept in the list. Null text gives null.
	 */
	public static ArrayList<ZDScript> createScriptList(String text) {
		if (text == null) {
			return null;
		}
		ArrayList<ZDScript> list = new ArrayList<ZDScript>();
		// CRLF is listed first so that it counts as one line break; lone CR and LF are accepted
		// too.
		String[] lines = text.split("\r\n|\n|\r");
		for (String line : lines) {
			line = line.trim();
			// A leading byte order mark left by decoding is removed so the first line still parses
			// as JSON.
			if (line.startsWith("\uFEFF")) {
				line = line.substring(1).trim();
			}
			if (line.length() == 0) {
				continue;
			}
			ZDScript script = createScript(line);
			if (script != null) {
				list.add(script);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- editor views

	/**
	 * Every descendant with a tag, depth first in layout order. A tagged view is one value, so
	 * its children are not visited.
	 */
	public static ArrayList<View> getAllTagedView(ViewGroup root) {
		ArrayList<View> result = new ArrayList<View>();
		addTagedViews(root, result);
		return result;
	}

	private static void addTagedViews(ViewGroup group, ArrayList<View> result) {
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = group.getChildAt(i);
			if (child.getTag() != null) {
				result.add(child);
			} else if (child instanceof ViewGroup) {
				// Only untagged groups are searched through, so the recursion depth follows the
				// layout's nesting.
				addTagedViews((ViewGroup) child, result);
			}
		}
	}

	/**
	 * The value a view holds: the nested script's JSON or the file path of a fragment, the
	 * operator and number of a CompareNumLinearLayout, the index of the checked button of a
	 * RadioGroup (null if none), Yes/No for a check box, otherwise the text. Null for other views.
	 */
	public static Object getViewValue(View v) {
		// Tested before the RadioGroup and ViewGroup branches because this layout is itself a
		// group and would otherwise be read as a fragment wrapper.
		if (v instanceof CompareNumLinearLayout) {
			return ((CompareNumLinearLayout) v).getValue();
		}
		if (v instanceof RadioGroup) {
			RadioGroup group = (RadioGroup) v;
			// index counts only CompoundButton children, so labels or dividers inside the group do
			// not shift it. Example: a TextView followed by buttons A and B, with B checked, gives
			// 1.
			int index = 0;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child instanceof CompoundButton) {
					if (((CompoundButton) child).isChecked()) {
						return index;
					}
					index++;
				}
			}
			return null;
		}
		if (v instanceof ViewGroup) {
			// A fragment's wrapper: its content view is a ScriptContainView or an
			// AbsoluteFileContainView, both with the id android.R.id.content.
			View content = v.findViewById(android.R.id.content);
			if (content instanceof ScriptContainView) {
				ZDScript script = ((ScriptContainView) content).getScript();
				// A fragment that holds no script gives null, so its key is left out of the saved
				// JSON.
				return script == null ? null : script.toJson();
			}
			if (content instanceof AbsoluteFileContainView) {
				return ((AbsoluteFileContainView) content).getFileRelativePath();
			}
			return null;
		}
		// Tested before TextView because a CompoundButton is also a TextView and would otherwise
		// yield its label text.
		if (v instanceof CompoundButton) {
			return ((CompoundButton) v).isChecked() ? ZDScript.getResString(R.string.Commons_Yes)
					: ZDScript.getResString(R.string.Commons_No);
		}
		if (v instanceof AbsoluteFileContainView) {
			return ((AbsoluteFileContainView) v).getFileRelativePath();
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		return null;
	}

	/**
	 * Sets every tagged view whose tag is a key of the JSON. Fragments are left to their owner.
	 */
	public static void fillScriptJsonToView(ViewGroup root, JSONObject json) {
		if (root == null || json == null) {
			return;
		}
		for (View v : getAllTagedView(root)) {
			// The tag doubles as the JSON key, so the tags in the edit layouts and the keys the
			// script classes read must match.
			String key = v.getTag().toString();
			if (!json.has(key)) {
				continue;
			}
			Object value = json.opt(key);
			// A JSON null leaves the view as the layout set it.
			if (value == null || value == JSONObject.NULL) {
				continue;
			}
			String str = String.valueOf(value);
			try {
				if (v instanceof CompareNumLinearLayout) {
					fillCompareNum((CompareNumLinearLayout) v, str);
				} else if (v instanceof RadioGroup) {
					// The value is counted among CompoundButton children the same way getViewValue
					// counts it, so saving and then filling checks the same button again. An index
					// past the last button checks nothing.
					int index = Integer.parseInt(str.trim());
					RadioGroup group = (RadioGroup) v;
					int buttonIndex = 0;
					for (int i = 0; i < group.getChildCount(); i++) {
						View child = group.getChildAt(i);
						if (child instanceof CompoundButton) {
							if (buttonIndex == index) {
								((CompoundButton) child).setChecked(true);
								break;
							}
							buttonIndex++;
						}
					}
				} else if (v instanceof ViewGroup) {
					// fragment wrapper: filled by EditScriptActivity.initFragments
				} else if (v instanceof CompoundButton) {
					((CompoundButton) v).setChecked(ZDScript.getResString(R.string.Commons_Yes).equals(str));
				} else if (v instanceof MySpinnerButton) {
					// A number is taken as the spinner position; any other value is taken as the
					// item text.
					if (value instanceof Number) {
						((MySpinnerButton) v).setSelection(((Number) value).intValue());
					} else {
						((MySpinnerButton) v).setSelectItem(str);
					}
				} else if (v instanceof AbsoluteFileContainView) {
					((AbsoluteFileContainView) v).setFile(new File(str));
				} else if (v instanceof TextView) {
					((TextView) v).setText(str);
				}
			} catch (Exception e) {
				// One bad value, such as non-numeric radio text, is logged, and the remaining
				// views are still filled.
				e.printStackTrace();
			}
		}
	}

	/** The first 2 characters are the operator (spinner), the rest the number (EditText). */
	private static void fillCompareNum(CompareNumLinearLayout layout, String s) {
		// Example: the value ">=10" gives ">=" to the spinner and "10" to the text field; a value
		// shorter than 2 characters leaves both unchanged.
		if (s.length() < 2) {
			return;
		}
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof MySpinnerButton) {
				((MySpinnerButton) child).setSelectItem(s.substring(0, 2));
			} else if (child instanceof EditText) {
				((EditText) child).setText(s.substring(2));
			}
		}
	}

	/**
	 * Tag to value for every tagged view, in layout order. Null values and empty texts are left
	 * out, except the input-list fields, which FormSubmitScript reads until the first missing one.
	 */
	public static JSONObjectFixed createScriptJson(ViewGroup root) {
		JSONObjectFixed json = new JSONObjectFixed();
		for (View v : getAllTagedView(root)) {
			Object value = getViewValue(v);
			if (value == null) {
				continue;
			}
			// Example: for an input list whose fields hold "a", "" and "c", all three keys are
			// written; leaving out the empty middle one would end the reading after "a".
			if ("".equals(value) && !isInInputList(v)) {
				continue;
			}
			json.put(v.getTag().toString(), value);
		}
		return json;
	}

	private static boolean isInInputList(View v) {
		// The walk ends when getParent returns something that is not a View: null for a detached
		// view, or the non-View parent at the top of the hierarchy.
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
			if (p instanceof InputListLinearLayout) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- files and packages

	/**
	 * Paths made by MyUtils.getAbsolutePath are URL paths (a space comes as %20); the decoded
	 * form is used when the path as given does not exist.
	 */
	private static String fixPath(String path) {
		// Example: "a%20b.zds" is kept when that file exists; otherwise "a b.zds" is used if it
		// exists. If neither exists, the path is returned as given.
		if (path == null || path.indexOf('%') < 0 || pathExists(path)) {
			return path;
		}
		String decoded = Uri.decode(path);
		return pathExists(decoded) ? decoded : path;
	}

	private static boolean pathExists(String path) {
		if (new File(path).exists()) {
			return true;
		}
		int i = path.indexOf(ZdpkDir);
		// A package entry path counts as existing when its package file exists; the entry itself
		// is not looked up here. i > 0 requires a name before ".zdpk/". Example: "/s/p.zdpk/a.zds"
		// is cut to "/s/p.zdpk".
		return i > 0 && new File(path.substring(0, i + 5)).isFile();
	}

	/** The package file of a path "x.zdpk/entry" that is not a plain file, else null. */
	private static File getPackageOfEntryPath(String path) {
		// A plain file wins: if a file exists at the path itself, it is read as that file even
		// when the path contains ".zdpk/".
		if (new File(path).isFile()) {
			return null;
		}
		int i = path.indexOf(ZdpkDir);
		if (i <= 0) {
			return null;
		}
		File pk = new File(path.substring(0, i + 5));
		return pk.isFile() ? pk : null;
	}

	/** The entry name of a path "x.zdpk/entry". */
	private static String getEntryName(String path) {
		// Only the first ".zdpk/" splits the path, and leading slashes are dropped. Example:
		// "/s/p.zdpk//d/a.zds" gives "d/a.zds".
		String entry = path.substring(path.indexOf(ZdpkDir) + ZdpkDir.length());
		while (entry.startsWith("/")) {
			entry = entry.substring(1);
		}
		return entry;
	}

	private static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
		InputStream is = zip.getInputStream(entry);
		try {
			return MyUtils.getBytesFromInputStream(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Bytes of a plain file or of a package entry ("x.zdpk/entry"). An entry present only as
	 * "entry.enc2" is returned as it is stored, with hidden[0] set. Null when absent.
	 */
	private static byte[] readRaw(String path, boolean[] hidden) {
		// The path is decoded once here, so the plain-file branch and the package branch both see
		// the same path.
		path = fixPath(path);
		try {
			File pk = getPackageOfEntryPath(path);
			if (pk == null) {
				File file = new File(path);
				if (!file.isFile()) {
					return null;
				}
				return MyUtils.getBytesFromInputStream(new FileInputStream(file));
			}
			String name = getEntryName(path);
			// Entry names are read as UTF-8, which is how pack and modifyScriptPkFile write them.
			ZipFile zip = new ZipFile(pk, ZipEncoding);
			try {
				ZipEntry entry = zip.getEntry(name);
				if (entry != null) {
					return readEntry(zip, entry);
				}
				// When a package holds both "name" and "name.enc2", the plain entry is used.
				entry = zip.getEntry(name + Enc2);
				if (entry != null) {
					hidden[0] = true;
					return readEntry(zip, entry);
				}
				return null;
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Text of a plain file or of a package entry ("x.zdpk/entry"), charset auto-detected. Null
	 * when absent, and for hidden (.enc2) content, which is not decoded.
	 */
	public static String readFile(String path) {
		if (path == null) {
			return null;
		}
		boolean[] hidden = new boolean[1];
		byte[] data = readRaw(path, hidden);
		// Hidden content is refused here, and callers get the same null as for a missing file.
		if (data == null || hidden[0]) {
			return null;
		}
		return MyUtils.getAutoDecodeString(data);
	}

	/**
	 * True for a plain file, or for a package entry stored plain or as ".enc2".
	 */
	public static boolean isScriptFileExist(String path) {
		if (path == null) {
			return false;
		}
		path = fixPath(path);
		File pk = getPackageOfEntryPath(path);
		if (pk == null) {
			return new File(path).isFile();
		}
		String name = getEntryName(path);
		ZipFile zip = null;
		try {
			zip = new ZipFile(pk, ZipEncoding);
			// An entry stored only as ".enc2" counts as existing here, although readFile returns
			// null for it.
			return zip.getEntry(name) != null || zip.getEntry(name + Enc2) != null;
		} catch (Exception e) {
			return false;
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	/** The package info; an empty object when the package has none or it does not parse. */
	private static JSONObjectFixed readPkInfo(ZipFile zip) {
		try {
			ZipEntry entry = zip.getEntry(PkInfoEntry);
			if (entry != null) {
				// The package info is always decoded as UTF-8, unlike lists, whose charset is
				// auto-detected.
				return new JSONObjectFixed(new String(readEntry(zip, entry), ZipEncoding));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObjectFixed();
	}

	private static boolean isListName(String name) {
		return name.endsWith(".zds") || name.endsWith(".ats.txt");
	}

	/**
	 * The main list entry: the package info's "main" entry, else the first list entry.
	 * Returned without ".enc2".
	 */
	private static String findMainEntry(ZipFile zip, JSONObject pkInfo) {
		String main = pkInfo.optString(PkInfo_Main, null);
		// A "main" that names a missing entry is ignored, and the first list entry in zip order is
		// used instead.
		if (!TextUtils.isEmpty(main) && (zip.getEntry(main) != null || zip.getEntry(main + Enc2) != null)) {
			return main;
		}
		Enumeration<ZipEntry> entries = zip.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			// Hidden list entries count too and are returned under their plain name, so callers
			// look up both forms.
			if (name.endsWith(Enc2)) {
				name = name.substring(0, name.length() - Enc2.length());
			}
			if (!entry.isDirectory() && isListName(name)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * A manager (no window yet) for a list file, a package (its main list) or a list entry
	 * inside a package ("x.zdpk/entry"). Lists from a package carry its info. Null when the
	 * file cannot be read or holds no script line that parses; hidden (.enc2) content reads as
	 * an unsupported format.
	 */
	public static ZDScriptManager createZDScriptManager(String path) {
		if (path == null) {
			return null;
		}
		path = fixPath(path);
		JSONObjectFixed pkInfo = null;
		File scriptFile;
		byte[] data = null;
		boolean[] hidden = new boolean[1];
		try {
			File pk = getPackageOfEntryPath(path);
			File file = new File(path);
			// Three cases: the package file itself loads its main list; an entry path inside a
			// package loads that entry and carries the package info; a plain list file has no
			// package info.
			if (path.endsWith(".zdpk") && file.isFile()) {
				ZipFile zip = new ZipFile(file, ZipEncoding);
				try {
					pkInfo = readPkInfo(zip);
					String main = findMainEntry(zip, pkInfo);
					if (main == null) {
						return null;
					}
					// The script file is the path "x.zdpk/main", not a real file, so getEntryName
					// and modifyScriptPkFile can find the entry again later.
					scriptFile = new File(path + "/" + main);
					ZipEntry entry = zip.getEntry(main);
					// findMainEntry returned a name that exists in plain or ".enc2" form, so entry
					// is not null after this fallback.
					if (entry == null) {
						entry = zip.getEntry(main + Enc2);
						hidden[0] = true;
					}
					data = readEntry(zip, entry);
				} finally {
					zip.close();
				}
			} else if (pk != null) {
				ZipFile zip = new ZipFile(pk, ZipEncoding);
				try {
					pkInfo = readPkInfo(zip);
				} finally {
					zip.close();
				}
				scriptFile = file;
				data = readRaw(path, hidden);
			} else {
				scriptFile = file;
				data = readRaw(path, hidden);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (data == null) {
			return null;
		}
		if (hidden[0]) {
			// MyApp.toastOnUi is used because this method also runs inside pack, which is called
			// from the task's doInBackground.
			MyApp.toastOnUi(MyApp.getResString(R.string.Commons_UnSupportFileFormat));
			return null;
		}
		String text = MyUtils.getAutoDecodeString(data);
		ArrayList<ZDScript> list = createScriptList(text);
		// An empty or whitespace-only file still loads as an empty list. Text with content but no
		// line that parses gives null; for example, a file holding only "{bad" returns null.
		if (list == null || (list.isEmpty() && text.trim().length() > 0)) {
			return null;
		}
		return new ZDScriptManager(null, pkInfo, list, scriptFile);
	}

	/**
	 * Writes the list (base parameters first, one script per line) as UTF-8.
	 */
	public static boolean writeListToFile(ZDScriptManager scriptManager, File file) {
		try {
			File dir = file.getParentFile();
			// Missing parent folders are created, so a list can be saved into a new folder.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(scriptManager.toString().getBytes("UTF-8"));
			} finally {
				os.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the list back into its package, in place of its entry; the other entries (package
	 * info included) are copied. Refused when the list is not in a package or its package does
	 * not allow saving.
	 */
	public static boolean modifyScriptPkFile(ZDScriptManager scriptManager) {
		File pk = scriptManager.getPackageFile();
		File scriptFile = scriptManager.getScriptFile();
		// Nothing is written unless the package file still exists, the list has a file path inside
		// it, and the package allows saving.
		if (pk == null || !pk.isFile() || scriptFile == null || !scriptManager.canShareAndSave()) {
			return false;
		}
		String path = scriptFile.getPath();
		if (path.indexOf(ZdpkDir) < 0) {
			return false;
		}
		String name = getEntryName(path);
		// The new zip is built in "<package>.tmp" and replaces the package only after it is
		// complete, so a failure leaves the old package untouched.
		File tmp = new File(pk.getPath() + ".tmp");
		try {
			ZipFile zip = new ZipFile(pk, ZipEncoding);
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
			try {
				zos.setEncoding(ZipEncoding);
				Enumeration<ZipEntry> entries = zip.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String entryName = entry.getName();
					// Both the plain and the ".enc2" form of the list's entry are skipped, so the
					// package never ends up with both forms.
					if (entryName.equals(name) || entryName.equals(name + Enc2)) {
						continue;
					}
					// Directory entries are copied as empty entries.
					putEntry(zos, entryName, entry.isDirectory() ? null : readEntry(zip, entry));
				}
				putEntry(zos, name, scriptManager.toString().getBytes("UTF-8"));
			} finally {
				zos.close();
				zip.close();
			}
			return replaceFile(tmp, pk);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		}
	}

	private static void putEntry(ZipOutputStream zos, String name, byte[] data) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		// Every written entry gets the current time, including entries copied from an old package.
		entry.setTime(System.currentTimeMillis());
		zos.putNextEntry(entry);
		if (data != null) {
			zos.write(data, 0, data.length);
		}
		zos.closeEntry();
	}

	private static boolean replaceFile(File from, File to) {
		if (from.renameTo(to)) {
			return true;
		}
		// File.renameTo may fail when the target exists, so the target is deleted and the rename
		// is tried once more.
		to.delete();
		return from.renameTo(to);
	}

	/**
	 * The "detail" text of a package's info; null when there is none.
	 */
	public static String getZDPKDetail(File zdpk) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zdpk, ZipEncoding);
			String detail = readPkInfo(zip).optString("detail", null);
			// An empty detail is reported as null, the same as a missing one.
			return TextUtils.isEmpty(detail) ? null : detail;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	// ---------------------------------------------------------------- pack and share

	/**
	 * Packs the list with every file it links (recursively) into a .zdpk beside the list, after
	 * asking for the package name and info, then shares the package. Refused for an empty list
	 * and for a list whose package does not allow sharing; missing linked files are warned about.
	 */
	public static void packScriptManagerAndShare(final Activity activity, final ZDScriptManager scriptManager) {
		if (scriptManager == null || scriptManager.size() == 0) {
			Toast.makeText(activity, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!scriptManager.canShareAndSave()) {
			Toast.makeText(activity, activity.getString(R.string.Commons_DoFail) + ":\n"
					+ activity.getString(R.string.Script_DoFailCanShareScriptInPackage), Toast.LENGTH_SHORT).show();
			return;
		}
		Integer[] notFound = scriptManager.getLinkedOtherNotFoundFilesScriptIndexBase1();
		if (notFound != null && notFound.length > 0) {
			// Indexes are 1-based, and -1 stands for the base parameters, shown with the
			// Script_Base text. Example: [-1, 3] shows as "[<Script_Base>, 3]".
			String indexs = Arrays.toString(notFound).replace("-1", activity.getString(R.string.Script_Base));
			new BasicDialogBuilder(activity).setTitle(R.string.Commons_Prompt)
					.setMessage(activity.getString(R.string.info_link_file_not_found_alert, indexs))
					.setNegativeButton(R.string.Commons_Cancel, null)
					.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPackDialog(activity, scriptManager);
						}
					}).create().show();
		} else {
			showPackDialog(activity, scriptManager);
		}
	}

	private static void showPackDialog(final Activity activity, final ZDScriptManager scriptManager) {
		final View view = View.inflate(activity, R.layout.script_share_layout, null);
		final TextView nameTv = (TextView) view.findViewById(R.id.script_share_name);
		final TextView authorTv = (TextView) view.findViewById(R.id.script_share_author);
		final CompoundButton allowShareCb = (CompoundButton) view.findViewById(R.id.script_share_allow_share);
		final TextView detailTv = (TextView) view.findViewById(R.id.script_share_detail);
		File scriptFile = scriptManager.getScriptFile();
		if (scriptFile != null) {
			String name = scriptFile.getName();
			// Both list extensions are stripped, so "daily.ats.txt" suggests the package name
			// "daily".
			if (name.endsWith(".zds")) {
				name = name.substring(0, name.length() - ".zds".length());
			}
			if (name.endsWith(".ats.txt")) {
				name = name.substring(0, name.length() - ".ats.txt".length());
			}
			nameTv.setText(name);
		}
		authorTv.setText(AccountHelp.getLogedUserName());
		allowShareCb.setChecked(true);

		// setDismissOnClick(false) keeps the dialog open so that a wrong name can be corrected;
		// each button dismisses the dialog itself.
		new BasicDialogBuilder(activity).setTitle(R.string.Script_Pack).setView(view).setDismissOnClick(false)
				.setNegativeButton(R.string.Commons_Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameTv.getText().toString().trim();
						if (name.endsWith(".zdpk")) {
							name = name.substring(0, name.length() - ".zdpk".length());
						}
						// The name becomes a file name, so an empty name or one with path
						// separators is refused. Example: "daily.zdpk" is accepted as "daily".
						if (name.length() == 0 || name.contains("/") || name.contains("\\")) {
							Toast.makeText(activity, R.string.Script_PleaseInputCorrectName, Toast.LENGTH_SHORT).show();
							return;
						}
						if (dialog != null) {
							dialog.dismiss();
						}
						final JSONObjectFixed pkInfo = new JSONObjectFixed();
						pkInfo.put("author", authorTv.getText().toString());
						pkInfo.put("canShare", allowShareCb.isChecked());
						pkInfo.put("detail", detailTv.getText().toString());
						// Written into the list's own folder; an existing package there is
						// overwritten only after the user confirms.
						final File zdpk = new File(scriptManager.getScriptFileDir(), name + ".zdpk");
						final String mainEntry = getMainEntryName(scriptManager, name);
						if (zdpk.exists()) {
							new BasicDialogBuilder(activity).setTitle(R.string.Commons_Prompt)
									.setMessage(zdpk.getPath() + "\n" + activity.getString(R.string.Commons_FileExist_AreYouSureToWrite))
									.setNegativeButton(R.string.Commons_Cancel, null)
									.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startPack(activity, scriptManager, pkInfo, mainEntry, zdpk);
										}
									}).create().show();
						} else {
							startPack(activity, scriptManager, pkInfo, mainEntry, zdpk);
						}
					}
				}).create().show();
	}

	/**
	 * The main list keeps its entry when it already is in a package, else its file name
	 * (package name + ".zds" for a list never saved).
	 */
	private static String getMainEntryName(ZDScriptManager scriptManager, String pkName) {
		File scriptFile = scriptManager.getScriptFile();
		if (scriptFile == null) {
			// A list that was never saved has no file, so its entry is named after the package.
			return pkName + ".zds";
		}
		String path = scriptFile.getPath();
		if (scriptManager.isInPackage() && path.indexOf(ZdpkDir) > 0) {
			// Normalized so that, for example, "./d/../a.zds" becomes "a.zds", matching the names
			// collectLinkedFiles builds.
			return normalizeEntry(getEntryName(path));
		}
		return scriptFile.getName();
	}

	private static void startPack(final Activity activity, final ZDScriptManager scriptManager,
			final JSONObjectFixed pkInfo, final String mainEntry, final File zdpk) {
		// taken on the UI thread, where the list is changed
		final String listText = scriptManager.toString();
		final File scriptFile = scriptManager.getScriptFile();
		// The links are copied into a new list here, so the background task works on a snapshot
		// taken on the UI thread.
		final ArrayList<String> links = new ArrayList<String>(scriptManager.getLinkedOtherFiles());
		// main, date and appversion are added just before packing; author, canShare and detail
		// come from the dialog.
		pkInfo.put(PkInfo_Main, mainEntry);
		pkInfo.put("date", System.currentTimeMillis());
		pkInfo.put("appversion", MyApp.getVersionName());

		new ResultTaskOld(activity) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return pack(zdpk, pkInfo, mainEntry, listText, scriptFile, links);
			}
		}.setOnSuccessRunnable(new Runnable() {
			@Override
			public void run() {
				AccountHelp.shareScript(activity, zdpk);
			}
		}).setOnFailRunnable(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, R.string.Script_PackageScriptError, Toast.LENGTH_SHORT).show();
			}
		}).setProgressDialogDefault().execute();
	}

	/**
	 * Writes the package: the info, the main list, then every linked file at its entry (the
	 * link resolved against the entry of the list that links it). Links that are absolute paths
	 * stay on disk, and files that cannot be read are left out.
	 */
	private static boolean pack(File zdpk, JSONObjectFixed pkInfo, String mainEntry, String listText,
			File scriptFile, Collection<String> links) {
		LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		// These placeholders reserve the info and main entry names so that no linked file can take
		// them. Their null values are skipped in the loop below, because both entries are written
		// first from their own data.
		entries.put(PkInfoEntry, null);
		entries.put(mainEntry, null);
		// Links resolve against the main entry's folder inside the package, which is "" when the
		// main entry is at the root.
		collectLinkedFiles(scriptFile, entryDir(mainEntry), links, entries);

		File dir = zdpk.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		File tmp = new File(zdpk.getPath() + ".tmp");
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
			try {
				zos.setEncoding(ZipEncoding);
				putEntry(zos, PkInfoEntry, pkInfo.toString().getBytes("UTF-8"));
				putEntry(zos, mainEntry, listText.getBytes("UTF-8"));
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					if (e.getValue() != null) {
						putEntry(zos, e.getKey(), e.getValue());
					}
				}
			} finally {
				zos.close();
			}
			// The same temporary-file-then-rename step as in modifyScriptPkFile.
			return replaceFile(tmp, zdpk);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		}
	}

	private static void collectLinkedFiles(File listFile, String listEntryDir, Collection<String> links,
			LinkedHashMap<String, byte[]> entries) {
		for (String link : links) {
			if (TextUtils.isEmpty(link) || link.startsWith("/")) {
				continue;
			}
			String entryName = normalizeEntry(listEntryDir.length() == 0 ? link : listEntryDir + "/" + link);
			// A name already taken, in plain or hidden form, is skipped, which also ends cycles.
			// Example: a.zds links b.zds, which links a.zds; the second visit finds the "a.zds"
			// entry already present and stops.
			if (entryName.length() == 0 || entries.containsKey(entryName) || entries.containsKey(entryName + Enc2)) {
				continue;
			}
			// On disk the link is resolved against the list file that holds it, while the entry
			// name is resolved against that list's entry folder, so the package keeps the same
			// relative layout.
			String absPath = fixPath(MyUtils.getAbsolutePath(listFile, link));
			boolean[] hidden = new boolean[1];
			byte[] data = readRaw(absPath, hidden);
			if (data == null) {
				continue;
			}
			// Hidden content keeps its ".enc2" suffix and its stored bytes.
			entries.put(hidden[0] ? entryName + Enc2 : entryName, data);
			if (!hidden[0] && isListName(entryName)) {
				// Only readable plain list files are opened to follow their own links; hidden
				// lists and other files are packed without being looked into.
				ZDScriptManager sub = createZDScriptManager(absPath);
				if (sub != null) {
					// Recursion continues from the sub-list's file and its entry folder. Example:
					// entry "sub/b.zds" linking "c.zds" packs "sub/c.zds".
					collectLinkedFiles(sub.getScriptFile(), entryDir(entryName), sub.getLinkedOtherFiles(), entries);
				}
			}
		}
	}

	private static String entryDir(String entryName) {
		int i = entryName.lastIndexOf('/');
		// Example: "sub/b.zds" gives "sub", and "b.zds" gives "".
		return i < 0 ? "" : entryName.substring(0, i);
	}

	/** Drops "." and empty segments and resolves ".."; ".." above the root are kept. */
	private static String normalizeEntry(String name) {
		ArrayList<String> parts = new ArrayList<String>();
		for (String part : name.split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			// Example: "a/../../b" gives "../b": the first ".." removes "a", and the second has
			// nothing to remove, so it is kept.
			if (part.equals("..") && parts.size() > 0 && !parts.get(parts.size() - 1).equals("..")) {
				parts.remove(parts.size() - 1);
			} else {
				parts.add(part);
			}
		}
		// A name made only of "." and empty segments gives "", which collectLinkedFiles skips.
		return TextUtils.join("/", parts);
	}
}
