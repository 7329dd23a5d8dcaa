/*
 * Reads a number from the current page and branches on how it compares with a fixed value. The
 * constructor parses the JSON fields, splits the judgement string into an operator index and a
 * long, and builds the true and false sub-scripts through ZDScriptFactory. prepareRun looks up the
 * number next to the configured anchor texts and picks the matching sub-script. It wraps that
 * sub-script in a LogicPreRunnable that also records the found number in the state. The info-line
 * and JSON methods write the same fields back and omit those left at their defaults.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 逻辑-数字比较
 */
public class LogicCompareNumScript extends BasicInnerAbleScript {

    /**
     * Anchor texts passed to getNumAfterText; the constructor turns empty strings from the JSON
     * into null, so the level check and serialization both treat them as absent.
     */
    String textAfter = null;//后相依文本
    String textBefore = null;//前相依文本
    /**
     * Operand for the comparison; it stays 0 when the text after the operator does not parse as a
     * number.
     */
    long compareValue = 0;//比较值
    /**
     * Index into R.array.compare_num_type_values. In prepareRun, 0 selects the less-than test, 1
     * the equality test and 2 the greater-than test. 0 is also the fallback for an operator that
     * matches no entry.
     */
    int compareTypeValuesIndex = 0;//比较类型

    /**
     * Which occurrence of the anchor to use; 1 is the default and is omitted when saving, and 0 is
     * shown with the random label in the info lines.
     */
    int appearNum = 1;//出现次数
    RunnableScript logicTrueParam = null;//真值参数
    RunnableScript logicFalseParam = null;//假值参数

    public LogicCompareNumScript(JSONObject json) {
        super(json);
        appearNum = json.optInt(getResString(R.string.appear_num),appearNum);

        textAfter = json.optString(getResString(R.string.text_behind), null);
        if(TextUtils.isEmpty(textAfter))textAfter = null;

        textBefore = json.optString(getResString(R.string.text_before), null);
        if(TextUtils.isEmpty(textBefore))textBefore = null;

        //判断公式
        String compare_num_judge = json.optString(getResString(R.string.compare_num_judge), null);
        {
            // The first two characters are the operator and the rest is the number, so a
            // two-character operator followed by 100 gives compareValue 100. A non-numeric tail
            // throws inside the try and leaves compareValue unchanged.
            compareTypeValuesIndex = getCompareTypeValuesIndex(compare_num_judge.substring(0, 2));
            try {
                compareValue = Long.valueOf(compare_num_judge.substring(2));
            } catch (Exception e) {}
        }

        //满足逻辑,执行...的脚本字符串
        String logic_true_then_run = json.optString(getResString(R.string.logic_true_then_run), null);
        // Either branch can be null when its JSON entry is missing; prepareRun reports an error
        // only when the outcome selects the null one.
        logicTrueParam = (RunnableScript) ZDScriptFactory.createScript(logic_true_then_run);

        //不满足逻辑,执行...的脚本字符串
        String logic_false_then_run = json.optString(getResString(R.string.logic_false_then_run), null);
        logicFalseParam = (RunnableScript) ZDScriptFactory.createScript(logic_false_then_run);
    }

