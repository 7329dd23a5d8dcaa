/*
 * Control step: switches other steps in the same script list on, off, or to the opposite state.
 * Target steps are given as 1-based numbers in one string. The fix_to value picks the action: 0
 * disables, 1 enables, and any other value toggles.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.Collections;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class ControlEnableScript  extends RunnableScript {
	String scripts_sn = "";
	int able_state = 0;

	public ControlEnableScript(JSONObject jsonobject) {
		super(jsonobject);
		scripts_sn = jsonobject.optString(getResString(R.string.script_sn),"");
		able_state = jsonobject.optInt(getResString(R.string.fix_to),able_state);
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> scriptLineInfos) {
		scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.script_sn),scripts_sn));
		scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.fix_to),able_state));
	}

	@Override
	public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
		// Hyphens count as separators, so "2-5" names steps 2 and 5, not a range. Tokens that fail
		// to parse, such as empty ones from double spaces, are skipped.
		String[] snsStr = scripts_sn.replace("-", " ").split(" ");
		final ArrayList<Integer> sns = new ArrayList<Integer>();
		for(String snStr : snsStr){
			try{
				sns.add(Integer.valueOf(snStr.trim()));
			}catch(Exception e){
			}
		}
		Collections.sort(sns);
		PreparedRunnable run = null;
		// After sorting, only the smallest number is checked against the list size. With 4 steps,
		// "6 9" is an error, while "3 9" runs and skips 9.
		if(sns.size() == 0 || sns.get(0)>zdScriptList.size()){
			state = getResString(R.string.state_controlenable_snerror);
		}else{
			run = new PreparedRunnable(zdScriptList,this) {
				@Override
				public void runscript() {
					int size = zdScriptList.size();
					for(int sn : sns){
						// Converts to a 0-based index; numbers outside 1 to size are ignored. In
						// toggle mode a repeated number flips twice and ends unchanged.
						sn--;
						if(sn<size && sn >= 0){
							RunnableScript scriptTemp = zdScriptList.get(sn);
							if(able_state == 0){
								scriptTemp.isEnable = false;
							}else if(able_state == 1){
								scriptTemp.isEnable = true;
							}else{
								scriptTemp.isEnable = !scriptTemp.isEnable;
							}
						}
					}
					state = getResString(R.string.state_success);
					// No page is loaded, so the next step is started directly.
					zdScriptList.runNextScript();
				}
			};
		}
		return run;
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
		jsonobject.put(getResString(R.string.script_sn), scripts_sn);
		jsonobject.put(getResString(R.string.fix_to), able_state);
	}

}
