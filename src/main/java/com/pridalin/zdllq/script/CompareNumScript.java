/*
 * Compare step: reads the number that follows a given text on the current page and compares it
 * with a fixed value. If the comparison holds, it loads the link whose text matches textClicked.
 * One judge string stores both parts: its first two characters name the comparison, looked up in
 * the compare_num_type_values array, and the rest is the number. prepareRun does all checks before
 * returning a runnable; a null result leaves the reason in state.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class CompareNumScript extends RunnableScript {

	String textAfter = "";
	String textClicked = "";
	long compareValue = 0;
	/**
	 * Index into compare_num_type_values. prepareRun treats 0 as less-than, 1 as equal and 2 as
	 * greater-than.
	 */
	int compareTypeValuesIndex = 0;

	public CompareNumScript(JSONObject jsonobject) {
		super(jsonobject);
		textAfter = jsonobject.optString(getResString(R.string.text_behind), "");
		String compare_num_judge = jsonobject.optString(getResString(R.string.compare_num_judge), null);
		// A prefix that matches no array entry gives index 0, the less-than test.
		compareTypeValuesIndex = getCompareTypeValuesIndex(compare_num_judge.substring(0,2));
		// Everything after the two-character prefix must parse as a long. For example, a prefix
		// equal to entry 2 followed by "100" requires a page number above 100.
		compareValue = Long.valueOf(compare_num_judge.substring(2));
		textClicked = jsonobject.optString(getResString(R.string.text_clicked),"");
	}
	public String getCompareTypeValuesIndexStr(){
		String s = "error";
		try{
			// Falls back to "error" when the index is outside the array.
			s = MyApp.getContext().getResources().getStringArray(R.array.compare_num_type_values)[compareTypeValuesIndex];
		}catch(Exception e){
			
		}
		return s;
	}
	public int getCompareTypeValuesIndex(String s){
		String[] stypes = MyApp.getContext().getResources().getStringArray(R.array.compare_num_type_values);
		for(int i=0;i<stypes.length;i++){
			if(s.equals(stypes[i])) return i;
		}
		return 0;
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> infoViewLines) {
		if(textAfter != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_behind),textAfter));
		infoViewLines.add(new ScriptLineInfo(getResString(R.string.compare_num_judge),getCompareTypeValuesIndexStr()+compareValue));
		if(textClicked != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_clicked),textClicked));
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
		PreparedRunnable run = null;
		if (zdScriptList.getZDWindow().getNowPage() == null) {
			state = "no page error";
			return run;
		}
		// Null means no number was found after textAfter.
		final Long findedComparedValue = zdScriptList.getZDWindow().getNowPage().getNumAfterText(textAfter);
		if(findedComparedValue == null){
			state = getResString(R.string.state_not_find_num);
		}else {
			// A failing case returns null at once, with state explaining why; a passing case
			// breaks out to the link search.
			switch(compareTypeValuesIndex){
			case 0:
				if(findedComparedValue<compareValue) ;else {state = getResString(R.string.state_cant_fit_equation);return run;}break;
			case 1: 
				if(findedComparedValue ==compareValue) ;else {state = getResString(R.string.state_cant_fit_equation);return run;}break;
			case 2:
				if(findedComparedValue >compareValue) ;else {state = getResString(R.string.state_cant_fit_equation);return run;}break;
			}
			final String link = zdScriptList.getZDWindow().getNowPage().getLinkByText(textClicked);
			if(link == null || link.length() == 0){
				state = getResString(R.string.state_not_find_aim);
			}else{
				run = new PreparedRunnable(zdScriptList,this) {
					@Override
					public void runscript() {
						zdScriptList.getZDWindow().loadUrl(link, getRunNextListener());
						// The found number is appended to the success state, so a match on 42
						// gives the success text followed by _42.
						state = getResString(R.string.state_success)+"_"+String.valueOf(findedComparedValue);
					}
				};
			}
		}
		return run;
	}
	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
		jsonobject.put(getResString(R.string.text_behind), textAfter);
		// Written as prefix plus number, the same form the constructor splits, so a saved script
		// reads back to the same index and value.
		jsonobject.put(getResString(R.string.compare_num_judge), ""+getCompareTypeValuesIndexStr()+compareValue);
		jsonobject.put(getResString(R.string.text_clicked), textClicked);
	}

}
