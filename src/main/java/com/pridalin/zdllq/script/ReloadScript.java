/*
 * Reloads the window's current URL and continues the chain through the shared next listener once
 * that load finishes. It has no parameters, so it adds nothing to serialization or the info lines.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/** 页面重新加载脚本 */
public class ReloadScript extends RunnableScript {

    public ReloadScript() {
        super(null);
    }

    public ReloadScript(JSONObject scriptObject) {
        super(scriptObject);
    }

    @Override
    protected void toStringContent(JSONObjectFixed scriptObject) {
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> lists) {
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
        return new PreparedRunnable(zdScriptList, this) {
            @Override
            public void runscript() {
                zdScriptList.getZDWindow().loadUrl(zdScriptList.getZDWindow().getUrl(), getRunNextListener());
                // Marked as success once the reload is requested. A failed load later overwrites
                // this with the load-fail text through the listener.
                state = getResString(R.string.state_success);
            }
        };
    }

}
