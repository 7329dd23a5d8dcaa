/*
 * Switches the window to another script file. The target name from JSON is resolved against the
 * current script file and loaded into a new manager during prepareRun. Running the step hands the
 * window and the finish listener to that manager, starts it, and clears the old manager shortly
 * after.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ChangeScript extends BasicLinkFileScript {


    String scriptFileName;

    public ChangeScript(JSONObject scriptJSON) {
        super(scriptJSON);
        // A missing key leaves null; later checks treat null and empty the same.
        this.scriptFileName = scriptJSON.optString(getResString(R.string.change_to), null);
    }

    @Override
    public String getParamErrorForShow() {
        if (TextUtils.isEmpty(scriptFileName)){
            return getResString(R.string.param_changescripts_miss_script_file);
        }
        return super.getParamErrorForShow();
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager scriptList) {
        final String dstScriptPath;
        // An empty name sets the file-missing state, and a file that cannot be loaded into a
        // manager sets the read-error state; both return null instead of a runnable.
        if (scriptFileName == null || scriptFileName.length() == 0) {
            state = getResString(R.string.state_file_isnt_exist);
            return null;
        } else {
            dstScriptPath = MyUtils.getAbsolutePath(scriptList.getScriptFile(), scriptFileName);
        }

        // Loading at prepare time reports a bad target before anything is switched.
        final ZDScriptManager dstScriptManager = ZDScriptFactory.createZDScriptManager(dstScriptPath);
        if (dstScriptManager == null) {
            state = getResString(R.string.state_read_file_error);
            return null;
        }

        return new PreparedRunnable(scriptList,this) {
            @Override
            public void runscript() {
                ChangeScript.this.state = getResString(R.string.state_success);
                // After 100 ms the window switches to the new manager, which takes over the old
                // finish listener and starts. The old manager is cleared only after 1000 ms, once
                // the new one is already running.
                scriptList.getRunScriptHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scriptList.getZDWindow().setScriptManager(dstScriptManager);
                        dstScriptManager.setOnFinishListener(scriptList
                                .getOnFinishListener());
                        dstScriptManager.startRunScript();
                    }
                }, 100);
                // 新脚本启动后再延时清除当前脚本管理器
                scriptList.getRunScriptHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scriptList.clear();
                    }
                }, 1000);
            }
        };
    }
    @Override
    public ArrayList<String> getLinkedOtherFiles() {
        // Returns the name as written in the script, not the resolved absolute path.
        ArrayList<String> linkedPaths=new ArrayList<>();
        if (!TextUtils.isEmpty(scriptFileName)) {
            linkedPaths.add(scriptFileName);
        }
        return linkedPaths;
    }

    @Override
    public void onAddLinkedFile(ZDScriptManager scriptList, Map<String, String> result) {

        if (!TextUtils.isEmpty(scriptFileName)) {
            result.put(getResString(R.string.change_to), this.scriptFileName);
        }
    }
}
