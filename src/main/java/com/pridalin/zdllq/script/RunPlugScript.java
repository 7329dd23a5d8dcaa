/*
 * Runs a BeanShell file. prepareRun resolves the file name against the current script file, reads
 * its text immediately, and returns a runnable. That runnable evaluates the text behind a fixed
 * import header, with four variables bound: the window, a bridge to the manager, this script, and
 * the run-next listener under two names. The plugin decides when the chain moves on, except that
 * returning false or throwing moves it on at once. When no info is cached, the file's leading
 * comment lines are shown as usage text.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import bsh.Interpreter;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.plug.ZDScriptManagerBridge;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/** 用bsh运行脚本工具 */
public class RunPlugScript extends BasicLinkFileScript {

	private String fileName;

	public String getFileName() {
		return fileName;
	}

	/**
	 * Builds the script directly from a file name, without JSON.
	 */
	public RunPlugScript(String fileName) {
		super(null);
		this.fileName = fileName;
	}

	public RunPlugScript(JSONObject scriptObject) {
		super(scriptObject);
		fileName = scriptObject.optString(getResString(R.string.type_run_plugin), null);
	}

	@Override
	public String getParamErrorForShow() {
		if (TextUtils.isEmpty(fileName)) {
			return getResString(R.string.param_runplug_miss_script_file);
		} else {
			return super.getParamErrorForShow();
		}
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptManager) {
		if (fileName == null || fileName.length() == 0) {
			state = getResString(R.string.state_paramerror);
		} else {

			String absolutePath = MyUtils.getAbsolutePath(zdScriptManager.getScriptFile(),
					fileName);

			final String bshString = ZDScriptFactory.readFile(absolutePath);
			// A file that cannot be read sets the read-error state, and prepareRun returns null.
			if (bshString == null) {
				state = getResString(R.string.state_read_file_error);
			} else {
				return new PreparedRunnable(zdScriptManager, this) {
					@Override
					public void runscript() {
						try {
							Interpreter interpreter = new Interpreter();
							interpreter.set("zdWindow", zdScriptManager.getZDWindow());
							interpreter.set("scriptManager", new ZDScriptManagerBridge(zdScriptManager));
							interpreter.set("runningScript", RunPlugScript.this);
							// Both names receive the same cached listener object.
							interpreter.set("nextListerner", getRunNextListener());
							interpreter.set("nextListener", getRunNextListener());
							// The import header is prepended so the plugin can use short names for
							// app, json, jsoup, java.io, java.util and bsh classes.
							Object result = interpreter.eval(bshImports + bshString);
							// 脚本返回false时直接运行下一个脚本
							if (result != null && result instanceof Boolean && !(Boolean) result) {
								zdScriptManager.runNextScript();
							}
						} catch (Exception e) {
							e.printStackTrace();
							state = ZDScript.getResString(R.string.state_runplug_exception);
							zdScriptManager.runNextScript();
						}
					}
				};
			}
		}
		return null;
	}

	/** 从某个bsh脚本文件获取开头的注释，以//、/*、* 等开头的非空注释行都将作为info显示 */
	public static String getAnnotation(String fileName) throws IOException {
		// Collects the leading comment block and stops at the first non-comment line. For example,
		// "// Login", an empty line, "* step one", then "int a=1;" gives "Login\nstep one".
		StringBuilder infoSb = new StringBuilder();
		BufferedReader br = new BufferedReader(new StringReader(ZDScriptFactory.readFile(fileName)));
		String tempString = null;
		while ((tempString = br.readLine()) != null) {
			tempString = tempString.trim();
			if (tempString.length() == 0) {
				continue;
			}
			boolean isEmptyLine = false;
			for (String emptyStart : emptyLineStarts) {
				if (tempString.startsWith(emptyStart)) {
					isEmptyLine = true;
					// A newline is added before every comment line after the first, so a bare "//"
					// between text lines keeps a blank line in the result.
					if (!TextUtils.isEmpty(infoSb)) {
						infoSb.append("\n");
					}
					tempString = tempString.substring(emptyStart.length()).trim();
					if (!TextUtils.isEmpty(tempString)) {
						infoSb.append(tempString);
					}
					break;
				}
			}
			if (!isEmptyLine) {
				break;
			}
		}
		br.close();
		// Returns null when no comment text was found.
		return TextUtils.isEmpty(infoSb) ? null : infoSb.toString();
	}

	/** 默认加载了jsoup与LoadListener */
	private static final String bshImports = "import com.pridalin.zdllq.script.*;\n" +
			"import com.pridalin.zdllq.window.*;\n" +
			"import com.pridalin.zdllq.utils.*;\n" +
			"import com.pridalin.zdllq.*;\n" +
			"import com.pridalin.zdllq.plug.*;\n" +
			"import com.pridalin.zdllq.window.ZDWebCore.LoadListener;\n" +
			"import java.io.*;\n" +
			"import java.util.*;\n" +
			"import org.json.*;\n" +
			"import org.jsoup.nodes.*;\n" + "import org.jsoup.nodes.Node;\n" +
			"import bsh.*;\n";

	@Override
	public ArrayList<String> getLinkedOtherFiles() {
		ArrayList<String> links = new ArrayList<>();
		if (!TextUtils.isEmpty(fileName)) {
			links.add(fileName);
		}
		return links;
	}

	private static final String[] emptyLineStarts = new String[]{"//", "/*", "*/",
			"*"};

	@Override
	public void onCreateInfoLinesWithOutLinked(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lists) {
		// Without a manager there is no script file to resolve the path against, so no line is
		// added.
		if (scriptManager != null) {
			// A cached info is reused without reading the file again. An empty annotation leaves
			// info null, so the next call reads the file again. Read errors are ignored, so a
			// missing file just produces no usage line.
			if (!TextUtils.isEmpty(info)) {
				lists.add(new ScriptLineInfo(getResString(R.string.Commons_HowToUse), info));
			} else {
				try {
					String absolutePath = MyUtils.getAbsolutePath(scriptManager.getScriptFile(), fileName);
					String annotation = getAnnotation(absolutePath);
					if (!TextUtils.isEmpty(annotation)) {
						info = annotation;
						lists.add(new ScriptLineInfo(getResString(R.string.Commons_HowToUse), info));
					} else {
						info = null;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private String info;

	@Override
	protected boolean onShouldCreateTypeInfo() {
		return false;
	}

	@Override
	public void onAddLinkedFile(ZDScriptManager scriptManager, Map<String, String> linkedRes) {
		// Stored under the same key the JSON constructor reads, so the file name round-trips.
		if (!TextUtils.isEmpty(fileName)) {
			linkedRes.put(getResString(R.string.type_run_plugin), fileName);
		}
	}

}
