/*
 * A step that ends the script run: its runnable calls stopRunning on the manager and, if the
 * finish notice is on, sends a notice through the window. The notice flag is read from and written
 * to the JSON only as the "Yes" string.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.MyUtils;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class StopScript extends RunnableScript{
	 boolean isFinishNotice;
	public StopScript(JSONObject jsScript){
		super(jsScript);
		
		// Only the exact "Yes" string turns the notice on; a missing key or any other value leaves
		// it off.
		isFinishNotice=getResString(R.string.Commons_Yes).equals(jsScript.optString(getResString(R.string.finish_notice)));
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines){
		if(isFinishNotice){
			infoViewLines.add(new ScriptLineInfo(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes)));
		}
	}
	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList){
		return new PreparedRunnable(zdScriptList,this){
			@Override
			public void runscript(){
				// The manager is stopped before the notice is sent.
				zdScriptList.stopRunning();
				if(isFinishNotice){
					String msg=ZDScript.getResString(R.string.Script_AlreadyStop);
					MyUtils.notice(zdScriptList.getZDWindow(),msg,msg);
				}
			}
		};
	}
	@Override
	protected void toStringContent(JSONObjectFixed jsScript) {
		// Written only when on, since the constructor treats a missing key as off.
		if(isFinishNotice){
			jsScript.put(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes));
		}
	}


}
