/*
 * Keeps an ordered list of runnable scripts, a separate base parameter script and optional package
 * info, and runs the list one script at a time on a background handler thread. startRunScript
 * resets the run pointer and calls runNextScript, which picks the next step (all-fail handling,
 * end of a loop round, the bundled parameter, limit counts and disabled scripts) and hands it to
 * runScript. runScript asks the script to prepareRun and posts the returned PreparedRunnable after
 * a delay; skipped, empty or failed steps post runNextScriptRun to continue. pause cancels a
 * pending countdown and keeps its script for resume, and UI edits are refused or shift
 * preRunningScriptIndex while a run is active. List views refresh through a shared main-looper
 * handler, and only when this manager belongs to the window being shown.
 */
package com.pridalin.zdllq.script;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.ad.ADConfiger;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.views.MyToast;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import json.JSONObjectFixed;

public class ZDScriptManager implements Iterable<RunnableScript>{

	/**
	 * One-shot scroll position: getLastShowPosition returns the stored value once and then sets it
	 * to -1, so after setLastShowPosition(5) the first read gives 5 and the next gives -1.
	 */
	private int lastShowPosition = 0;
	/**
	 * Run pointer: RunningState_Stop (-2) when stopped, otherwise the base-0 index of the next
	 * list script to consider. The script now running or paused is preRunningScriptIndex - 1, or
	 * the script at preRunningScriptIndex while it has repeats left (getRunningScriptIndexBase1),
	 * so edits must shift this value with the list.
	 */
	int preRunningScriptIndex = -2;
	/**
	 * Value of preRunningScriptIndex after stopRunning; isRunningScript treats any negative
	 * pointer as stopped.
	 */
	public final int RunningState_Stop = -2;
		
	/**
	 * Script whose pending countdown was cancelled by pause; resume re-runs it through runScript.
	 * It is null when the pause came outside a countdown, and then resume continues with
	 * runNextScript.
	 */
	private RunnableScript pausuedScript;
	PreparedRunnable nextRunnable;//每一条脚本有未运行，已运行两个状态，故每次运行的时候，都运行nextRunnable，这个在倒计时结束后才会被运行
	private OnFinishListener onFinishListener;
	private ZDWindow zdWindow;
	/**
	 * Bound lazily by getRunScriptHandler to one of the shared handler threads; every delayed
	 * script step and continuation is posted here.
	 */
	private Handler runScriptHandler;
	private Random recRandom = new Random();

	private BaseParam baseParam;
	/**
	 * Holds only RunnableScript entries; the base parameter is kept apart in baseParam and is
	 * never at an index of this list.
	 */
	private ArrayList<RunnableScript> scripts;
	private File scriptFile;
	/**
	 * Non-null only for a list loaded from a package; canShareAndSave, getPkInfoForShow and
	 * isInPackage read it, and replacing or clearing the list sets it back to null.
	 */
	private JSONObjectFixed pkInfoJson;
	
	public int getLastShowPosition() {
		int p = lastShowPosition ;
		if (lastShowPosition >= 0) {
			lastShowPosition = -1;
		}
		return p;
	}
	public void setLastShowPosition(int lastShowPosition) {
		this.lastShowPosition = lastShowPosition;
	}
	
	public JSONObjectFixed getPkInfo() {
		return pkInfoJson;
	}

	public boolean isInPackage() {
		return pkInfoJson != null;
	}
	/**
	 * Walks from the script file up through its parents and returns the first one whose name ends
	 * with ".zdpk". For a/b.zdpk/c/d.zdl that is a/b.zdpk; the result is null without a script
	 * file or without such an ancestor.
	 */
	public File getPackageFile() {
		if (scriptFile != null) {
			File file = scriptFile;
			while (file != null) {
				if (file.getName().endsWith(".zdpk")) {
					return file;
				}
				file = file.getParentFile();
			}
		}
		return null;
	}
	/**
	 * Keeps the part of the script path after the ".zdpk" component and joins it onto the given
	 * package path, so the script file is moved into the new package. The code assumes the current
	 * path contains ".zdpk". setScriptFile then tells every script about the change.
	 */
	public void setPackageFile(File file) {
		if (scriptFile != null && file != null) {
			String spath = scriptFile.getPath();
			String sname = spath.substring(0, spath.indexOf(".zdpk") + 5);
			String dpath = file.getPath() + "/" + spath.substring(sname.length());
			setScriptFile(new File(dpath));
		}
	}
	/**
	 * A list not loaded from a package can always be shared; a packaged one follows its "canShare"
	 * flag, which defaults to true.
	 */
	public boolean canShareAndSave() {
		return pkInfoJson==null ? true : pkInfoJson.optBoolean("canShare",true);
	}
	/**
	 * Builds one line per field: the author (or "unknown" when empty), whether sharing again is
	 * allowed, the detail only when non-empty, the pack time only when the date is positive, and
	 * the creating app version. Returns null for a list not loaded from a package.
	 */
	public String getPkInfoForShow() {
		if (pkInfoJson != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(ZDScript.getResString(R.string.Script_Author)).append(":");
			String author = pkInfoJson.optString("author", null);
			if (TextUtils.isEmpty(author)) {
				sb.append(ZDScript.getResString(R.string.Commons_Unknown));
			} else {
				sb.append(author);
			}
			sb.append("\n")
			.append(ZDScript.getResString(R.string.Script_AllowSaveAndShareAgain)).append(":")
			.append(pkInfoJson.optBoolean("canShare",true) ? ZDScript.getResString(R.string.Commons_Yes) : ZDScript.getResString(R.string.Commons_No));
			String detail = pkInfoJson.optString("detail", null);
			if (!TextUtils.isEmpty(detail)) {
				sb.append("\n").append(ZDScript.getResString(R.string.Script_Detail)).append(":").append(detail);
			}
			long date = pkInfoJson.optLong("date", -1);
			if (date > 0) {
				sb.append("\n").append(ZDScript.getResString(R.string.Script_PakeTime))
				.append(":").append(MyUtils.formatShowedTime(date));
			}
			sb.append("\n").append(ZDScript.getResString(R.string.Script_AppVersionWhenCreate)).append(":")
			.append(pkInfoJson.optString("appversion",ZDScript.getResString(R.string.Commons_Unknown)));
			return sb.toString();
		} else {
			return null;
		}
	}
	
	
	public ZDScriptManager(ZDWindow zdWindow) {
		this.zdWindow = zdWindow;
		baseParam = BaseParam.defaultBaseParam();
		scripts = new ArrayList<RunnableScript>();
	}
	
