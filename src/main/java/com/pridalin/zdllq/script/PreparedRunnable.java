/*
 * Runs one script step for a ZDScriptManager. run() is the entry that gets posted for a script: it
 * skips when the manager is stopped or paused, wraps the subclass's runscript() in the script's
 * running listener callbacks, and then reports the finish to the manager and posts a view refresh.
 * An exception from runscript() is wrapped and sent to the default uncaught-exception handler, the
 * script's state gets a failure text, and the chain moves on. Subclasses move the chain on in one
 * of three ways: by calling runNextScript themselves, by passing getRunNextListener() to a page
 * load, or by calling postRunNextScript.
 */
package com.pridalin.zdllq.script;

import android.os.Handler;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWebCore;

/** 已准备好了的Runnable，用于真正运行脚本，必需实现某一类型脚本的实际功能 */
public abstract class PreparedRunnable implements Runnable {

	protected ZDScriptManager scriptManager;
	RunnableScript runnableScript;
	/**
	 * Set only after run() passes the running and pause check, so a runnable that was skipped by a
	 * stop or pause still reports false.
	 */
	private boolean isRuned = false;

	public boolean isRuned() {
		return isRuned;
	}

	/** 使用ZDScriptManager与对应的脚本创建一个PreparedRunnable */
	public PreparedRunnable(ZDScriptManager scriptList, RunnableScript runnableScript) {
		this.scriptManager = scriptList;
		this.runnableScript = runnableScript;
	}

	/** 实现实际运行脚本功能的方法 */
	public abstract void runscript();

	@Override
	public final void run() {
		if (!scriptManager.isRunningScript() || scriptManager.isPause()) {
			return;
		}
		if (runnableScript.getRunningListener() != null) {
			runnableScript.getRunningListener().onPreRun(runnableScript);
		}
		// Set before doRunScript, so it stays true even when runscript throws.
		isRuned = true;
		doRunScript();

		if (runnableScript.getRunningListener() != null) {
			runnableScript.getRunningListener().onRunFinish(runnableScript);
		}

		// These run as soon as runscript returns. For an asynchronous script that is before its
		// page load or posted task has finished.
		scriptManager.onScriptRunFinish(runnableScript);
		runnableScript.postRefreshView(scriptManager);

	}

	private void doRunScript() {
		try {
			runscript();

		} catch (Exception e) {
			try {
				String message = runnableScript.getType() + " " + e.getClass().getName() + ": "
						+ e.getMessage();

				ZDScriptRunException exception = new ZDScriptRunException(message, e);
				Throwable throwNew = exception;

				// Walks to the root of the wrapped exception's cause chain, so the script text is
				// attached at the deepest level of the reported trace.
				while (throwNew.getCause() != null) {
					throwNew = throwNew.getCause();
				}

				try {
					String errorMessage = "script:" + runnableScript.toString();
					// initCause throws when a cause was already set, so that failure is ignored
					// and the exception is reported without the script text.
					throwNew.initCause(new ZDScriptPrintScriptException(errorMessage));
				} catch (Exception e2) {
				}

				try {
					// If no default handler is set, this call throws and the error is only
					// printed.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
							Thread.currentThread(), exception);
				} catch (Exception e2) {
					try {
						e2.printStackTrace();
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			runnableScript.state = RunnableScript.getResString(R.string.state_script_run_exception);
			// The chain moves on only if the manager still holds this runnable as its next one, so
			// a runnable that is no longer current cannot advance it.
			if (scriptManager.nextRunnable == this) {
				scriptManager.runNextScript();
			}
		}
	}

	private ZDWebCore.LoadListener nextListener;

	/** 获取一个将运行下一个脚本的LoadListener */
	protected ZDWebCore.LoadListener getRunNextListener() {
		// Created lazily and cached, so every call on the same runnable returns the same listener
		// object.
		if (nextListener == null) {
			nextListener = new ZDWebCore.LoadListener() {

				@Override
				public void onFinish(final ZDPage page) {// 运行下一个脚本
					// Posted to the run-script handler, so the next step runs on that handler and
					// not inside the load callback.
					scriptManager.getRunScriptHandler().post(new Runnable() {
						@Override
						public void run() {
							// The script may have been stopped while the page was loading; in that
							// case nothing continues.
							if (!scriptManager.isRunningScript()) {
								return;
							}
							if (page != null && page.isLoadErrorPage()) {
								runnableScript.state = ZDScript.getResString(R.string.state_loadurl_fail);

								// Step back only past a row that moved the pointer: not for the before-row or
								// all-fail script, nor for a row at the pointer with repeats left.
								int p = scriptManager.preRunningScriptIndex;
								// size() is checked before get(p), so a pointer past the end is
								// treated as moved without indexing out of range.
								BaseParam bp = scriptManager.getBaseParam();
								if (runnableScript != bp.bundledParam && runnableScript != bp.allFailParam
										&& (p >= scriptManager.size() || scriptManager.get(p) != runnableScript)) {
									scriptManager.preRunningScriptIndex--;
								}

								// A failed load either pauses the manager after notifying the user
								// or simply continues, depending on the setting.
								if (SettingActivity.isPauseWhenLoadurlError()) {
									String message = MyApp.getContext().getString(
											R.string.Script_ScriptLoadurlFail);
									MyUtils.notice(MainActivityZDLLQ.getInstance(),
											scriptManager.getZDWindow(), message, message);

									scriptManager.pause();
								} else {
									scriptManager.runNextScript();
								}
							} else {
								scriptManager.runNextScript();
							}

						}
					});
				}
			};
		}
		return nextListener;
	}

	/** 在传入的Handler中发送一个延时运行下一个脚本的消息 */
	public void postRunNextScript(Handler handler) {
		// The 10 ms delay runs the next script from the handler later, not inside the current
		// call.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scriptManager.runNextScript();
			}
		}, 10l);
	}
}
