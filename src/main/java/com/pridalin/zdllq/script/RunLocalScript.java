/*
 * Runs another script file as a nested sequence. The file name is read from JSON and resolved
 * against the current script file. The file is loaded into a separate manager when the step is
 * prepared, not when it runs. On run, the window switches to that manager; when the nested manager
 * finishes, the window switches back, the parent's views are refreshed and the parent continues
 * with its next script.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/** 运行本地另一个本地脚本系列 */
public class RunLocalScript extends BasicLinkFileScript {

	String scriptFileName;

	public RunLocalScript(JSONObject scriptObject) {
		super(scriptObject);
		scriptFileName = scriptObject.optString(getResString(R.string.local_scripts), null);
		// An empty name becomes null, so later checks only have one kind of missing value to
		// handle.
		if (TextUtils.isEmpty(scriptFileName)) {
			scriptFileName = null;
		}
	}

	@Override
	public String getParamErrorForShow() {
		if (TextUtils.isEmpty(scriptFileName)) {
			return getResString(R.string.param_runlocalscripts_miss_script_file);
		} else {
			return super.getParamErrorForShow();
		}
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
		// Both failure paths set state and fall through to return null, so the caller gets no
		// runnable and state holds the reason.
		if (scriptFileName == null || scriptFileName.length() == 0) {
			state = getResString(R.string.state_paramerror);
		} else {
			String absolutePath = MyUtils.getAbsolutePath(zdScriptList.getScriptFile(),
					scriptFileName);
			final ZDScriptManager localScriptManager = ZDScriptFactory
					.createZDScriptManager(absolutePath);
			if (localScriptManager == null) {
				state = getResString(R.string.state_read_file_error);
			} else {
				return new PreparedRunnable(zdScriptList, this) {
					@Override
					public void runscript() {
						state = ZDScript.getResString(R.string.state_success);
						// The switch to the nested manager is posted with a 100 ms delay on the
						// run-script handler instead of being done inside runscript().
						zdScriptList.getRunScriptHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								final ZDWindow zdWindow = zdScriptList.getZDWindow();
								zdWindow.setScriptManager(localScriptManager);
								localScriptManager
										.setOnFinishListener(new ZDScriptManager.OnFinishListener() {
											@Override
											public void onFinish() {
												zdWindow.setScriptManager(zdScriptList);
												zdScriptList.refreshBaseParamView();
												zdScriptList.refreshScriptListView(true);
												zdScriptList.runNextScript();
											}
										});
								localScriptManager.startRunScript();
							}
						}, 100l);

					}
				};
			}
		}
		return null;
	}

	@Override
	public ArrayList<String> getLinkedOtherFiles() {
		ArrayList<String> links = new ArrayList<>();
		if (!TextUtils.isEmpty(scriptFileName)) {
			links.add(scriptFileName);
		}
		return links;
	}

	@Override
	public void onAddLinkedFile(ZDScriptManager scriptManager, Map<String, String> linkedRes) {
		if (!TextUtils.isEmpty(scriptFileName)) {
			// Stored under the same key the constructor reads, so the linked name round-trips
			// through JSON.
			linkedRes.put(getResString(R.string.local_scripts), scriptFileName);
		}
	}

}