	/**
	 * Copies the RunnableScript entries in order. The first BaseParam found becomes the base
	 * parameter and later ones are dropped, as is any other type; with none, the default base
	 * parameter is used.
	 */
	public ZDScriptManager(ZDWindow zdWindow, JSONObjectFixed pkInfoJson, ArrayList<ZDScript> scriptlist, File scriptFile) {
		this.zdWindow = zdWindow;
		scripts = new ArrayList<RunnableScript>();
		if (scriptlist != null && scriptlist.size() > 0) {
			for (ZDScript sr : scriptlist) {
				if (sr instanceof RunnableScript) {
					scripts.add((RunnableScript) sr);
				} else {
					if (baseParam == null) {
						if (sr instanceof BaseParam) {
							baseParam = (BaseParam) sr;
						}
					}
				}
			}
		}
		if (baseParam == null) {
			baseParam = BaseParam.defaultBaseParam();
		}
		this.scriptFile = scriptFile;
		this.pkInfoJson = pkInfoJson;
	}
	
	/**
	 * Example: the script at index 2 has repeatCount 3. After its first run the pointer stays at 2
	 * with nowRepeatCount 1, so this returns 3. After the third run the pointer has moved to 3 and
	 * the value is 3 again. It returns -2 when stopped.
	 */
	public int getRunningScriptIndexBase1() {
		// Mid-repeat the pointer has not moved past the running script yet, so it is that script.
		int i = preRunningScriptIndex;
		if (i >= 0 && i < scripts.size() && scripts.get(i).nowRepeatCount > 0
				&& scripts.get(i).nowRepeatCount < scripts.get(i).repeatCount) {
			return i + 1;
		}
		return preRunningScriptIndex;
	}
	/**
	 * Collects base-1 positions of scripts that this app version cannot run; returns null, not an
	 * empty array, when there are none.
	 */
	public Integer[] getUnSupportScriptsIndexBase1() {
		Integer[] ret = null;
		if (scripts != null) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			RunnableScript s;
			int size = scripts.size();
			for (int i = 0; i < size; i++) {
				s = scripts.get(i);
				if (s instanceof UnSupportTypeScript || s instanceof UnSupportNewVersionScript) {
					list.add(i+1);
				}
			}
			if (list.size() > 0) {
				ret = list.toArray(new Integer[list.size()]);
			} 
		} 
		return ret;
	}
	/**
	 * Stays true while paused as well; only stopRunning sets the pointer negative.
	 */
	public boolean isRunningScript() {
		return preRunningScriptIndex >= 0;
	}
	public boolean isRunningAndPlaying() {
		return isRunningScript() && !isPause;
	}
	private boolean isPause = false;
	public boolean isPause() {
		return isPause;
	}
	/**
	 * True from the moment runScript posts a prepared runnable until that runnable has executed,
	 * which is the countdown before a script starts.
	 */
	public boolean isWaitDelay() {
		return nextRunnable != null && !nextRunnable.isRuned();
	}
	/**
	 * Works only while running and not paused. During a countdown it removes the posted runnable
	 * and records the script and the pause time, so resume can restart that script. Otherwise the
	 * step already executing is left alone, and the next runNextScript or runScript call returns
	 * early because isPause is set.
	 */
	public void pause() {
		if (isRunningAndPlaying()) {
			isPause = true;
			if (isWaitDelay()) {
				getRunScriptHandler().removeCallbacks(nextRunnable);	
				pausuedScript = nextRunnable.runnableScript;
				pausuedScript.setPauseTime(System.currentTimeMillis());
			} else {
				pausuedScript = null;
			}
			refreshScriptListView(true);
			noticeScriptPauseOrStop();
		}
	}
	/**
	 * Does nothing unless a run is paused. The flag is cleared before the call, because runScript
	 * and runNextScript both return early while isPause is set.
	 */
	public void resume(){
		if (isRunningScript() && isPause) {
			isPause = false;
			if (pausuedScript == null) {//这里可能为null的情况：倒计时中暂停，走的是不立即暂停，所以在最后走runnnext的，而pausedScript=取消原有的nextRunnable，但是下一条脚本的nextrunnable已经加入handler队列，再执行时，pausedScript已经被覆盖成null了
				runNextScript();
			} else {
				runScript(pausuedScript);
			}
			refreshScriptListView(true);
		}
	}
	
	
	public File getScriptFile() {
		return scriptFile;
	}
	/**
	 * Each script and the base parameter receive the new file before the list is redrawn.
	 */
	public void setScriptFile(File scriptFile) {
		this.scriptFile = scriptFile;
		for(RunnableScript sr : scripts) {
			sr.onScriptManagerScriptFileChange(scriptFile);
		}
		baseParam.onScriptManagerScriptFileChange(scriptFile);
		refreshScriptListView(true);
	}
	/**
	 * Returns the nearest ancestor of the script file that exists as a directory. It falls back to
	 * the app directory when there is no script file, no parent, or no existing ancestor.
	 */
	public File getScriptFileDir() {
		if (scriptFile != null) {
			File file = scriptFile.getParentFile();
			if (file != null) {
				while (true) {
					if (file.exists() && file.isDirectory()) {
						return file;
					}
					file = file.getParentFile();
					if (file == null) {
						break;
					}
				}
				return MyApp.getAppDir();
			} else {
				return MyApp.getAppDir();
			}
			
		} else {
			return MyApp.getAppDir();
		}
	}

	public BaseParam getBaseParam() {
		if (baseParam == null) {
			baseParam = BaseParam.defaultBaseParam();
		}
		return baseParam;
	}
	/**
	 * Refused with a toast while a run is playing. While paused, the new parameter takes over the
	 * current loop count, so the round number shown and checked by runNextScript carries on. When
	 * stopped, it is replaced as given.
	 */
	public void setBaseParam(BaseParam baseParam) {
		if (isRunningScript()) {
			if (isPause) {
				baseParam.nowRepeatCount = this.baseParam.nowRepeatCount;//如果正在运行，等于刚才进行更新，不进行倒计时重置，只进行计数值同步
			} else {
				Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		this.baseParam = baseParam;
		refreshBaseParamView();
	}
	public ZDWindow getZDWindow() {
		return zdWindow;
	}
	public void setWindow(ZDWindow window) {
		this.zdWindow = window;
		refreshScriptListView(true);
	}
	
	/**
	 * Shows the added script's info view in a toast, but only when the script list fragment is
	 * hidden and this manager belongs to the shown window. The view is built inside runOnUiThread
	 * so it is created on the UI thread.
	 */
	private void noticeAdd(final RunnableScript runnableScript) {
		if (!MainActivityZDLLQ.getInstance().isScriptListFragmentShowed()) {
			if (isFront()) {
				MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						MyToast.show(MainActivityZDLLQ.getInstance().getString(R.string.add_script), runnableScript.creatInfoView(MainActivityZDLLQ.getInstance(), ZDScriptManager.this));
					}
				});
			}
		}
	}
	/**
	 * Same rule as noticeAdd, with a formatted count line; no toast is shown for a count of zero.
	 */
	private void noticeAddMuti(final int size) {
		if (size > 0) {
			if (!MainActivityZDLLQ.getInstance().isScriptListFragmentShowed()) {
				if (isFront()) {
					MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							String ss = ZDScript.getResString(R.string.add_script_muti);
							ss = String.format(ss,size);
							ScriptLineInfo li = new ScriptLineInfo(null,ss);
							View v = li.createView(MainActivityZDLLQ.getInstance(), ZDScriptManager.this);
							MyToast.show(MainActivityZDLLQ.getInstance().getString(R.string.add_script), v);
						}
					});
				}
			}
		}
	}
	private void noticeListChange() {
		if (!MainActivityZDLLQ.getInstance().isScriptListFragmentShowed()) {
			if (isFront()) {
				MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String ss = ZDScript.getResString(R.string.script_list_change);
						ScriptLineInfo li = new ScriptLineInfo(null,ss);
						View v = li.createView(MainActivityZDLLQ.getInstance(), ZDScriptManager.this);
						MyToast.show(MainActivityZDLLQ.getInstance().getString(R.string.Commons_Prompt), v);
					}
				});
			}
		}
	}
	/**
	 * The opposite case to the notices: it scrolls only while the script list fragment is shown.
	 */
	private void listViewMoveTo(final int position) {
		if (MainActivityZDLLQ.getInstance().isScriptListFragmentShowed()) {
			if (isFront()) {
				MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivityZDLLQ.getInstance().getScriptListFragment().moveToScript(position);
					}	
				});
			}
		}
	}
	/**
	 * index：base0
	 */
	public void add(int index, RunnableScript runnableScript){
		if(runnableScript!=null && index >= 0 && index <= scripts.size()){
			if (isRunningScript() && index < getRunningScriptIndexBase1()) {
				preRunningScriptIndex++;
			}
			scripts.add(index, runnableScript);
			refreshScriptListView(true);
			noticeAdd(runnableScript);
		}
	}
	/**
	 * Appending goes after every index the pointer can refer to, so the run state needs no
	 * adjustment; the list scrolls to the new last row.
	 */
	public void add(RunnableScript runnableScript){
		if(runnableScript!=null) {
			scripts.add(runnableScript);
			refreshScriptListView(true);
			noticeAdd(runnableScript);
			listViewMoveTo(size() - 1);
		}
	}
	public int size(){
		return scripts.size();
	}
	/**
	 * The running or paused script, at base-1 index minus one, cannot be replaced. Otherwise the
	 * new script takes the old one's limitCount, repeatCount, isEnable and state, so list settings
	 * and the displayed state survive an edit. Returns the replaced script, or null when refused
	 * or out of range.
	 */
	public RunnableScript setInUi(int index, RunnableScript runnableScript) {
		if(runnableScript!=null && index >= 0 && index < scripts.size()){
			if (index == getRunningScriptIndexBase1() - 1) {//如果当前正在运行或暂停的脚本时不能改的
				Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
			} else {
				RunnableScript old = scripts.set(index, runnableScript);
				if (old != null) {
					runnableScript.limitCount = old.limitCount;
					runnableScript.repeatCount = old.repeatCount;
					runnableScript.isEnable = old.isEnable;
					runnableScript.state = old.state;
				}
				refreshScriptListView(true);
				return old;
			}
        }
		return null;
	}
	/**
	 * Refused only while a run is playing, so it also works while paused. With a non-empty list
	 * the user picks replace or append. Replace takes a BaseParam only from position 0, clears the
	 * list and drops the package info. Append keeps both.
	 */
	public void addInUi(final ArrayList<ZDScript> scriptlist){
		if (scriptlist != null && scriptlist.size() != 0) {
			if (isRunningAndPlaying()) {
				Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
			} else {
				// Appends only RunnableScript entries and counts them, then scrolls to preCount,
				// the first new row.
				final Runnable run = new Runnable(){
					@Override
					public void run() {
						int preCount = size();
						int scount = 0;
						for (ZDScript z : scriptlist) {
							if (z instanceof RunnableScript) {
								scripts.add((RunnableScript) z);
								scount++;
							}
						}
						noticeAddMuti(scount);
						refreshScriptListView(true);
						listViewMoveTo(preCount);
					}
				};
				if (scripts.size() > 0) {
					new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
					.setTitle(R.string.Commons_Prompt)
					.setMessage(R.string.Script_FindScriptInList_PleaseChoose)
					.setPositiveButton(R.string.Script_ReplaceList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (scriptlist.get(0) instanceof BaseParam) {
								setBaseParam((BaseParam) scriptlist.get(0));
							}
							scripts.clear();
							pkInfoJson = null;
							run.run();
						}})
					.setNegativeButton(R.string.Script_AddFoot, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							run.run();
						}})
					.create().show();
				} else {
					if (scriptlist.get(0) instanceof BaseParam) {
						setBaseParam((BaseParam) scriptlist.get(0));
					}
					run.run();
				}
			}
		}
	}
	/**
	 * Replace hands the other manager to the window as a whole. The inner check repeats
	 * isRunningScript, so a paused run, which passes the outer check, still cannot be replaced.
	 * Append copies only the other list's script objects; its base parameter and package info are
	 * ignored.
	 */
	public void addInUi(final ZDScriptManager scriptList){
		if (scriptList != null) {
			if (isRunningAndPlaying()) {
				Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
			} else {
				final Runnable run = new Runnable() {
					@Override
					public void run() {
						if (isRunningScript()) {
							Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
						} else {
							zdWindow.setScriptManager(scriptList);
							ZDScriptManager.this.noticeListChange();
							scriptList.refreshBaseParamView();
							scriptList.refreshScriptListView(true);
							scriptList.listViewMoveTo(0);
						}
					}
				};
				if (scripts.size() > 0) {
					new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
					.setTitle(R.string.Commons_Prompt)
					.setMessage(R.string.Script_FindScriptInList_PleaseChoose)
					.setPositiveButton(R.string.Script_ReplaceList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							run.run();
						}})
					.setNegativeButton(R.string.Script_AddFoot, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int preCount = size();
							scripts.addAll(scriptList.scripts);
							noticeAddMuti(scriptList.scripts.size());
							refreshScriptListView(true);
							listViewMoveTo(preCount);
						}})
					.create().show();
				} else {
					run.run();
				}
			}
		}
	}
	/**
	 * With plsReplace the run is stopped and the window switches to the new manager with no
	 * dialog. Without it the call is refused while running. A non-empty list is replaced only
	 * after the user confirms with the single button offered.
	 */
	public void setInUi(final ZDScriptManager scriptList, boolean plsReplace){ 
		if (scriptList != null) {
			if (isRunningScript()) {
				if (plsReplace) {
					stopRunning();
				} else {
					Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			final Runnable run = new Runnable() {
				@Override
				public void run() {
					zdWindow.setScriptManager(scriptList);
					ZDScriptManager.this.noticeListChange();
					scriptList.refreshBaseParamView();
					scriptList.refreshScriptListView(true);
					scriptList.listViewMoveTo(0);
				}
			};
			if (scripts.size() > 0 && !plsReplace) {
				new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
				.setTitle(R.string.Commons_Prompt)
				.setMessage(R.string.Script_FindScriptInList_PleaseChoose)
				.setPositiveButton(R.string.Script_ReplaceList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run.run();
					}})
				.setNegativeButton(null)
				.create().show();
			} else {
				run.run();
			}
		}
	}
	/**
	 * Refused even while paused. clear also forgets the script file and the package info, not just
	 * the scripts.
	 */
	public void clearInUi(){
		if (isRunningScript()) {
			Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
		} else {
			clear();
			refreshScriptListView(true);
		}
	}
	void clear() {
		scriptFile = null;
		pkInfoJson = null;
		scripts.clear();
	}
	public RunnableScript get(int index){
		return scripts.get(index);
	}
	/**
	 * While a run is playing nothing can be removed. While paused, the paused script is refused,
	 * and removing an earlier index moves the pointer back by one. Example: pointer 4, remove
	 * index 1, pointer 3, so the same script stays next.
	 */
	public RunnableScript removeInUi(int index) {
		RunnableScript runnableScript = null;
		if (isRunningScript()) {
			if (isPause) {
				if (index == getRunningScriptIndexBase1() - 1) {
					Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
					return runnableScript;
				} else {
					if (index < preRunningScriptIndex) {
						preRunningScriptIndex--;
					}
				}
			} else {
				Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return runnableScript;
			}
		}
		runnableScript = scripts.remove(index);
		refreshScriptListView(true);
		return runnableScript;
	}
	void noticeScriptPauseOrStop() {
		if (isFront()) {
			MainActivityZDLLQ.getInstance().noticeScriptPauseOrStop(zdWindow);
		}
	}
	private static final int MainUIMessage_RefreshBaseParam = 1;
	private static final int MainUIMessage_RefreshScriptListViewSimple = 2;
	private static final int MainUIMessage_RefreshScriptListViewForce = 3;
	/**
	 * Three threads shared by every manager and started once when the class loads; each manager is
	 * bound to one of them at random, spreading runs across threads.
	 */
	private static HandlerThread handlerThreads[] = {new HandlerThread("ZDScriptManagerHandler1"),
		new HandlerThread("ZDScriptManagerHandler2"),new HandlerThread("ZDScriptManagerHandler3")};
	static {
		for(HandlerThread ht : handlerThreads) {
			ht.start();
		}
	}
	/**
	 * Static and bound to the main looper. Messages carry no manager, so the activity refreshes
	 * whatever it is showing, which is why callers first check isFront.
	 */
	private static class MainUIHandler extends Handler {
		public MainUIHandler() {
			super(Looper.getMainLooper());
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainUIMessage_RefreshBaseParam:
				MainActivityZDLLQ.getInstance().refreshBaseParamView();
				break;
			case MainUIMessage_RefreshScriptListViewSimple:
				MainActivityZDLLQ.getInstance().refreshScriptListView(false);
				break;
			case MainUIMessage_RefreshScriptListViewForce:
				MainActivityZDLLQ.getInstance().refreshScriptListView(true);
				break;
			default:
				break;
			}
		}
	}
	private static Handler mainUIHandler = new MainUIHandler();
	/**
	 * Delays by 50 ms and skips the send if one is already queued, so a burst of calls produces a
	 * single redraw.
	 */
	void refreshBaseParamView() {
		if (isFront()) {
			//合并短时间内的多次刷新请求
			if (!mainUIHandler.hasMessages(MainUIMessage_RefreshBaseParam)) {
				mainUIHandler.sendEmptyMessageDelayed(MainUIMessage_RefreshBaseParam, 50);
			}
		}
	}
	/**
	 * A forced refresh drops any queued simple one, since the full redraw covers it, and is sent
	 * at once. Simple refreshes wait 1000 ms and are merged, so the many calls from runScript
	 * during one second cause one redraw.
	 */
	void refreshScriptListView(boolean isForce) {
		if (isFront()) {
			if (isForce) {
				mainUIHandler.removeMessages(MainUIMessage_RefreshScriptListViewSimple);
				if (!mainUIHandler.hasMessages(MainUIMessage_RefreshScriptListViewForce)) {
					mainUIHandler.sendEmptyMessage(MainUIMessage_RefreshScriptListViewForce);
				}
			} else {
				if (!mainUIHandler.hasMessages(MainUIMessage_RefreshScriptListViewSimple)) {
					mainUIHandler.sendEmptyMessageDelayed(MainUIMessage_RefreshScriptListViewSimple, 1000);
				}
			}
		}
	}
	public boolean isFront() {
		ZDWindow sw = MainActivityZDLLQ.getInstance().getShowingWindow();
		return sw != null && sw.getScriptManager() == this;
	}
	/**
	 * Only the pending prepared runnable is removed. A runNextScriptRun still queued returns at
	 * once, because the pointer is now negative.
	 */
	public void stopRunning(){
		preRunningScriptIndex = RunningState_Stop;
		isPause = false;
		getRunScriptHandler().removeCallbacks(nextRunnable);
		noticeAllScriptStopRun();
		refreshBaseParamView();
		refreshScriptListView(true);
		noticeScriptPauseOrStop();
	}
	/**
	 * Puts every script and the base parameter into the waiting state at the start of each loop
	 * round; isAllScriptFail counts that state as not failed.
	 */
	private void preAllscriptStateForNextRun() {
		String waitingState = ZDScript.getResString(R.string.state_waiting);
		for (RunnableScript sr : scripts) {
			sr.onScriptManagerPreNextRun(waitingState);
		}
		baseParam.onScriptManagerPreNextRun(waitingState);
	}
	private void noticeAllScriptStopRun() {
		for (RunnableScript sr : scripts) {
			sr.onScriptManagerStopRun();
		}
		baseParam.onScriptManagerStopRun();
	}
	/**
	 * Does nothing on an empty list, and resumes when a run already exists (it is paused). A fresh
	 * start turns off recording, syncs cookies for a window that is being shown, and begins round
	 * 1 at index 0.
	 */
	public void startRunScript(){
		if(size() == 0){
			return;
		}
		if (isRunningScript()) {
			resume();
		} else {
			if (zdWindow != null && zdWindow.isRecording()) {
				zdWindow.setRecording(false);
			}
			if (zdWindow != null && MainActivityZDLLQ.getInstance().getShowingWindow() == zdWindow) {
				MainActivityZDLLQ.getInstance().sycnWebviewCookieToShowingPageWebCore(zdWindow.getUrl());
			}
			preRunningScriptIndex = 0;
			baseParam.nowRepeatCount = 1;
			preAllscriptStateForNextRun();
			runNextScript();
		}
		refreshScriptListView(true);
		refreshBaseParamView();
	}
	/**
	 * Single shared continuation posted after a skipped, limited, empty or failed step; it simply
	 * calls runNextScript on the run handler.
	 */
	private Runnable runNextScriptRun = new Runnable() {
		@Override
		public void run() {
			runNextScript();
		}};
	/**
	 * Chooses and starts the next step. Each branch that starts a script returns, and a later
	 * continuation calls this again, so the pointer and counters here persist between calls.
	 */
	public void runNextScript(){
		if(size() == 0){
			stopRunning();
			return;
		}
		// Continuations still queued after stop or pause end here without effect.
		if (!isRunningScript() || isPause) {
			return;
		}
		if (!zdWindow.isPageInit()) {//页面初始化完成前，每200ms重试一次
			getRunScriptHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					runNextScript();
				}
			}, 200);
			return;
		}
		
		ADConfiger.checkSpot();
		
		// Clears the previous step's pending state so isWaitDelay and pause do not act on a
		// runnable that has already finished.
		nextRunnable = null;
		pausuedScript = null;
		
		//5递归
		if (baseParam.runScriptsLogic != null 
				&& ZDScript.getResString(R.string.run_scripts_logic_5di).equals(baseParam.runScriptsLogic)) {
			// When the previous list script, at pointer - 1, succeeded other than by being
			// skipped, the pointer jumps to the end and the rest of this round is skipped. The
			// pointer < size test leaves the last script out, since the round ends after it
			// anyway.
			if (preRunningScriptIndex > 0 && preRunningScriptIndex < scripts.size()) {
				RunnableScript rs = scripts.get(preRunningScriptIndex - 1);
				String state = rs.state;
				if (state != null 
						&& state.contains(ZDScript.getResString(R.string.state_success)) 
						&& !state.equals(ZDScript.getResString(R.string.state_success_pass))) {
					preRunningScriptIndex = scripts.size();
				}
			}
		}
		
		
		// 判断当前是否到达最后一条脚本，如果是，则循环工具条次数加１、且重设当前正在运行脚本索引
		if (preRunningScriptIndex >= scripts.size()) {
			//2全失败参数
			if(isAllScriptFail()){
				// The all-fail parameter runs up to its repeatCount times per round. Each run
				// returns without moving the pointer, so the next call lands here again; once used
				// up it resets to 0 and the round ends normally.
				RunnableScript allFailParam = baseParam.allFailParam;
				if (allFailParam != null && allFailParam.nowRepeatCount < allFailParam.repeatCount) {
					allFailParam.nowRepeatCount ++;
					runScript(allFailParam);
					refreshBaseParamView();
					return;
				} else {
					// With no all-fail parameter, the user is notified, the next round is prepared
					// (pointer 0, count + 1) and the run is paused. nextRunnable is null here, so
					// resume goes through runNextScript.
					if (allFailParam == null) {
						String ss = MyApp.getContext().getString(R.string.Script_AllScriptRunFail);
						MyUtils.notice(MainActivityZDLLQ.getInstance(), zdWindow, ss, ss);
						preRunningScriptIndex = 0;
						baseParam.nowRepeatCount ++;
						pause();
						refreshBaseParamView();
						return;
					} else {
						allFailParam.nowRepeatCount = 0;
						refreshBaseParamView();
					}
				}
			}
				
			//4结束闹钟
			if (baseParam.repeatCount > 0 && baseParam.nowRepeatCount >= baseParam.repeatCount) {
				stopRunning();
				if(baseParam.isFinishNotice){
					String ss = MyApp.getContext().getString(R.string.Script_FinishedRunScript);
					MyUtils.notice(MainActivityZDLLQ.getInstance(), zdWindow, ss, ss);
				}
				if(baseParam.isFinishCloseWindow){
					// Closing the window ends the activity when this is its only window. The
					// finish listener is called only when the window is not closed.
					zdWindow.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (zdWindow.getActivity().getAllWindowsCount() == 1) {
								zdWindow.getActivity().finish();
							} else {
								zdWindow.getActivity().closeWindow(zdWindow);
							}
						}
					});
				} else {
					if(onFinishListener!=null){
						onFinishListener.onFinish();
					}
				}
				return;
			} else {
				// Starts the next round: the all-fail counter resets, the round count goes up and
				// every state returns to waiting.
				if (baseParam.allFailParam != null) {
					baseParam.allFailParam.nowRepeatCount = 0;
				}
				baseParam.nowRepeatCount ++;
				preRunningScriptIndex = 0;
				preAllscriptStateForNextRun();
				refreshScriptListView(true);
				refreshBaseParamView();
			}
		} 
		
		//3拴绑参数
		RunnableScript bp = baseParam.bundledParam;
		// The bundled parameter runs repeatCount times in a row before each list script, counting
		// in nowRepeatCount, then resets to 0 and lets the list script run. Example, repeatCount
		// 1: bundled, list script, bundled, and so on. After it reaches its limitCount it is
		// marked passed and no longer runs.
		if (bp != null) {
			if (bp.limitCount > 0 && bp.nowLimitCount >= bp.limitCount) {
				bp.state = ZDScript.getResString(R.string.state_limitcount_pass);
				refreshBaseParamView();
			} else {
				if (bp.nowRepeatCount < bp.repeatCount) {
					bp.nowRepeatCount ++;
					runScript(bp);
					refreshBaseParamView();
					return;
				} else {
					bp.nowRepeatCount = 0;
					refreshBaseParamView();
				}
			}
		}
		if(preRunningScriptIndex < 0){//将索引限制在脚本列表范围内
			preRunningScriptIndex = 0;
		}else if (preRunningScriptIndex >= scripts.size()) {
			preRunningScriptIndex = scripts.size()-1;
		}
		
		if (scripts.size() == 0) {//如果上面循环拴绑参数的时候把脚本被全部删了，这里空指针
			return;
		}

		
		//一，次数限额参数
		RunnableScript runnableScript = null; 
		try {
			runnableScript = scripts.get(preRunningScriptIndex);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}	
					
		// A script at its limit is marked passed and skipped. Otherwise nowRepeatCount rises and
		// the pointer advances only on the last repeat. Example, repeatCount 2: the first call
		// leaves the pointer in place and the second moves it on.
		if(runnableScript.isEnable){
			if(runnableScript.limitCount>0
					&&runnableScript.nowLimitCount>=runnableScript.limitCount){
				runnableScript.state = ZDScript.getResString(R.string.state_limitcount_pass);
				preRunningScriptIndex ++;
				runnableScript.postRefreshView(this);
				getRunScriptHandler().postDelayed(runNextScriptRun,getPassErrorDelay(runnableScript));
			}else{
				runnableScript.nowRepeatCount ++;
				if(runnableScript.nowRepeatCount >= runnableScript.repeatCount){
					preRunningScriptIndex ++;
				}
				runScript(runnableScript);
			}
		}else{
			runnableScript.state = ZDScript.getResString(R.string.state_success_pass);
			preRunningScriptIndex ++;
			getRunScriptHandler().postDelayed(runNextScriptRun,getPassErrorDelay(runnableScript));
		}
	}
	public void recStat(RunnableScript sc) {
	}
	/**
	 * Returns true only when the script produced a prepared runnable and it was posted. The
	 * current page is asked to restore from cache before the script prepares. A null result counts
	 * as finished at once: the running listener is told and the loop continues after the pass
	 * delay.
	 */
	public boolean runScript(RunnableScript runnableScript) {
		if (!isRunningScript() || isPause) {
			return false;
		}
		
		nextRunnable = null;
		pausuedScript = null;
		boolean add = false;
		Handler handler = getRunScriptHandler();
		ZDPage curP = zdWindow.getNowPage();
		try {
			if (curP != null) {
				curP.checkRestoreFromCache();
			}
			nextRunnable = runnableScript.prepareRun(this);
			if (nextRunnable != null) {
				add = true;
				// Base delay from the script or the base parameter; waitToStart may still change
				// the value actually used.
				long dly = getScriptTimeDelay(runnableScript);
				handler.postDelayed(nextRunnable, runnableScript.waitToStart(dly));//实际等待时间由脚本自行调整
			} else {
				if(runnableScript.getRunningListener()!=null){
					runnableScript.getRunningListener().onRunFinish(runnableScript);
				}
				handler.postDelayed(runNextScriptRun,getPassErrorDelay(runnableScript));
			}
			recStat(runnableScript);
		} catch (Exception e) {
			e.printStackTrace();
			// Reports the failure without stopping the run: the message names the script type and
			// exception. Every nested catch keeps the loop alive even if reporting itself fails.
			try {
				if (isRunningScript() && curP != null) {
					int index = scripts.indexOf(runnableScript);
					StringBuilder sb = new StringBuilder();
					sb.append(runnableScript.getType()).append(" ")
					.append(e.getClass().getName()).append(": ")
					.append(e.getMessage());
					ZDScriptRunException ex = new ZDScriptRunException(sb.toString(),e);
					Throwable th = ex;
					while (th.getCause() != null) {
						th = th.getCause();
					}
					
					// Attaches the index and text of the failed script, and of the one before it,
					// as the cause of the innermost throwable. initCause throws if that throwable
					// already has its cause set, hence the catch.
					try {
						sb = new StringBuilder();
						sb.append("Index:").append(index).append(",script:").append(runnableScript.toString());
						try {
							sb.append(",lastscript:").append(scripts.get(index-1).toString());
						} catch (Exception eee) {
						}
						th.initCause(new ZDScriptPrintScriptException(sb.toString()));
					} catch (Exception ee) {
						
					}
					
					//交给默认异常处理器，以便记录错误日志
					try {
						Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
					} catch (Exception ee) {
						try {
							ee.printStackTrace();
						} catch (Exception eee) {
							eee.printStackTrace();
						}
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			// After any exception the script is marked with the app-exception state and the loop
			// goes on to the next step.
			runnableScript.state = ZDScript.getResString(R.string.state_app_exception);
			handler.postDelayed(runNextScriptRun,getPassErrorDelay(runnableScript));
		}
		runnableScript.postRefreshView(this);
		refreshScriptListView(false);
		return add;
	}
	/**
	 * Counts a run toward the limit only when the script has a limit and the run succeeded;
	 * runNextScript compares nowLimitCount against limitCount.
	 */
	void onScriptRunFinish(RunnableScript sc) {
		if (sc.limitCount > 0) {
			if (sc.isRunSuc()) {
				sc.nowLimitCount ++;
			}
		}
	}
	public void setOnFinishListener(OnFinishListener onFinish){
		this.onFinishListener = onFinish;
	}
	public OnFinishListener getOnFinishListener() {
		return onFinishListener;
	}
	public static interface OnFinishListener{
		public void onFinish();
	}
	/**
	 * Null states and states containing the delay-wait text are skipped. Any success or waiting
	 * state means the round did not fail entirely, so a list whose states are all null counts as
	 * all failed.
	 */
	private boolean isAllScriptFail() {
		boolean isfail = true;
		for(RunnableScript e : scripts){
			String state = e.state;
			if (state == null) {
				continue;
			}
			if (state.contains(ZDScript.getResString(R.string.state_wait_timedelay))) {
				continue;
			}
			if (state.contains(ZDScript.getResString(R.string.state_success))
					|| state.equals(ZDScript.getResString(R.string.state_waiting))) {
				isfail = false;
				break;
			}
		}
		return isfail;
	}
	/**
	 * Returns {success, fail}, both 0 when not running. Waiting, delay-waiting and null states are
	 * not counted; any other state not containing the success text counts as a failure.
	 */
	public int[] getScriptSuccessAndFailCount() {
		int sucCount = 0;
		int failCount = 0;
		if (isRunningScript()) {
			for (RunnableScript sc : scripts) {
				String state = sc.state;
				if (state == null) {
					continue;
				}
				if (state.equals(ZDScript.getResString(R.string.state_waiting))) {
					continue;
				}
				if (state.contains(ZDScript.getResString(R.string.state_wait_timedelay))) {
					continue;
				}
				if (state.contains(ZDScript.getResString(R.string.state_success))) {
					sucCount ++;
				} else {
					failCount ++;
				}
			}
		}
		return new int[]{sucCount,failCount};
	}
	
	/**
	 * A negative delay on a script means it uses the base parameter's delay.
	 */
	private long getScriptTimeDelay(RunnableScript rs) {
		long t = rs.getTimeDelayMillis();
		if (t < 0) {
			t = baseParam.getTimeDelayMillis();
		}
		return t;
	}
	/**
	 * Delay before moving past a skipped, empty or failed step: 0 when the setting says pass at
	 * once, otherwise the script's delay capped at 100 ms. Example: a 3000 ms delay gives 100, and
	 * 40 gives 40.
	 */
	private int getPassErrorDelay(RunnableScript rs){
		if (SettingActivity.isPassImmediatelyWhenError()) {
			return 0;
		} else {
			long s = getScriptTimeDelay(rs);
			return s < 100 ? (int) s : 100; 
		}
	}
	
	

	/**
	 * HandlerThread.getLooper returns null only when its thread is not alive. In that case the UI
	 * handler is returned but not cached, so a later call tries again.
	 */
	Handler getRunScriptHandler (){
		if(runScriptHandler==null){
			HandlerThread ht =  handlerThreads[new Random().nextInt(handlerThreads.length)];
			Looper loop = ht.getLooper();
			if (loop == null) {
				return MainActivityZDLLQ.getInstance().getUiHandler();
			} else {
				runScriptHandler = new Handler(ht.getLooper());
			}
		}
		return runScriptHandler;
	}
	
	
	/**
	 * Union of the file paths linked by the base parameter and every script, descending into
	 * scripts that contain inner scripts; duplicates collapse in the set.
	 */
	public HashSet<String> getLinkedOtherFiles() {
		HashSet<String> set = new HashSet<>();
		addLinkedFile(baseParam, set);
		for (RunnableScript r : scripts) {
			addLinkedFile(r, set);
		}
		return set;
	}
	private void addLinkedFile(ZDScript z, HashSet<String> set) {
		if (z != null) {
			if (z instanceof ZDScript.LinkFileScript) {
				List<String> list = ((ZDScript.LinkFileScript)z).getLinkedOtherFiles();
				if (list != null) {
					set.addAll(list);
				}
			}
			if (z instanceof ZDScript.InnerAbleScript) {
				List<RunnableScript> subls = ((ZDScript.InnerAbleScript)z).getInneredScripts();
				for (RunnableScript j : subls) {
					addLinkedFile(j, set);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Base-1 positions of scripts that link files, with -1 standing for the base parameter.
	 */
	public Integer[] getLinkedOtherFilesScriptIndexBase1() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (isLinkOtherFile(baseParam)) {
			list.add(-1);
		}
		for (int i = 0; i < scripts.size(); i++) {
			if (isLinkOtherFile(scripts.get(i))) {
				list.add(i + 1);
			}
		}
		return list.toArray(new Integer[list.size()]);
	}
	
	public Integer[] getLinkedOtherNotFoundFilesScriptIndexBase1() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (isLinkOtherNotFoundFile(baseParam)) {
			list.add(-1);
		}
		for (int i = 0; i < scripts.size(); i++) {
			if (isLinkOtherNotFoundFile(scripts.get(i))) {
				list.add(i + 1);
			}
		}
		return list.toArray(new Integer[list.size()]);
	}
	/**
	 * Unlike getLinkedOtherFiles, a script that links files is checked only by its own list, and
	 * inner scripts are searched only for scripts that do not link files themselves. True when any
	 * linked path does not exist.
	 */
	private boolean isLinkOtherNotFoundFile(ZDScript z) {
		if (z != null) {
			if (z instanceof ZDScript.LinkFileScript) {
				List<String> list = ((ZDScript.LinkFileScript)z).getLinkedOtherFiles();
				if (list != null) {
					for (String s : list) {
						if (!isLinkedOtherFileExist(s)) {
							return true;
						}
					}
				}
			} else if (z instanceof ZDScript.InnerAbleScript) {
				List<RunnableScript> subls = ((ZDScript.InnerAbleScript)z).getInneredScripts();
				for (RunnableScript j : subls) {
					if (isLinkOtherNotFoundFile(j)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	private static boolean isLinkOtherFile(ZDScript z) {
		if (z != null) {
			if (z instanceof ZDScript.LinkFileScript) {
				List<String> list = ((ZDScript.LinkFileScript)z).getLinkedOtherFiles();
				return list != null && list.size() > 0;
			}
			if (z instanceof ZDScript.InnerAbleScript) {
				List<RunnableScript> subls = ((ZDScript.InnerAbleScript)z).getInneredScripts();
				for (RunnableScript j : subls) {
					if (isLinkOtherFile(j)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Resolves the path relative to the current script file before checking that it exists.
	 */
	public boolean isLinkedOtherFileExist(String u) {
		String s = MyUtils.getAbsolutePath(getScriptFile(), u);
		return ZDScriptFactory.isScriptFileExist(s);
	}
	
	
	
	@Override
	public Iterator<RunnableScript> iterator(){
		return scripts.iterator();
	}

	/**
	 * Parses text made by toStringWithInfo: an optional first-line JSON header of type "extra"
	 * carrying scriptFile and pkInfo, followed by the scripts. The first line is cut from the text
	 * before the header is parsed. Unlike the list constructor, the last BaseParam wins, and the
	 * new manager has no window.
	 */
	public static ZDScriptManager valueOf(String zdlStr){
		ZDScriptManager list = new ZDScriptManager(null);
		
		BufferedReader br = new BufferedReader(new StringReader(zdlStr));
		try {
			String firstline = br.readLine();
			if (firstline != null && firstline.length() > 0) {
				zdlStr = zdlStr.substring(firstline.length());
				JSONObjectFixed json = new JSONObjectFixed(firstline);
				if (json.getString("type").equals("extra")) {
					String scr = json.getString("scriptFile");
					if (scr != null) {
						list.scriptFile = new File(scr);
					}
					String pack = json.getString("pkInfo");
					if (pack != null) {
						list.pkInfoJson = new JSONObjectFixed(pack);
					}
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<ZDScript> ls = ZDScriptFactory.createScriptList(zdlStr);
		if (ls != null) {
			for (ZDScript s : ls) {
				if (s instanceof BaseParam) {
					list.baseParam = (BaseParam) s;
				} else if (s instanceof RunnableScript) {
					list.scripts.add((RunnableScript) s);
				}
			}
		}
		return list;
	}
	/**
	 * Prepends the one-line JSON header that valueOf reads back, so the file and package info
	 * survive the round trip.
	 */
	public String toStringWithInfo() {
		JSONObjectFixed json = new JSONObjectFixed();
		json.put("type", "extra");
		if (scriptFile != null) {
			json.put("scriptFile", scriptFile.getPath());
		}
		if (pkInfoJson != null) {
			json.put("pkInfo", pkInfoJson.toString());
		}
		return json.toString() + "\r\n" + toString();
	}
	/**
	 * The base parameter always comes first, then each script, one per CRLF-terminated line;
	 * valueOf expects this order.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(baseParam.toString()).append("\r\n");
		for(RunnableScript s : scripts){
			sb.append(s.toString()).append("\r\n");
		}
		return sb.toString();
	}
	
	
}
