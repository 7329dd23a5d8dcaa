/*
 * Clears the current open count of every script in the same manager and then moves straight on to
 * the next script. It has no parameters of its own.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/** 重置打开次数限制 */
public class ResetLimitScript extends RunnableScript {

	public ResetLimitScript(JSONObject scriptObject) {
		super(scriptObject);
	}

	@Override
	protected void toStringContent(JSONObjectFixed scriptObject) {

	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lists) {

	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
		return new PreparedRunnable(zdScriptList, this) {
			@Override
			public void runscript() {
				state = getResString(R.string.state_success);
				for (RunnableScript script : zdScriptList) {
					// Only scripts with a limit and a nonzero count are reset and refreshed. For
					// example, limitCount 3 with nowLimitCount 2 becomes 0, while a script with
					// limitCount 0 is left alone.
					if (script.limitCount > 0 && script.nowLimitCount > 0) {
						script.nowLimitCount = 0;
						script.postRefreshView(zdScriptList);
					}
				}

				// Everything runs synchronously, so the chain moves on at once.
				zdScriptList.runNextScript();
			}
		};
	}

}
