/*
 * Shows a notice with fixed text and moves on. The constructor reads the content, and the info
 * line shows it. The runnable marks success and passes the text as both arguments of
 * MyUtils.notice for the current window. It then calls runNextScript, so the script continues
 * without waiting.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.MyUtils;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public class NoticeScript extends RunnableScript {

    private String info = "";

    public NoticeScript(JSONObject json) {
        super(json);
        // A missing content entry yields an empty notice rather than an error.
        info = json.optString(getResString(R.string.scriptnotice_content), "");
    }

    public String getInfo() {
        return info;
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines) {
        infoViewLines.add(new ScriptLineInfo(getResString(R.string.scriptnotice_content), info));
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
        return new PreparedRunnable(zdScriptList, this){
            @Override
            public void runscript() {
                NoticeScript.this.state = ZDScript.getResString(R.string.state_success);
                MyUtils.notice(zdScriptList.getZDWindow(), info, info);
                zdScriptList.runNextScript();
            }
        };
    }

    @Override
    protected void toStringContent(JSONObjectFixed json) {
        json.put(getResString(R.string.scriptnotice_content),info);
    }
}
