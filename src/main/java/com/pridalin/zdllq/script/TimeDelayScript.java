/*
 * A step with no action of its own: its runnable only marks success and calls runNextScript. Any
 * wait before it runs comes from the delay fields it inherits, so it adds no info rows and no JSON
 * fields.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class TimeDelayScript extends RunnableScript {
	public TimeDelayScript(JSONObject jsScript) {
		super(jsScript);
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> infoViewLines) {
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
		return new PreparedRunnable(zdScriptList, this) {
			@Override
			public void runscript() {
				TimeDelayScript.this.state = ZDScript.getResString(R.string.state_success);
				zdScriptList.runNextScript();
			}
		};
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsScript) {

	}

}
