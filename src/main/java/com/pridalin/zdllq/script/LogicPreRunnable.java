/*
 * Runs the branch chosen by a logic script on behalf of that script. runscript marks the owning
 * script successful straight away. It then attaches a listener that switches the owner to failed
 * and refreshes its view if the branch does not succeed. Last, it passes the branch to the script
 * manager.
 */
package com.pridalin.zdllq.script;

import com.pridalin.zdllq.R;

/**
 * 用于逻辑控制命令的行动
 */
public class LogicPreRunnable extends PreparedRunnable {
    RunnableScript logicSubScript;
    public LogicPreRunnable(ZDScriptManager scriptList, RunnableScript runnableScript, RunnableScript logicSubScript) {
        super(scriptList, runnableScript);
        this.logicSubScript = logicSubScript;
    }

    @Override
    public void runscript() {
        //执行脚本结果是同步的,直接更新执行脚本为成功
        runnableScript.state = ZDScript.getResString(R.string.state_success);
        logicSubScript.setRunningListener(new RunnableScript.RunningListener() {
            @Override
            public void onRunFinish(RunnableScript script) {
                if(!script.isRunSuc()){
                    runnableScript.state = ZDScript.getResString(R.string.state_fail);
                    runnableScript.postRefreshView(scriptManager);
                }
            }

            @Override
            public void onPreRun(RunnableScript script) {
            }
        });
        // The listener is set before the branch starts, so the finish of this run reaches it.
        scriptManager.runScript(logicSubScript);
    }
}
