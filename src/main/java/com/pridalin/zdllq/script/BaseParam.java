/*
 * Holds the settings that apply to a whole script list rather than to one step: delay and unit,
 * repeat count, how the manager orders its scripts, and whether to notify or close the window when
 * finished. It also holds two nested scripts, one for before running and one for when all fail.
 * All of this is read from and written back to JSON keyed by string resources. It is shown either
 * in full or as one "..." line with a status icon, and it forwards the manager's stop and
 * pre-next-run events to the nested scripts.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.List;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 基础参数，例如延迟时长、重复次数、运行后处理方式等
 */
public class BaseParam extends ZDScript implements ZDScript.InnerAbleScript {
    /**
     * Null and the default-logic resource string both count as normal order; see isNormalLogic.
     */
    String runScriptsLogic = null;// 这个属性表示所在脚本管理器如何运行脚本，默认为按顺序执行
    RunnableScript bundledParam = null;
    RunnableScript allFailParam = null;
    boolean isFinishNotice = false;
    boolean isFinishCloseWindow = false;
    private boolean isShowSimple = false;

    /**
     * Passes null JSON to the superclass and sets the delay, unit and repeat count directly; every
     * other field keeps its default.
     */
    public BaseParam(long timeValue, int timeUnit, long repeatCount) {
        super(null);
        this.timeValue = timeValue;
        this.timeUnit = timeUnit;
        this.repeatCount = repeatCount;
    }

    public BaseParam(JSONObject scriptJSON) {
        super(scriptJSON);
        // A negative delay read from JSON is clamped to zero.
        if (timeValue < 0) {
            timeValue = 0;
        }
        runScriptsLogic = scriptJSON.optString(getResString(R.string.run_scripts_logic), null);
        // Each flag is true only when the stored value equals the Yes resource string exactly; any
        // other value or a missing key gives false.
        isFinishNotice = getResString(R.string.Commons_Yes).equals(scriptJSON
                .optString(getResString(R.string.finish_notice), null));
        isFinishCloseWindow = getResString(R.string.Commons_Yes).equals(scriptJSON
                .optString(getResString(R.string.finish_close_window), null));
        // Falls back to whatever repeat count the superclass constructor already set when the key
        // is missing.
        repeatCount = scriptJSON.optLong(getResString(R.string.repeat_count_base), repeatCount);

        String before_run_script = scriptJSON.optString(getResString(R.string
                .before_run_script), null);
        // The factory result is cast to RunnableScript, so the nested JSON must describe a
        // runnable script type.
        bundledParam = (RunnableScript) ZDScriptFactory.createScript(before_run_script);
        String allfail_run_script = scriptJSON.optString(getResString(R.string
                .allfail_run_script), null);
        allFailParam = (RunnableScript) ZDScriptFactory.createScript(allfail_run_script);
    }

    public boolean isShowSimple() {
        return isShowSimple;
    }

    /**
     * 该脚本应该显示的时候，修改本属性为显示
     */
    public void setShowSimple(boolean isShowSimple) {
        this.isShowSimple = isShowSimple;
    }

    /**
     * @return true 时返回Simple模式开关这个按钮
     */
    public boolean canShowSimple() {
        // True whenever anything beyond delay and repeat count is set. For example, default logic
        // with no nested scripts and both flags off returns false, so there is nothing to
        // collapse.
        return !isNormalLogic() || bundledParam != null || allFailParam != null
                || isFinishNotice || isFinishCloseWindow;
    }

    private boolean isNormalLogic() {
        return runScriptsLogic == null || getResString(R.string.run_scripts_logic_default).equals
                (runScriptsLogic);
    }

    public static BaseParam defaultBaseParam() {
        // Returns a new instance on every call, so callers can change it without affecting others.
        return new BaseParam(1500, 0, 1);
    }

    @Override
    protected void toStringHead(JSONObjectFixed json) {
        // 基础属性在头部就写出
        super.toStringHead(json);
        super.toStringEnd(json);
    }

    /**
     * override Base
     */
    protected void toStringEnd(JSONObjectFixed json) {

    }

