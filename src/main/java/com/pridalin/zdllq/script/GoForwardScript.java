/*
 * Forward step: if the window can go forward, it moves forward one page and plays the forward
 * animation only when this window is the one on screen. It then calls runNextScript right after
 * goForward. Otherwise it returns no runnable and sets the cannot-go-forward state. No settings
 * are stored, so the info lines and saved content are empty.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class GoForwardScript extends RunnableScript {
	public GoForwardScript() {
		super(null);
	}
	public GoForwardScript(JSONObject jsonobject) {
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
		// canGoForward is checked at prepare time only; runscript calls goForward without checking
		// again.
		if(zdWindow.canGoForward()){
			run = new PreparedRunnable(zdScriptList,this) {
				@Override
				public void runscript() {
					if(zdWindow.getActivity().getShowingWindow() == zdWindow) zdWindow.getActivity().showGoForwardAnim();
					zdWindow.goForward();
					state = getResString(R.string.state_success);
					zdScriptList.runNextScript();
				}
			};
		}else {
			state = getResString(R.string.state_cant_goforword);
		}
		return run;
	}
	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
	}
}
