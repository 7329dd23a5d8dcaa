/*
 * Click step: finds a link on the current page by its text and loads it. Optional settings narrow
 * the match: text that must appear on the page first, text just before or after the link, which
 * occurrence to take, and whether the text must match exactly. prepareRun does every check up
 * front. It either returns a PreparedRunnable that loads the link, or returns null and leaves the
 * reason in state. toStringContent writes back only the settings that differ from their defaults.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class ClickScript extends RunnableScript {

	String textAppear = null;
	String textClicked ="";
	String textBeforeClick =null;
	String textAfterClick =null;
	/**
	 * Which occurrence of the matching text to click. 1 is the default and is not saved; 0 is
	 * shown as random.
	 */
	private int appearNum = 1;
	private boolean textEqualClick = false;
	public ClickScript(String textAppear, String textClicked) {
		super(null);
		// An empty textAppear stays null, so prepareRun skips the appear check.
		if(textAppear!= null && textAppear.length() != 0) this.textAppear = textAppear;
		this.textClicked = textClicked;
	}

	public ClickScript(JSONObject jsonobject) {
		super(jsonobject);
		// A missing key keeps the default of 1.
		appearNum = jsonobject.optInt(getResString(R.string.appear_num),appearNum);
		textAppear = jsonobject.optString(getResString(R.string.text_appear),null);
		// Empty values become null, so the other methods only need a null test. Non-empty values
		// are trimmed.
		if(android.text.TextUtils.isEmpty(textAppear)) textAppear = null;
		if(textAppear != null) textAppear = textAppear.trim();
		
		textBeforeClick = jsonobject.optString(getResString(R.string.text_behind),null); 
		if(android.text.TextUtils.isEmpty(textBeforeClick)) textBeforeClick = null;
		if(textBeforeClick != null) textBeforeClick = textBeforeClick.trim();
		
		textAfterClick = jsonobject.optString(getResString(R.string.text_before),null);
		if(android.text.TextUtils.isEmpty(textAfterClick)) textAfterClick = null;
		if(textAfterClick != null) textAfterClick = textAfterClick.trim();
		
		// A missing clicked text becomes the empty string, which the info view shows as match-all.
		textClicked = jsonobject.optString(getResString(R.string.text_clicked),"").trim();
		String yesOrNo = jsonobject.optString(getResString(R.string.click_only_text_equal),null);
		// Exact matching is on only when the stored value equals the Yes resource string. Any
		// other value, or a missing key, turns it off.
		textEqualClick = this.getResString(R.string.Commons_Yes).equals(yesOrNo);
	}
	
	@Override
	public int getLevel() {
		int level = 0;
		// Level 2 when surrounding text or a non-default occurrence is set, level 1 for the
		// lighter settings, and 0 when none is set. For example, appearNum 3 alone gives 2, and
		// textAppear alone gives 1.
		if(!android.text.TextUtils.isEmpty(textBeforeClick) || !android.text.TextUtils.isEmpty(textAfterClick) || appearNum != 1) level = 2;
		else if(timeValue > -1 || !android.text.TextUtils.isEmpty(textAppear) || textEqualClick) level = 1;
		return level;
	}

	@Override
	public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
		final ZDWindow zdWindow = zdScriptList.getZDWindow();
		ZDPage nowPage = zdWindow.getNowPage();
		PreparedRunnable run = null;
		if(nowPage == null){
			state = "no page error";
		}else if(textAppear == null || textAppear.length() == 0 || nowPage.contains(textAppear)){
			final String link = nowPage.getLinkByText(textClicked,textBeforeClick,textAfterClick,getAppearNum(),textEqualClick);
			// A null or empty link means nothing matched, so run stays null.
			if(link == null || link.length() == 0){
				state = getResString(R.string.state_not_find_aim);
			}else{
				run = new PreparedRunnable(zdScriptList,this) {
					@Override
					public void runscript() {
						// The link is found at prepare time, so the click loads the URL captured
						// then, even if the page changes before runscript.
						zdWindow.loadUrl(link, getRunNextListener());
						state = getResString(R.string.state_success);
					}
				};
			}
		}else{
			state = getResString(R.string.state_no_text_appear);
		}
		// Null means this step cannot run; state holds the reason.
		return run;
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> infoViewLines) {
		
		if(textBeforeClick != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_behind),textBeforeClick));
		if(textAfterClick != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_before),textAfterClick));
		if(textAppear != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_appear),textAppear));
		// An empty clicked text is shown as match-all instead of a blank line.
		if(textClicked != null) infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_clicked),textClicked.length() == 0?getResString(R.string.Script_MatchAll):textClicked));
		if(getAppearNum() != 1) infoViewLines.add(new ScriptLineInfo(getResString(R.string.appear_num),getAppearNum() == 0 ? getResString(R.string.Script_Random) : getAppearNum()+""));
		if(textEqualClick) infoViewLines.add(new ScriptLineInfo(getResString(R.string.click_only_text_equal),getResString(R.string.Commons_Yes)));
	}
	
	@Override
	protected boolean onShouldCreateTypeInfo() {
		return false;
	}

	public int getAppearNum() {
		return appearNum;
	}

	public void setAppearNum(int appearNum) {
		this.appearNum = appearNum;
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
		if(textAppear != null && !textAppear.equals("")) jsonobject.put(getResString(R.string.text_appear),textAppear);
		jsonobject.put(getResString(R.string.text_clicked),textClicked);
		if(textBeforeClick != null && !textBeforeClick.equals("")) jsonobject.put(getResString(R.string.text_behind),textBeforeClick);
		if(textAfterClick != null && !textAfterClick.equals("")) jsonobject.put(getResString(R.string.text_before),textAfterClick);
		// appearNum 1 is left out; on reading, optInt falls back to 1, so the value survives the
		// round trip.
		if(getAppearNum() != 1) jsonobject.put(getResString(R.string.appear_num),getAppearNum());
		if(textEqualClick) jsonobject.put(getResString(R.string.click_only_text_equal),getResString(R.string.Commons_Yes));
	}

	@Override
	public Integer getMinSupportAppVersion() {
		// exact-text clicking needs app version 76 or later
		return textEqualClick? 76 : null;
	}
}