    /**
     * override 基础部分要放在后面，这里先不写
     */
    protected void toStringContent(JSONObjectFixed json) {
        // The repeat count is always written. The other keys are written only when they differ
        // from the constructor's defaults, so reading the JSON back restores the same values.
        json.put(getResString(R.string.repeat_count_base), repeatCount);
        if (!isNormalLogic()) {
            json.put(getResString(R.string.run_scripts_logic), runScriptsLogic);
        }
        if (isFinishNotice) {
            json.put(getResString(R.string.finish_notice), getResString(R.string.Commons_Yes));
        }
        if (isFinishCloseWindow) {
            json.put(getResString(R.string.finish_close_window), getResString(R.string
                    .Commons_Yes));
        }
        if (bundledParam != null) {
            json.put(getResString(R.string.before_run_script), bundledParam.toJson());

        }
        if (allFailParam != null) {
            json.put(getResString(R.string.allfail_run_script), allFailParam.toJson());
        }
    }

    @Override
    public ArrayList<ScriptLineInfo> createInfoViewLines(ZDScriptManager scriptManager) {

        ArrayList<ScriptLineInfo> result = new ArrayList<ScriptLineInfo>();
        result.add(new ScriptLineInfo(getResString(R.string.time_delay), timeValue +
                getUnitStr(timeUnit)));
        String repeatStr = "";
        if (nowRepeatCount > 0) {
            repeatStr += nowRepeatCount + "/";
        }
        if (repeatCount <= 0) {
            repeatStr += getResString(R.string.unlimited);
        } else {
            repeatStr += repeatCount;
        }

        result.add(new ScriptLineInfo(getResString(R.string.repeat_count_base),
                repeatStr));
        if (isShowSimple) {
            // In simple mode the extra settings collapse into one "..." line. Its icon follows the
            // before-run script's state: waiting; running when the state contains the delay-wait
            // text; success; otherwise error. There is no icon when there is no such script or its
            // state is still null.
            Integer drawableId = null;
            if (bundledParam != null) {
                String state = bundledParam.state;
                if (state != null) {
                    if (state.equals(getResString(R.string.state_waiting))) {
                        drawableId = R.drawable.script_state_wait;
                    } else if (state.contains(getResString(R.string.state_wait_timedelay))) {
                        drawableId = R.drawable.script_state_running;
                    } else if (state.contains(getResString(R.string.state_success))) {
                        drawableId = R.drawable.script_state_suc;
                    } else {
                        drawableId = R.drawable.script_state_error;
                    }
                }
            }
            result.add(new ScriptLineInfo("...", "").setNameDrawablLeftResId(drawableId));
        } else {
            // Same test as isNormalLogic, so the full view lists the logic only when it is not the
            // default.
            if (runScriptsLogic != null && !getResString(R.string.run_scripts_logic_default)
                    .equals(runScriptsLogic)) {
                result.add(new ScriptLineInfo(getResString(R.string.run_scripts_logic),
                        runScriptsLogic));
            }
            if (bundledParam != null) {
                result.add(new ScriptLineInfo(getResString(R.string.before_run_script),
                        bundledParam));
            }
            if (allFailParam != null) {
                result.add(new ScriptLineInfo(getResString(R.string.allfail_run_script),
                        allFailParam));
            }
            if (isFinishNotice) {
                result.add(new ScriptLineInfo(getResString(R.string.finish_notice),
                        getResString(R.string.Commons_Yes)));
            }
            if (isFinishCloseWindow) {
                result.add(new ScriptLineInfo(getResString(R.string.finish_close_window),
                        getResString(R.string.Commons_Yes)));
            }
        }
        return result;
    }

    @Override
    protected void onScriptManagerStopRun() {
        // Resetting the counter drops the progress prefix from the repeat line; the stop is then
        // passed on to both nested scripts.
        this.nowRepeatCount = 0;
        if (this.bundledParam != null) {
            this.bundledParam.onScriptManagerStopRun();
        }
        if (this.allFailParam != null) {
            this.allFailParam.onScriptManagerStopRun();
        }
    }

    @Override
    protected void onScriptManagerPreNextRun(String preState) {
        if (this.bundledParam != null) {
            this.bundledParam.onScriptManagerPreNextRun(preState);
        }
        if (this.allFailParam != null) {
            this.allFailParam.onScriptManagerPreNextRun(preState);
        }
    }

    @Override
    public List<RunnableScript> getInneredScripts() {
        // Builds a new list on every call holding the non-null nested scripts, with the before-run
        // script first.
        ArrayList<RunnableScript> result=new ArrayList<>();
        if (bundledParam!=null){
            result.add(bundledParam);
        }
        if (allFailParam!=null){
            result.add(allFailParam);
        }
        return result;
    }
}
