/*
 * Pauses the running script manager and can show a message when it does. The constructor reads the
 * finish-notice flag. The runnable marks success, calls pause on the manager and, when the flag is
 * set, posts the already-paused message. Unlike NoticeScript, it does not call runNextScript
 * afterwards.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.MyUtils;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 暂停
 */
public class PauseScript extends RunnableScript {

    boolean isFinishNotice;

    public PauseScript(JSONObject json) {
        super(json);
        String isNoticeStr = json.optString(getResString(R.string.finish_notice));
        // Only a value equal to the Yes string sets the flag; a missing entry gives false.
        isFinishNotice = getResString(R.string.Commons_Yes).equals(isNoticeStr);
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines) {
        if(isFinishNotice)infoViewLines.add(new ScriptLineInfo(getResString(R.string.finish_notice),getResString(R.string.Commons_Yes)));
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
        return new PreparedRunnable(zdScriptList, this){
            @Override
            public void runscript() {
                // The state is set before pausing, so the step already shows as successful when
                // the notice appears.
                PauseScript.this.state = ZDScript.getResString(R.string.state_success);
                zdScriptList.pause();
                if(isFinishNotice){
                    String msg = ZDScript.getResString(R.string.Script_AlreadyPause);
                    MyUtils.notice(zdScriptList.getZDWindow(), msg, msg);
                }
            }
        };
    }

    @Override
    protected void toStringContent(JSONObjectFixed json) {
        // The flag is saved only when true, matching the constructor's default of false.
        if(isFinishNotice)json.put(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes));
    }
}