    public String getCompareTypeValuesIndexStr(){
        // Maps the stored index back to its operator text, which the info line and the JSON output
        // put in front of compareValue.
        return MyApp.getContext().getResources().getStringArray(R.array.compare_num_type_values)[compareTypeValuesIndex];
    }
    /**
     * Linear search of the operator array that returns the first matching index, or 0 when nothing
     * matches.
     */
    public int getCompareTypeValuesIndex(String value){
        String[] values = MyApp.getContext().getResources().getStringArray(R.array.compare_num_type_values);
        for(int i=0; i<values.length; i++){
            if(value.equals(values[i])){
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getLevel() {
        // Level 1 whenever a non-default occurrence or a leading anchor text is set, otherwise 0;
        // textAfter does not affect it.
        if (appearNum == 1 && textBefore == null)
            return 0;
        return 1;
    }

    @Override
    public void setAllState(String state) {
        // Pushes the state down to both branches so they change together with this script.
        this.state = state;
        if(logicFalseParam != null)logicFalseParam.setAllState(state);
        if(logicTrueParam != null)logicTrueParam.setAllState(state);
    }

    @Override
    public PreparedRunnable prepareRun(ZDScriptManager zdScriptList) {
        // Without a current page there is nothing to read, so no runnable is produced.
        if (zdScriptList.getZDWindow().getNowPage() == null) {
            state = "no page error";
            return null;
        }
        // A null result means no number was found, and that always selects the false branch.
        Long findedComparedValue = zdScriptList.getZDWindow().getNowPage().getNumAfterText(textAfter, textBefore, appearNum);
        boolean logic = true;
        if(findedComparedValue == null){
            logic = false;
        }else{
            switch(compareTypeValuesIndex){
                case 0:{
                    // Each case clears logic when its test fails: case 0 holds only for found <
                    // compareValue, case 1 only for equality, case 2 only for found >
                    // compareValue. With compareValue 100 and a found value of 100, cases 0 and 2
                    // fail and case 1 holds. Any other index leaves logic true.
                    if(findedComparedValue >= compareValue){
                        logic = false;
                        state = getResString(R.string.state_cant_fit_equation);
                    }
                    break;
                }case 1:{
                    // findedComparedValue is unboxed here because compareValue is a primitive, so
                    // the comparison is numeric.
                    if(findedComparedValue != compareValue){
                        logic = false;
                        state = getResString(R.string.state_cant_fit_equation);
                    }
                    break;
                }case 2:{
                    if(findedComparedValue <= compareValue){
                        logic = false;
                        state = getResString(R.string.state_cant_fit_equation);
                    }
                    break;
                }
            }
        }
        // A missing script for the chosen outcome ends the step with a branch-specific error state
        // instead of running nothing.
        if(logic == true && logicTrueParam == null){
            state = getResString(R.string.state_logiccomparenum_trueisempty);
            return null;
        }
        if(logic == false && logicFalseParam == null){
            state = getResString(R.string.state_logiccomparenum_falseisempty);
            return null;
        }
        RunnableScript script = logic?logicTrueParam:logicFalseParam;
        return new LogicPreRunnable(zdScriptList, this, script){
            @Override
            public void runscript() {
                // super.runscript sets success and hands the branch to the manager. The state is
                // then overwritten to append the found number, giving the success text plus _42
                // when 42 was read.
                super.runscript();
                if(findedComparedValue == null){
                    runnableScript.state = ZDScript.getResString(R.string.state_success);
                }else{
                    runnableScript.state = ZDScript.getResString(R.string.state_success) +"_"+ findedComparedValue;
                }
            }
        };
    }

    @Override
    public void onAddInneredScripts(ZDScriptManager scriptManager, Map<String, RunnableScript> map) {
        // Registers the branches under the same JSON keys the constructor reads them from.
        if(logicTrueParam != null)map.put(getResString(R.string.logic_true_then_run), logicTrueParam);
        if(logicFalseParam != null)map.put(getResString(R.string.logic_false_then_run), logicFalseParam);
    }

    @Override
    public void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
        if(textAfter != null)scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.text_behind),textAfter));
        if(textBefore != null)scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.text_before),textBefore));
        // appearNum 0 is displayed with the random label instead of the number.
        if(appearNum != 1)scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.appear_num),appearNum==0?getResString(R.string.Script_Random):appearNum+""));
        scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.compare_num_judge),  getCompareTypeValuesIndexStr() + compareValue));
    }

    @Override
    protected void toStringContentWithOutInnered(JSONObjectFixed json) {
        // Fields equal to their defaults are skipped. The judgement is always written as operator
        // text plus number, so the constructor can split it again after two characters.
        if(appearNum != 1)json.put(getResString(R.string.appear_num),appearNum);
        if (textAfter != null && !textAfter.equals("")) json.put(getResString(R.string.text_behind), textAfter);
        if (textBefore != null && !textBefore.equals("")) json.put(getResString(R.string.text_before), textBefore);
        json.put(getResString(R.string.compare_num_judge),  getCompareTypeValuesIndexStr() + compareValue);
    }
}
