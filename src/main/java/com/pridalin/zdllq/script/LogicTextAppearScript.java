/*
 * Branches on whether a text appears on the current page, optionally bounded by anchor texts. The
 * constructor reads the texts and builds the appear and not-appear sub-scripts. prepareRun asks
 * the current page whether it contains the text and wraps the chosen branch in a LogicPreRunnable.
 * The info-line and JSON methods write the fields back and skip empty anchors.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 逻辑-文本出现
 */
public class LogicTextAppearScript extends BasicInnerAbleScript {

    String textAppear = "";//判断文本
    String textAfter = null;//后相依文本
    String textBefore = null;//前相依文本
    RunnableScript logicTrueParam = null;//真值参数
    RunnableScript logicFalseParam = null;//假值参数

    public LogicTextAppearScript(JSONObject json) {
        super(json);
        textAppear = json.optString(getResString(R.string.text_appear), "");
        // Empty anchors are kept as empty strings here rather than turned into null, so getLevel
        // counts them as set while the info lines and JSON output skip them.
        textAfter = json.optString(getResString(R.string.text_behind),null);
        textBefore = json.optString(getResString(R.string.text_before),null);
        //满足逻辑,执行...的脚本字符串
        {
            String paramStr = json.optString(getResString(R.string.text_appear_then_run), null);
            logicTrueParam = (RunnableScript)ZDScriptFactory.createScript(paramStr);
            paramStr = json.optString(getResString(R.string.text_un_appear_then_run), null);
            logicFalseParam = (RunnableScript)ZDScriptFactory.createScript(paramStr);
        }
    }

    @Override
    public void setAllState(String state) {
        this.state = state;
        if(logicFalseParam != null)logicFalseParam.setAllState(state);
        if(logicTrueParam != null)logicTrueParam.setAllState(state);
    }

    @Override
    public int getLevel() {
        // Level 0 only when both anchor texts are null.
        if (textAfter == null && textBefore == null)
            return 0;
        return 1;
    }
    @Override
    public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
        //先判断是否存在
        boolean logic = false;
        ZDWindow zdWindow = zdScriptList.getZDWindow();
        // A page is needed only when there is a text to look for; with textAppear null, logic
        // stays false and the not-appear branch is chosen.
        if (textAppear != null && zdWindow.getNowPage() == null) {
            state = "no page error";
            return null;
        }
        // contains receives the anchors exactly as stored, including null or empty values.
        if(textAppear != null)logic = zdWindow.getNowPage().contains(textAppear, textAfter, textBefore);
        // A missing branch for the chosen outcome is an error rather than a silent skip.
        if( logic == true && logicTrueParam == null){
            state = getResString(R.string.state_logictextappear_trueisempty);
            return null;
        }
        if( logic == false && logicFalseParam == null){
            state = getResString(R.string.state_logictextappear_falseisempty);
            return null;
        }
        RunnableScript script = logic?logicTrueParam:logicFalseParam;
        return new LogicPreRunnable(zdScriptList, this, script);
    }

    @Override
    public void onAddInneredScripts(ZDScriptManager scriptManager, Map<String, RunnableScript> map) {
        if(logicTrueParam != null) map.put(getResString(R.string.text_appear_then_run), logicTrueParam);
        if(logicFalseParam != null) map.put(getResString(R.string.text_un_appear_then_run), logicFalseParam);
    }

    @Override
    public void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
        if (!TextUtils.isEmpty(textAfter)) scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.text_behind), textAfter));
        if (!TextUtils.isEmpty(textBefore)) scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.text_before), textBefore));
        if(textAppear != null)scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.text_appear), textAppear));
    }

    @Override
    protected void toStringContentWithOutInnered(JSONObjectFixed json) {
        // textAppear is always written, even when empty, while the anchors are written only when
        // non-empty.
        json.put(getResString(R.string.text_appear), textAppear);
        if (textAfter != null && !textAfter.equals("")) json.put(getResString(R.string.text_behind), textAfter);
        if(textBefore != null && !textBefore.equals("")) json.put(getResString(R.string.text_before), textBefore);
    }
}
