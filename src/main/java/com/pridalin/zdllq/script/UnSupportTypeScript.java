/*
 * Stands in for a step whose type the app does not know. It keeps the raw JSON, returns it
 * unchanged from toJson, shows an alert naming the type, and when prepared only sets an
 * unsupported-type state and returns null.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class UnSupportTypeScript extends RunnableScript{
	JSONObject json;
	String type;
	public UnSupportTypeScript(JSONObject json){
		super(json);
		this.json=json;
		// "?" is shown when the JSON has no type.
		type=json.optString(getResString(R.string.script_type),"?");
	}
	@Override
	protected boolean onShouldCreateTypeInfo() {
		// The type row is hidden because the alert row already names the type.
		return false;
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines){
		String value = MyApp.getContext().getString(R.string.info_unsupport_script_alert,
				type);
		infoViewLines.add(new ScriptLineInfo(null, value).setValueDrawablLeftResId(R.drawable.script_state_alert));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList){
		state=getResString(R.string.state_unsupport_type);
		return null;
	}
	@Override
	public JSONObject toJson() {
		return json;
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsScript) {
	}
}
