/*
 * Stands in for a step that needs a newer app. It keeps the raw JSON and returns it from toJson,
 * so the step is saved back unchanged. The step shows an alert naming the required version, and
 * preparing it only sets an update-needed state with no runnable.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.AppVersionUpdater;

import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class UnSupportNewVersionScript extends RunnableScript{
	JSONObject json;
	//app版本记为String，是因为有时想改成版本名（也就是1.0.6这样的）
	private String minAppVersion;
	public UnSupportNewVersionScript(JSONObject json,int minSupportAppVersion){
		super(json);
        this.json=json;
        // The version code as text is the fallback if no cached name matches or the lookup throws.
        minAppVersion=""+minSupportAppVersion;
		try {
			for (Map.Entry<String, Integer> entry : AppVersionUpdater.getCachedAppVersionInfos().entrySet()) {
				// The first cached entry whose code matches supplies the readable version name.
				if (entry.getValue() == minSupportAppVersion) {
					minAppVersion = entry.getKey();
					break;
				}
			}
		} catch (Exception e) {
		}
	}
	@Override
	public String getType(){
		// The type comes straight from the stored JSON, so the row shows the original step type.
		return json.optString(getResString(R.string.script_type));
	}
	@Override
	protected boolean onShouldCreateTypeInfo() {
		return true;
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines){
		String value = MyApp.getContext().getString(R.string.info_unsupport_newversion_script_alert,
				minAppVersion);
		infoViewLines.add(new ScriptLineInfo(null, value).setValueDrawablLeftResId(R.drawable.script_state_alert));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList){
		state=getResString(R.string.state_should_update_version);
		return null;
	}
	@Override
	public JSONObject toJson() {
		// Returning the stored JSON keeps every field, including the ones this class cannot read.
		return json;
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsScript) {
	}

}
