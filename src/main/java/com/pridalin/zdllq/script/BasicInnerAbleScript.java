/*
 * Base for steps that contain other scripts. Subclasses fill an ordered title-to-script map in
 * onAddInneredScripts. This class appends that map to the display lines and the JSON, after the
 * subclass's own content. The map is rebuilt on every call, so it always matches the current
 * fields.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 可包含脚本的基类，抽取工作
 * （1）拼接jsonContent
 */
public abstract class BasicInnerAbleScript extends RunnableScript implements ZDScript
        .InnerAbleScript {

    public BasicInnerAbleScript(JSONObject json) {
        super(json);
    }

    private Map<String, RunnableScript> createInneredScripts(ZDScriptManager scriptManager) {
        // LinkedHashMap keeps the subclass's insertion order, which fixes the order of the display
        // lines and the JSON keys.
        LinkedHashMap<String, RunnableScript> result = new LinkedHashMap<>();
        onAddInneredScripts(scriptManager, result);
        return result;
    }

    @Override
    public final void onCreateInfoViewLines(ZDScriptManager scriptManager,
                                            ArrayList<ScriptLineInfo> infoViewLines) {
        onCreateInfoLinesWithOutInnered(scriptManager, infoViewLines);
        Map<String, RunnableScript> innerScripts = createInneredScripts(scriptManager);

        for (Map.Entry<String, RunnableScript> entry : innerScripts.entrySet()) {
            String title = entry.getKey();
            RunnableScript param = entry.getValue();
            // Entries with an empty title or a null script are skipped.
            if (!TextUtils.isEmpty(title) && param != null) {
                infoViewLines.add(new ScriptLineInfo(title, param));
            }
        }
    }

    protected abstract void toStringContentWithOutInnered(JSONObjectFixed json);

    public abstract void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager,
                                                         ArrayList<ScriptLineInfo> infoViewLines);

    @Override
    protected void toStringContent(JSONObjectFixed json) {
        toStringContentWithOutInnered(json);

        // The superclass end part is written between the step's own content and its inner scripts;
        // toStringEnd is emptied below so it is not written again.
        super.toStringEnd(json);

        // A null manager is passed here and in getInneredScripts, so onAddInneredScripts must work
        // without one.
        Map<String, RunnableScript> innerScripts = createInneredScripts(null);

        for (Map.Entry<String, RunnableScript> entry : innerScripts.entrySet()) {
            String title = entry.getKey();
            RunnableScript param = entry.getValue();
            if (!TextUtils.isEmpty(title) && param != null) {

                json.put(title, param.toJson());
            }
        }
    }

    /**
     * override Base
     */
    protected void toStringEnd(JSONObjectFixed json) {

    }
    @Override
    public List<RunnableScript> getInneredScripts() {
        // Copies the map's values in insertion order, without the title and null filtering done
        // for display and JSON.
        return new ArrayList<>(createInneredScripts(null).values());
    }
    /**
     * 需要内置脚本的子类在此方法做添加
     */
    public abstract void onAddInneredScripts(ZDScriptManager scriptList, Map<String,
            RunnableScript> result);
}
