/*
 * Opens an image link found on the current page. The link is chosen by the text behind and before
 * it, plus which occurrence to take, and the step is runnable only if a link is found. Running
 * loads that link in the window, passing the listener that continues with the next step. Display
 * and JSON include the texts only when set, and the occurrence only when it differs from 1.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 点击当前页面中的图片链接
 */
public class ClickImageScript extends RunnableScript {

    /**
     * Null means no constraint; empty JSON values become null and others are trimmed.
     */
    String textBehind = null;
    String textBefore = null;
    /**
     * Which matching occurrence to use: 1 is the default and is never written out, and 0 is shown
     * with the random label.
     */
    private int appearNum = 1;

    public ClickImageScript(int appearNum) {
        super(null);
        this.appearNum = appearNum;
    }

    public ClickImageScript(JSONObject scriptJSON) {
        super(scriptJSON);
        // Keeps the default of 1 when the key is missing.
        appearNum = scriptJSON.optInt(getResString(R.string.appear_num), appearNum);
        textBehind = scriptJSON.optString(getResString(R.string.text_behind), null);
        if (TextUtils.isEmpty(textBehind))
            textBehind = null;
        if (textBehind != null) {
            textBehind = textBehind.trim();
        }
        textBefore = scriptJSON.optString(getResString(R.string.text_before), null);
        if (TextUtils.isEmpty(textBefore))
            textBefore = null;
        if (textBefore != null) {
            textBefore = textBefore.trim();
        }

    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager scriptList) {
        final ZDWindow zdWindow = scriptList.getZDWindow();
        final ZDPage nowPage = zdWindow.getNowPage();
        // The link is fixed at prepare time, so runscript loads the URL found then, even if the
        // page changes before running.
        final String link = nowPage.getImageLink(textBehind, textBefore, appearNum);

        if (link == null || link.length() == 0) {
            state = getResString(R.string.state_not_find_aim);
            return null;
        }
        return new PreparedRunnable(scriptList, this) {
            @Override
            public void runscript() {
                zdWindow.loadUrl(link, getRunNextListener());
                // The success state is set as soon as loadUrl returns, not when the next step
                // runs.
                ClickImageScript.this.state = getResString(R.string.state_success);
            }
        };
    }

    @Override
    public void onCreateInfoViewLines(ZDScriptManager scriptList, ArrayList<ScriptLineInfo>
            infoViewLines) {
        if (textBehind != null) {
            infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_behind), textBehind));
        }
        if (textBefore != null) {
            infoViewLines.add(new ScriptLineInfo(getResString(R.string.text_before), textBefore));
        }

        if (getAppearNum() != 1) {
            infoViewLines.add(new ScriptLineInfo(getResString(R.string.appear_num),
                    getAppearNum() == 0 ? getResString(R.string.Script_Random) : getAppearNum() +
                            ""));
        }
    }

    public int getAppearNum() {
        return appearNum;
    }

    public void setAppearNum(int appearNum) {
        this.appearNum = appearNum;
    }

    @Override
    protected void toStringContent(JSONObjectFixed json) {
        // Mirrors the constructor: empty texts and an occurrence of 1 are left out, so reading
        // this JSON back gives the same null and default values.
        if (!TextUtils.isEmpty(textBehind)) {
            json.put(getResString(R.string.text_behind), textBehind);
        }
        if (!TextUtils.isEmpty(textBefore)) {
            json.put(getResString(R.string.text_before), textBefore);
        }
        if (getAppearNum() != 1) {
            json.put(getResString(R.string.appear_num), getAppearNum());
        }
    }
}
