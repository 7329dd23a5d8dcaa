/*
 * Wraps a ZDScriptManager so other code can read its state, control a run and edit its script
 * list. Reads and run control go straight to the manager on the calling thread. Each add, set and
 * remove is instead posted to the main activity's UI thread with runOnUiThread and returns before
 * the change is made, so a size() or get() called right afterwards may not see it yet.
 */
package com.pridalin.zdllq.plug;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.script.BaseParam;
import com.pridalin.zdllq.script.RunnableScript;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.window.ZDWindow;

import java.io.File;
import java.util.Iterator;

/**
 * 使用zdscript提供的方法
 */
@SuppressWarnings("unused")
public class ZDScriptManagerBridge {

    /**
     * The manager every method delegates to; it is assigned only in the constructor.
     */
    ZDScriptManager scriptManager;

    public ZDScriptManagerBridge(ZDScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public boolean isInPackage() {
        return scriptManager.isInPackage();
    }

    public File getPackageFile() {
        return scriptManager.getPackageFile();
    }

    public boolean canShareAndSave() {
        return scriptManager.canShareAndSave();
    }

    public String getPkInfoForShow() {
        return scriptManager.getPkInfoForShow();
    }

    /**
     * 获取当前运行的自动的脚本索引值，base 1
     */
    public int getNowRunningScriptIndex() {
        // Base 1, so the first script reports 1 while the list methods such as add(index, ...)
        // count from 0.
        return scriptManager.getRunningScriptIndexBase1();
    }

    /**
     * 判断是否有正在运行的脚本
     */
    public boolean isRunningScript() {
        return scriptManager.isRunningScript();
    }

    public boolean isRunningAndPlaying() {
        return scriptManager.isRunningAndPlaying();
    }

    public boolean isPause() {
        return scriptManager.isPause();
    }

    public void pause() {
        scriptManager.pause();
    }

    public void resume() {
        scriptManager.resume();
    }

    public File getScriptFile() {
        return scriptManager.getScriptFile();
    }

    /**
     * @return 获取脚本的父文件夹路径。
     */
    public File getScriptFileDir() {
        return scriptManager.getScriptFileDir();
    }

    public BaseParam getBaseParam() {
        return scriptManager.getBaseParam();
    }

    /**
     * @return 返回脚本展示的窗口
     */
    public ZDWindow getZDWindow() {
        return scriptManager.getZDWindow();
    }

    /**
     * 在指定位置添加,第一个/首个为0
     */
    public void add(final int index, final RunnableScript runnableScript) {
        // The insert is queued on the UI thread, so this method returns before the script is in
        // the list.
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scriptManager.add(index, runnableScript);
            }
        });
    }

    /**
     * 在当前脚本的下面添加新的脚本
     */
    public void addAtNextIndex(final RunnableScript runnableScript) {
        // The base 1 running index is passed unchanged as a base 0 position, which lands just
        // after the running script: if the third script is running, the index is 3 and the new
        // script goes at position 3, right after position 2. The index is read on the calling
        // thread before the insert is queued.
        add(getNowRunningScriptIndex(), runnableScript);
    }

    public void add(final RunnableScript runnableScript) {
        // Queued on the UI thread like the indexed add; this overload lets the manager choose
        // where the script goes.
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scriptManager.add(runnableScript);
            }
        });
    }

    public int size() {
        return scriptManager.size();
    }

    /**
     * 用runnableScript替换index处的元素
     */
    public void set(final int index, final RunnableScript runnableScript) {
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacement also runs on the UI thread through the manager's setInUi.
                scriptManager.setInUi(index, runnableScript);
            }
        });
    }

    public void set(final ZDScriptManager scriptList) {
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the contents with those of another manager, again as a task queued on
                // the UI thread.
                scriptManager.setInUi(scriptList, true);
            }
        });
    }

    public RunnableScript get(int index) {
        return scriptManager.get(index);
    }

    public void remove(final int index) {
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pause, removal and resume run in one UI task. A run the user had already
                // paused stays paused.
                boolean wasPause = scriptManager.isPause();
                scriptManager.pause();
                scriptManager.removeInUi(index);
                if (!wasPause) scriptManager.resume();
            }
        });
    }

    public boolean isFront() {
        return scriptManager.isFront();
    }

    /**
     * 结束当前脚本的运行
     */
    public void stopRunning() {
        scriptManager.stopRunning();
    }

    /**
     * 开启并运行所有脚本
     */
    public void startRunScript() {
        scriptManager.startRunScript();
    }

    /**
     * 直接运行指定动作，负的延时按0处理
     */
    public void runScript(RunnableScript runnableScript) {
        // A negative delay is reset to 0 on the passed object itself, so the caller sees the
        // changed value: a delay of -500 becomes 0 before the manager runs it.
        if (runnableScript.getTimeDelayMillis() < 0) {
            runnableScript.setTimeValue(0);
        }
        scriptManager.runScript(runnableScript);
    }

    public Iterator<RunnableScript> iterator() {
        return scriptManager.iterator();
    }

    public String toStringWithInfo() {
        return scriptManager.toStringWithInfo();
    }

    @Override
    public String toString() {
        return scriptManager.toString();
    }

}
