/*
 * Form step: fills the inputs of a form on the current page with stored values and sends it. It
 * either posts or loads the URL with the inputs, depending on what the returned FormInfo reports.
 * Values are stored under numbered keys starting at 1. An optional occurrence number and button
 * text pick the form and button. prepareRun asks the page for a FormInfo up front and returns
 * null, with a reason in state, when there is nothing to submit.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.FormInfo;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;
import org.jsoup.select.Elements;

public class FormSubmitScript extends RunnableScript {
	ArrayList<String> values = new ArrayList<String>();
	Integer appearNum;
	String butStr;

	public FormSubmitScript( Integer appearNum,String butStr, ArrayList<String> values) {
		super(null);
		this.appearNum = appearNum;
		// The caller's list itself is stored, not a copy, so later changes to it show here.
		this.values = values;
		this.butStr = butStr;
	}

	public FormSubmitScript(JSONObject jsonobject) {
		super(jsonobject);
		
		int i = 1;
		String value;
		// Reads input1, input2 and so on until a key is missing. A gap ends the list, so with only
		// input1 and input3 just the first value is read.
		while((value = jsonobject.optString(getResString(R.string.input)+i,null)) != null){
			values.add(value);
			i++;
		}
		butStr = jsonobject.optString(getResString(R.string.but_str),null);
		if(android.text.TextUtils.isEmpty(butStr)) butStr = null;
		String strAppNumKey = getResString(R.string.appear_num);
		// A missing or JSON-null key leaves appearNum null, meaning no occurrence is set. A
		// present key that is not an int falls back to 1.
		appearNum = jsonobject.isNull(strAppNumKey)?null:jsonobject.optInt(strAppNumKey, 1);
	}
	public int getValuesSize(){
		return values.size();
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> infoViewLines) {
		if(appearNum != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.appear_num),appearNum));
		if(!android.text.TextUtils.isEmpty(butStr)) infoViewLines.add(new ScriptLineInfo(getResString(R.string.but_str),butStr));
		for(int i=0;i<values.size();i++){
			infoViewLines.add(new ScriptLineInfo(getResString(R.string.input)+(i+1),values.get(i)));
		}
		
	}
	@Override
	public int getLevel() {
		int level = 0;
		// Level 1 when anything beyond a single value is used.
		if(appearNum != null || !android.text.TextUtils.isEmpty(butStr) || values.size() > 1) level = 1;;
		return level;
	}

	@Override
	public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
		PreparedRunnable run = null;
		final ZDWindow zdWindow = zdScriptList.getZDWindow();
		if (zdWindow.getNowPage() == null) {
			state = "no page error";
			return run;
		}
		Elements forms = zdWindow.getNowPage().getForms();
		Elements anchors = zdWindow.getNowPage().getAnchors();
		// Reported only when both lists exist and are empty. If either list is null, the page is
		// still asked to submit.
		if(forms!=null && forms.size() == 0 && anchors!=null && anchors.size() == 0){
			state = getResString(R.string.state_no_forms);
		}else{
			final FormInfo formInfo = zdWindow.getNowPage().submitInputs(appearNum,butStr, values);
			if(formInfo == null){
				state = getResString(R.string.state_error_forms);
			}else{
				run = new PreparedRunnable(zdScriptList,this) {
					@Override
					public void runscript() {
						// The URL, inputs and method were all fixed at prepare time.
						if(formInfo.isPostMethod()){
							zdWindow.post(formInfo.getUrl(),formInfo.getAllInputs(), getRunNextListener());
						}else{
							zdWindow.loadUrl(formInfo.getUrl(),formInfo.getAllInputs(), getRunNextListener());
						}
						state = getResString(R.string.state_success);
					}
				};
			}
		}
		return run;
	}
	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
		if(appearNum!=null)jsonobject.put(getResString(R.string.appear_num),appearNum);
		if(!android.text.TextUtils.isEmpty(butStr)) jsonobject.put(getResString(R.string.but_str), butStr);
		for(int i=0;i<values.size();i++){
			// Keys are numbered from 1 with no gaps, the form the JSON constructor reads.
			jsonobject.put(getResString(R.string.input)+(i+1), values.get(i));
		}
	}

}
