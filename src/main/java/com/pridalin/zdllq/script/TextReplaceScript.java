/*
 * A step that replaces text in the current page's HTML, either every occurrence or only the one
 * picked by appearNum. prepareRun checks the page and computes the new HTML while preparing. The
 * returned runnable then sets that HTML, forces the page to redraw, marks success and moves to the
 * next script. When the text is not found, it sets a not-found state and returns null instead of a
 * runnable.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.AppVersionUpdater;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class TextReplaceScript extends RunnableScript{
	 String oldText="";
	 String newText="";
	Integer appearNum;// 如果有值，则表示第几次出现该文字替换（1为起始数。0则为随机）
	public TextReplaceScript(JSONObject jsScript){
		super(jsScript);
		String text=jsScript.optString(getResString(R.string.old_text));
    	// Empty values keep the default "", and getParamErrorForShow reports an empty oldText.
    	if(!TextUtils.isEmpty(text)){
    		oldText=text;
    	}
    	text=jsScript.optString(getResString(R.string.change_to));
    	if(!TextUtils.isEmpty(text)){
    		newText=text;
    	}
		// Integer.MIN_VALUE marks a missing key, so that a stored 0 can still mean random.
		int tempAppearIndex = jsScript.optInt(getResString(R.string.appear_num), Integer.MIN_VALUE);
		if (tempAppearIndex!=Integer.MIN_VALUE) {
			appearNum=tempAppearIndex;
		}
	}
	@Override
	public String getParamErrorForShow() {
		if(TextUtils.isEmpty(oldText)){
			return getResString(R.string.param_textreplace_miss_script_file);
		}
		return super.getParamErrorForShow();
	}
	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> scriptLineInfos) {

		scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.old_text),
				oldText));
		scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.change_to),
				newText));
		if (appearNum!=null) {
			scriptLineInfos
					.add(new ScriptLineInfo(getResString(R.string.appear_num), appearNum==0?getResString(R.string.Script_Random):(""+appearNum)));
		}
	}

	@Override
	public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {

		PreparedRunnable preScript = null;
		final ZDWindow zdWindow = zdScriptList.getZDWindow();
		ZDPage nowPage = zdWindow.getNowPage();
		String html = nowPage != null ? nowPage.getHtml() : null;
		// The new HTML is computed here, against the page as it is now, not when the runnable
		// runs.
		if (html != null && canReplaceHtml(html)) {
			final String newHtml = doReplaceHtml(nowPage.getHtml());
			preScript = new PreparedRunnable(zdScriptList, this) {
				@Override
				public void runscript() {
					// setHtml alone does not redraw, so the forced refresh follows it.
					zdWindow.getNowPage().setHtml(newHtml);
					// 刷新下界面
					MainActivityZDLLQ.getInstance().refreshNowPageForce(zdWindow);
					TextReplaceScript.this.state = ZDScript.getResString(R.string.state_success);
					zdScriptList.runNextScript();
				}
			};
		} else {
			state = getResString(R.string.state_textreplace_notfindtext);
		}
		return preScript;
	}

	private boolean canReplaceHtml(String html) {
		// Without appearNum any occurrence will do. With it, the helper must find the requested
		// occurrence among the start offsets.
		if (appearNum == null) {
			return html.contains(oldText);
		} else {
			ArrayList<Integer> foundStartIndex = getFoundStartIndexs(html);
			Integer startIndex = MyUtils.getAppearNumInList(foundStartIndex, appearNum);
			return startIndex != null;
		}
	}

	private String doReplaceHtml(String html) {

		// With no appearNum every occurrence is replaced. Otherwise one occurrence is cut out at
		// its start offset: for html "a-b-a", oldText "a" and newText "X", the offsets are [0, 4],
		// and if the helper picks 4 the result is "a-b-X".
		if (appearNum == null) {
			html = html.replace(oldText, newText);
		} else {
			ArrayList<Integer> foundStartIndex = getFoundStartIndexs(html);
			Integer startIndex = MyUtils.getAppearNumInList(foundStartIndex, appearNum);
			if (startIndex != null) {
				html = html.substring(0, startIndex) + newText
						+ html.substring(startIndex + oldText.length());
			}
		}
		return html;
	}

	private ArrayList<Integer> getFoundStartIndexs(String html) {
		ArrayList<Integer> foundStartIndex = new ArrayList<Integer>();
		int startFindIndex = 0;
		while (true) {
			int index = html.indexOf(oldText, startFindIndex);
			if (index >= 0) {
				foundStartIndex.add(index);
				// Moving on by one character rather than by the match length also counts
				// overlapping matches: "aa" in "aaa" gives [0, 1].
				startFindIndex = index + 1;
			} else {
				break;
			}
		}
		return foundStartIndex;
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsScript) {
		jsScript.put(getResString(R.string.old_text), oldText);
		jsScript.put(getResString(R.string.change_to), newText);
		// Left out when unset, matching the sentinel check in the constructor.
		if (appearNum!=null) {
			jsScript.put(getResString(R.string.appear_num), appearNum);
		}
	}

	@Override
	public Integer getMinSupportAppVersion() {
		// A set appearNum raises the minimum app version to 3.1.9.
		if (appearNum!=null) {
			return AppVersionUpdater.VERSION_CODE_3_1_9;
		}
		return super.getMinSupportAppVersion();
	}



}
