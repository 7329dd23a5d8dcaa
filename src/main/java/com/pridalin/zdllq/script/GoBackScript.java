/*
 * Back step: if the window can go back, it moves back one page and plays the back animation only
 * when this window is the one on screen. It then calls runNextScript right after goBack. Otherwise
 * it returns no runnable and sets the cannot-go-back state. No settings are stored, so the info
 * lines and saved content are empty.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class GoBackScript extends RunnableScript {
	public GoBackScript() {
		super(null);
	}
	public GoBackScript(JSONObject jsonobject) {
		super(jsonobject);
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> infoViewLines) {
	}
	@Override
	public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
		PreparedRunnable run = null;
		final ZDWindow zdWindow = zdScriptList.getZDWindow();
		// canGoback is checked at prepare time only; runscript calls goBack without checking
		// again.
		if(zdWindow.canGoback()){
			run = new PreparedRunnable(zdScriptList,this) {
				@Override
				public void runscript() {
					if(zdWindow.getActivity().getShowingWindow() == zdWindow) zdWindow.getActivity().showGoBackAnim();
					zdWindow.goBack();
					state = getResString(R.string.state_success);
					zdScriptList.runNextScript();
				}
			};
		}else {
			state = getResString(R.string.state_cant_goback);
		}
		return run;
	}
	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
	}
}
