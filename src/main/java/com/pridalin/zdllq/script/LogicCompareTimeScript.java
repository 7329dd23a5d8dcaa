/*
 * Branches on whether the current time is past a configured time. The constructor normalises the
 * time text and builds the after-time and before-time sub-scripts. prepareRun turns a leading plus
 * into an absolute time counted from now and keeps it in timeInRun for the rest of the run. It
 * then parses the time with or without a date and wraps the chosen branch in a LogicPreRunnable.
 * onScriptManagerStopRun clears timeInRun, so the next run computes its offset afresh.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;
import android.util.Log;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 逻辑-时间比较
 */
public class LogicCompareTimeScript extends BasicInnerAbleScript {

    String time = "";//设定时间
    RunnableScript logicTrueParam = null;//真值参数
    RunnableScript logicFalseParam = null;//假值参数

    /**
     * Absolute time derived from a plus offset during a run. While it is non-null it replaces time
     * in parsing and in the info line, but the saved JSON keeps the original text.
     */
    String timeInRun;

    public LogicCompareTimeScript(JSONObject json) {
        super(json);

        time = json.optString(getResString(R.string.set_time), "");
        // Replaces the listed wide punctuation with ASCII and collapses runs of spaces, so
        // MyUtils.parseShowedTime and the plus-offset split both see one form.
        time = time.replace("—", "-").replace("＋", "+").replace("：",":") //修正标点
                .replace("   ", " ").replace("  ", " ")
                .trim();

        //满足逻辑,执行...的脚本字符串
        String logic_after_time_then_run = json.optString(getResString(R.string.logic_after_time_then_run), null);
        logicTrueParam = (RunnableScript) ZDScriptFactory.createScript(logic_after_time_then_run);

        //不满足逻辑,执行...的脚本字符串
        String logic_before_time_then_run = json.optString(getResString(R.string.logic_before_time_then_run), null);
        logicFalseParam = (RunnableScript) ZDScriptFactory.createScript(logic_before_time_then_run);
    }

    private String getTimeOrInRunTime(){
        return (timeInRun != null ? timeInRun : time);
    }

    @Override
    protected void onScriptManagerStopRun() {
        super.onScriptManagerStopRun();
        // Clearing here makes the next run recompute the offset from its own start.
        timeInRun = null;
    }

    @Override
    public void setAllState(String state) {
        this.state = state;
        if (logicFalseParam != null) logicFalseParam.setAllState(state);
        if (logicTrueParam != null) logicTrueParam.setAllState(state);
    }

    @Override
    public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
        if (getTimeOrInRunTime() == null) {
            state = getResString(R.string.state_paramerror);
            return null;
        }

        //针对+段解析
        try {
            // Only the first call in a run takes this branch. The stored timeInRun is a formatted
            // absolute time without the plus, so later calls compare against the same deadline.
            if(getTimeOrInRunTime().startsWith("+")){
                String[] fileds = getTimeOrInRunTime().substring(1).split(":");
                Long timeDiv = null;
                if(fileds.length == 1){
                    // The fields are read as seconds, minutes:seconds or hours:minutes:seconds.
                    // For example, +1:30 gives 60000 + 30000 = 90000 ms, and +2:0:5 gives 7200000
                    // + 5000 = 7205000 ms.
                    timeDiv = Integer.valueOf(fileds[0].trim())*1000l;
                }else if(fileds.length == 2){
                    timeDiv = Integer.valueOf(fileds[0].trim())*1000l*60l
                        + Integer.valueOf(fileds[1].trim())*1000l;
                }else if(fileds.length == 3){
                    timeDiv = Integer.valueOf(fileds[0].trim())*1000l*60l*60l
                            + Integer.valueOf(fileds[1].trim())*1000l*60l
                            + Integer.valueOf(fileds[2].trim())*1000l;
                }
                // Four or more fields leave timeDiv null, which is reported as a parameter error.
                if(timeDiv == null){
                    state = getResString(R.string.state_paramerror);
                    return null;
                }
                // A non-numeric field throws before this assignment; the exception is ignored and
                // the unchanged text goes on to the parsing below.
                timeInRun = MyUtils.formatShowedTime(System.currentTimeMillis() + timeDiv);
            }
        }catch(Exception e){
        }

        Date localDate = new Date(System.currentTimeMillis());
        Date setDate = null;
        if(setDate == null){
            // First tries the text as a full date and time.
            Long parsedTime = MyUtils.parseShowedTime(getTimeOrInRunTime());
            if (parsedTime != null) {
                setDate = new Date(parsedTime);
            }
        }
        // Fallback for a bare time, which prepends today's year, month and day. getYear counts
        // from 1900 and getMonth from 0, hence the corrections, and the parts are not zero-padded.
        if(setDate == null){
            //如果字符串不带日期，添加当天日期
            String time = (localDate.getYear() + 1900) + "-" + (localDate.getMonth() + 1) + "-" + localDate.getDate()+" "+getTimeOrInRunTime().trim();
            Long parsedTime = MyUtils.parseShowedTime(time);
            if (parsedTime != null) {
                setDate = new Date(parsedTime);
            }
        }
        // Neither form parsed, so the step fails with a parameter error.
        if (setDate == null) {
            state = getResString(R.string.state_paramerror);
            return null;
        }
        if(MyApp.LOG)Log.d("fax", "setDate+:"+ MyUtils.formatShowedTime(setDate.getTime()));

        // True only when now is strictly later than the set time, which selects the after-time
        // branch; an equal time takes the before-time branch.
        boolean logic = localDate.after(setDate);
        if (logic == true && logicTrueParam == null) {
            state = getResString(R.string.state_logiccomparetime_trueisempty);
            return null;
        }
        if (logic == false && logicFalseParam == null) {
            state = getResString(R.string.state_logiccomparetime_falseisempty);
            return null;
        }
        if(MyApp.LOG)Log.d("fax","localDate :" + localDate.toString()+", setDate:"+setDate.toString());
        RunnableScript script = logic ? logicTrueParam : logicFalseParam;
        return new LogicPreRunnable(zdScriptList, this, script);
    }

    @Override
    public void onAddInneredScripts(ZDScriptManager scriptManager, Map<String, RunnableScript> map) {
        if (logicTrueParam != null) map.put(getResString(R.string.logic_after_time_then_run), logicTrueParam);
        if (logicFalseParam != null) map.put(getResString(R.string.logic_before_time_then_run), logicFalseParam);
    }

    @Override
    public void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
        if (getTimeOrInRunTime() != null) scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.set_time), getTimeOrInRunTime()));
    }

    @Override
    protected void toStringContentWithOutInnered(JSONObjectFixed json) {
        // Only the original text is saved, so a plus offset stays relative when the script is
        // written back.
        if (!TextUtils.isEmpty(time)) json.put(getResString(R.string.set_time), time);
    }
}
