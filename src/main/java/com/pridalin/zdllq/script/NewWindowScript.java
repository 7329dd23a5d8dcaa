/*
 * Opens a new window, optionally loads a linked script file into it and starts it. prepareRun
 * refuses early when no more windows are allowed. The returned runnable loads the linked script on
 * the calling thread, then does all window work on the UI thread. There it rechecks the limit,
 * creates and configures the window and advances the current manager. The linked path is reported
 * through getLinkedOtherFiles and onAddLinkedFile, not written by toStringContentWithOutLinked.
 */
package com.pridalin.zdllq.script;

import android.text.TextUtils;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * 打开一个新窗口
 */
public class NewWindowScript extends BasicLinkFileScript {

    /**
     * The constructor overwrites this initializer. Only a value equal to the Yes string gives
     * true, so a missing entry means false.
     */
    boolean isRunNow = true;//是否立即执行
    String windowName;
    /**
     * Path of the script to load into the new window, resolved relative to the running script;
     * null when the JSON has no entry.
     */
    String bundingScriptPath;

    public NewWindowScript(JSONObject json) {
        super(json);
        windowName = json.optString(getResString(R.string.window_name), null);
        // An empty name becomes null, so it is skipped in the info and JSON output, and
        // setWindowName then receives null.
        if(TextUtils.isEmpty(windowName))windowName = null;
        bundingScriptPath = json.optString(getResString(R.string.bund_script), null);
        //立即执行
        String yesOrNo = json.optString(getResString(R.string.run_now), null);
        isRunNow = getResString(R.string.Commons_Yes).equals(yesOrNo);
    }

    @Override
    public PreparedRunnable prepareRun(final ZDScriptManager zdScriptList) {
        // Early check so that a full window list fails at prepare time. It is repeated on the UI
        // thread because the count can change before that code runs.
        if (MainActivityZDLLQ.getInstance().canNewAWindow() == false) {
            state = getResString(R.string.state_newwindow_size_limit);
            return null;
        }
        return new PreparedRunnable(zdScriptList, this) {
            @Override
            public void runscript() {
                ZDScriptManager newWindowScriptManager = null;
                if(bundingScriptPath != null){
                    // Relative paths resolve against the current script file, or against its
                    // directory when the manager has no file.
                    File file = zdScriptList.getScriptFile();
                    if (file == null)file = zdScriptList.getScriptFileDir();
                    String path = MyUtils.getAbsolutePath(file, bundingScriptPath);
                    newWindowScriptManager = ZDScriptFactory.createZDScriptManager(path);
                }
                final ZDScriptManager finalNewWindowScriptManager = newWindowScriptManager;
                MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the current manager stopped in the meantime, nothing is created and
                        // runNextScript is not called.
                        if (zdScriptList.isRunningScript() == false) {
                            return;
                        }
                        // Over the limit, the state records the error but the run still advances
                        // to the next script.
                        if (MainActivityZDLLQ.getInstance().canNewAWindow() == false) {
                            NewWindowScript.this.state = ZDScript.getResString(R.string.state_newwindow_size_limit);
                            {
                                zdScriptList.runNextScript();
                                return;
                            }
                        }
                        ZDWindow newWindow = MainActivityZDLLQ.getInstance().newWindow(false);
                        // A failed creation is recorded in the state, and the run likewise
                        // continues.
                        if (newWindow == null) {
                            NewWindowScript.this.state = ZDScript.getResString(R.string.state_newwindow_newfail);
                            zdScriptList.runNextScript();
                            return;
                        }
                        // Without a linked script no manager is set here, so the window's own
                        // manager is the one started below.
                        if(finalNewWindowScriptManager != null){
                            //设置脚本
                            newWindow.setScriptManager(finalNewWindowScriptManager);
                        }
                        //设置窗口名字
                        newWindow.setWindowName(windowName);
                        //立即执行
                        if (isRunNow) {
                            newWindow.getScriptManager().startRunScript();
                        }
                        // Success is set and the next script started only after the window is
                        // fully configured.
                        NewWindowScript.this.state = ZDScript.getResString(R.string.state_success);
                        zdScriptList.runNextScript();
                    }
                });
            }
        };
    }

    @Override
    public ArrayList<String> getLinkedOtherFiles() {
        ArrayList<String> strings = new ArrayList<String>();
        // Empty paths are not reported as linked files.
        if(!TextUtils.isEmpty(bundingScriptPath)){
            strings.add(bundingScriptPath);
        }
        return strings;
    }

    @Override
    public void onAddLinkedFile(ZDScriptManager scriptManager, Map<String, String> map) {
        if(!TextUtils.isEmpty(bundingScriptPath)){
            map.put(getResString(R.string.bund_script), bundingScriptPath);
        }
    }

    @Override
    public void onCreateInfoLinesWithOutLinked(ZDScriptManager scriptManager, ArrayList<ScriptLineInfo> scriptLineInfos) {
        if (!TextUtils.isEmpty(windowName)) scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.window_name), windowName));
        scriptLineInfos.add(new ScriptLineInfo(getResString(R.string.run_now), isRunNow ? getResString(R.string.Commons_Yes) : getResString(R.string.Commons_No)));
    }

    @Override
    protected void toStringContentWithOutLinked(JSONObjectFixed json) {
        if(windowName != null && windowName.length()>0)json.put(getResString(R.string.window_name), windowName);
        // run_now is always written as Yes or No, matching the string the constructor compares
        // against.
        json.put(getResString(R.string.run_now), isRunNow ? getResString(R.string.Commons_Yes) : getResString(R.string.Commons_No));
    }
}
