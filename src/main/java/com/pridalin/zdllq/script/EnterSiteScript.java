/*
 * Navigation step: loads a fixed URL in the script's window, passing the run-next listener to the
 * load. The URL is kept without line breaks and trimmed. An empty URL is shown as the app home
 * page and is not written back.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDWebCoreHelper;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class EnterSiteScript extends RunnableScript {

	String url;
	public EnterSiteScript(String url) {
		super(null);
		this.url = url;
	}
	public EnterSiteScript(JSONObject jsonobject) {
		super(jsonobject);
		url = jsonobject.optString(getResString(R.string.enter_site),null);
		// Line breaks are removed and the ends trimmed only for non-empty values; a missing key
		// leaves url null.
		if(!android.text.TextUtils.isEmpty(url)) url = url.replace("\n", "").trim();
	}

	@Override
	public void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> infoViewLines) {
		infoViewLines.add(new ScriptLineInfo(getResString(R.string.enter_site), android.text.TextUtils.isEmpty(url)?getResString(R.string.Commons_AppHome):url));
	}
	@Override
	protected boolean onShouldCreateTypeInfo() {
		return false;
	}
	@Override
	public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
		return new PreparedRunnable(zdScriptList,this) {
			@Override
			public void runscript() {
				// State is set to success before the load is started.
				state = getResString(R.string.state_success);
				zdScriptList.getZDWindow().loadUrl(ZDWebCoreHelper.getFixedUrl(url), getRunNextListener());
			}
		};
	}

	@Override
	protected void toStringContent(JSONObjectFixed jsonobject) {
		// An empty url writes no key, so reading it back gives null again.
		if(!android.text.TextUtils.isEmpty(url)) jsonobject.put(getResString(R.string.enter_site), url.replace("\n", "").trim());
	}

}
