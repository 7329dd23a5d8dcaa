/*
 * Base for steps that point at other files. Subclasses put label-to-path pairs in onAddLinkedFile.
 * This class shows each pair, adding an alert line when the manager reports the file missing, and
 * writes the pairs into JSON before the subclass's own content. Existence checks are cached per
 * path until the manager reports a script file change.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 用来处理链接到其他脚本或者其他文件
 */
public abstract class BasicLinkFileScript extends RunnableScript implements ZDScript
        .LinkFileScript {

    /**
     * Maps a linked path to the manager's last existence result; cleared in
     * onScriptManagerScriptFileChange.
     */
    private HashMap<String, Boolean> cachedExistInfo = new HashMap<>();

    public BasicLinkFileScript(JSONObject json) {
        super(json);
    }

    private Map<String, String> createLinkedFile(ZDScriptManager scriptManager) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        onAddLinkedFile(scriptManager, result);
        return result;
    }

    @Override
    public final void onCreateInfoViewLines(ZDScriptManager scriptManager,
                                            ArrayList<ScriptLineInfo> infoViewLines) {
        Map<String, String> linkedN2FileMap = createLinkedFile(scriptManager);

        for (Map.Entry<String, String> entry : linkedN2FileMap.entrySet()) {
            String name = entry.getKey();
            String nameFile = entry.getValue();
            infoViewLines.add(new ScriptLineInfo(name, nameFile));
            // Without a manager only the label and path are shown, with no existence check.
            if (scriptManager != null) {
                Boolean isExist = cachedExistInfo.get(nameFile);
                if (isExist == null) {// 检查结果缓存起来，脚本文件改变时清除
                    isExist = scriptManager.isLinkedOtherFileExist(nameFile);
                    cachedExistInfo.put(nameFile, isExist);
                }
                // A missing file adds an unlabelled alert line directly under its path line.
                if (!isExist) {
                    infoViewLines.add(new ScriptLineInfo(null, getResString(R
                            .string.state_read_file_error)).setValueDrawablLeftResId(R
                            .drawable.script_state_alert));
                }
            }
        }
        // Subclass lines always come after all linked-file lines.
        onCreateInfoLinesWithOutLinked(scriptManager, infoViewLines);
    }

    public void onCreateInfoLinesWithOutLinked(ZDScriptManager scriptManager,
                                               ArrayList<ScriptLineInfo> infoViewLines) {

    }

    @Override
    protected void onScriptManagerScriptFileChange(File newFile) {
        super.onScriptManagerScriptFileChange(newFile);
        // 脚本改变了，说明其他文件导入可能又要发生了大变化，先清除
        cachedExistInfo.clear();
    }

    @Override
    protected void toStringContent(JSONObjectFixed json) {
        // Called with a null manager. Each label becomes a JSON key with the path as its value, so
        // subclasses should use their reading key as the label, as ChangeScript does with
        // change_to.
        Map<String, String> linkedN2FileMap = createLinkedFile(null);

        for (Map.Entry<String, String> entry : linkedN2FileMap.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }

        toStringContentWithOutLinked(json);

    }

    protected void toStringContentWithOutLinked(JSONObjectFixed json) {

    }

    @Override
    public abstract List<String> getLinkedOtherFiles();

    /**
     * 该类子类强制重写本方法，在这里添加链接的文件
     */
    public abstract void onAddLinkedFile(ZDScriptManager scriptList, Map<String, String> result);

}
