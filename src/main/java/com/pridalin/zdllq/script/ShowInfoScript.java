/*
 * A step that only shows a fixed message in its info rows. Running it marks success at once and
 * returns no runnable, and the message is the only field it adds to the JSON.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class ShowInfoScript extends RunnableScript{
	private String info="";
	public ShowInfoScript(JSONObject jsScript){
		super(jsScript);
		// -1 hides the time-delay row, and the null state hides the state row until the step runs.
		timeValue=-1;
		state=null;
		// A missing key leaves the message empty.
		info=jsScript.optString(getResString(R.string.type_script_info),"");
	}
	public String getInfo(){
		return info;
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines){
		infoViewLines.add(new ScriptLineInfo(null, info).setValueDrawablLeftResId(R.drawable.script_state_alert));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList){
		state=getResString(R.string.state_success);
		return null;
	}
	@Override
	protected void toStringContent(JSONObjectFixed jsScript) {
		jsScript.put(getResString(R.string.type_script_info), info);
	}

}
