/*
 * Shows and edits the script list of the main activity's current showing window, which it looks up
 * afresh on every access instead of keeping its own copy. onCreateView wires the list, a header
 * with package info, a footer that works as an add row, and a control bar whose three button slots
 * refreshScriptList switches between the idle and running states. Edits go out to
 * EditScriptActivity, FileBrowser or ScriptShopActivity through startActivityForResult and come
 * back through onActivityResult, which relies on nowChoosedPosition having been recorded before
 * launch. The panel width can be resized, is clamped by limits that depend on orientation and is
 * saved under "script_fragment_width"; checkOrientarion moves the control bar between the panel
 * and the activity's bottom bar.
 */
package com.pridalin.zdllq.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.EditScriptActivity;
import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.ScriptShopActivity;
import com.pridalin.zdllq.script.BaseParam;
import com.pridalin.zdllq.script.RunPlugScript;
import com.pridalin.zdllq.script.RunnableScript;
import com.pridalin.zdllq.script.ZDScript;
import com.pridalin.zdllq.script.ZDScriptFactory;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.pridalin.zdllq.utils.SimpleDirectionGesture;
import com.pridalin.zdllq.views.AbsoluteFileContainView;
import com.pridalin.zdllq.views.InterceptTouchRelativeLayout;
import com.pridalin.zdllq.views.MySpinnerImageButton;
import com.pridalin.zdllq.views.ScriptBaseContain;
import com.pridalin.zdllq.views.ScriptListAdpter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Acts as its own click listener for the control buttons and the list: onClick dispatches on view
 * id, the item listeners on list position.
 */
public class ScriptListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; codes 2 and
	 * 3 act on nowChoosedPosition, and code 4 is used by both the file browser and the script shop
	 * because both results go through openFile.
	 */
	public static final int Request_AddScriptToFoot = 1;
	public static final int Request_EditScript = 2;
	public static final int Request_AddScriptAtPosition = 3;
	public static final int Request_ReadScriptList = 4;
	/**
	 * layoutContext is the resizable panel: its visibility is what isShowed reports and its layout
	 * width is what changeWidth sets.
	 */
	ViewGroup layoutContext, scriptBaseLayout;
	InterceptTouchRelativeLayout scriptFragmentView;
	ScriptBaseContain scriptBaseContain;

	ScriptListAdpter scriptListAdpter;
	View runBtn, loadBtn, continueBtn, pauseBtn, stopBtn, showBtn, hideBtn;
	CheckBox autoMoveCb;
	MySpinnerImageButton moreBtn;
	private Handler handler = new Handler();

	ListView listView;
	TextView headerView, scriptListNameTv, scriptListCountTv, scriptListInfoTv;
	View scriptControlBar;
	/**
	 * These are static and computed from MyApp's display metrics when the class is initialised, so
	 * all instances share them; checkOrientarion later overwrites screenWidth and maxContextWidth,
	 * while minContextWidth keeps its first value.
	 */
	private static int screenWidth = MyApp.getDisplayMetrics().widthPixels;
	private static int minContextWidth = (int) MyApp.convertDpi(150);
	private  static  int maxContextWidth = (int) (screenWidth - MyApp.convertDpi(40));

	public ScriptBaseContain getScriptBaseContain() {
		return scriptBaseContain;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkOrientarion();
	}

	/**
	 * Called from onResume and onConfigurationChanged. The control bar is first detached from any
	 * parent because a View can have only one parent, and addView on a view that is still attached
	 * throws IllegalStateException.
	 */
	private void checkOrientarion() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		if (scriptControlBar.getParent() != null) {
			((ViewGroup) scriptControlBar.getParent()).removeView(scriptControlBar);
		}
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Portrait: the bar goes back inside the panel, and the width limit is the current
			// screen width minus convertDpi(40).
			setTopMargin((int)MyApp.convertDpi(50));
			maxContextWidth = (int) (screenWidth - MyApp.convertDpi(40));
			MainActivityZDLLQ.getInstance().hideBottomBarExtra();
			layoutContext.addView(scriptControlBar);
			break;
		// Landscape: the bar is handed to the activity's bottom bar, and the limit is taken from
		// heightPixels instead. For a 1920x1080 landscape screen where convertDpi(40) gives 120,
		// the limit is 1080 - 120 = 960, the same as in portrait.
		case Configuration.ORIENTATION_LANDSCAPE:
			setTopMargin((int)MyApp.convertDpi(-12));
			maxContextWidth = (int) (getResources().getDisplayMetrics().heightPixels - MyApp.convertDpi(40));
			MainActivityZDLLQ.getInstance().showBottomBarExtra(scriptControlBar);
			
			break;
		}
		// This only shrinks the panel; a panel narrower than the new limit keeps its width.
		// changeWidth also saves the clamped value, so a rotation can overwrite the stored width.
		if(layoutContext.getLayoutParams().width > maxContextWidth){
			changeWidth(maxContextWidth);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		checkOrientarion();
	}

	/**
	 * Requires the panel's layout params to be MarginLayoutParams, or the cast throws; a null
	 * panel, before onCreateView, is skipped.
	 */
	private void setTopMargin(int topMargin){
		if(layoutContext != null){
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutContext.getLayoutParams();
			params.topMargin = topMargin;
			layoutContext.requestLayout();
		}
	}

	/**
	 * Starts at 0, which is SCROLL_STATE_IDLE, so the first moveToRunningScript call goes ahead
	 * before any scroll listener is attached.
	 */
	private int listScrollState;
	AbsListView.OnScrollListener onScrollListener;

	/**
	 * Scrolls the list so the running script is in view. List positions include the header at 0,
	 * so the script with 1-based index r sits at list position r.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void moveToRunningScript() {
		if (listView == null) {
			return;
		}
		//如果ListView不处于稳定状态，则不移动它
		if (listScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			return;
		}
		// The scroll listener is attached lazily, once, and only records the state for the idle
		// check above.
		if(onScrollListener == null){
			listView.setOnScrollListener(onScrollListener = new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					ScriptListFragment.this.listScrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
			});
		}
		ZDScriptManager scriptManager = getShowingWindowScriptManager();
		int runningIndex = scriptManager.getRunningScriptIndexBase1();
		int size = scriptManager.size();

		// Cancels any pending jump to the top so it cannot override the scroll chosen below.
		handler.removeCallbacks(moveToFirstRun);

		final int visiblePosition = listView.getFirstVisiblePosition();
		// Example: r = 5 with first visible 0 and 12 scripts gives 5 - 0 < 10 and r != size, so
		// list position 5 is smooth-scrolled to 12 dp below the top. r = 20 with first visible 2
		// gives 18, not below 10, so it jumps with setSelection(19), leaving the previous script
		// on top and the running one under it. The last script also takes the jump.
		if (runningIndex > 1 && runningIndex <= size) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && runningIndex != size
					&& runningIndex - visiblePosition < 10) {
				listView.smoothScrollToPositionFromTop(runningIndex, (int) MyApp.convertDpi(12));
			} else {
				listView.setSelection(runningIndex - 1);
			}
		} else {
			handler.postDelayed(moveToFirstRun, 100);
		}
	}

	/**
	 * Selects list position 0, the header row; it is posted with a delay and cancelled by
	 * moveToRunningScript once a real target exists.
	 */
	private Runnable moveToFirstRun = new Runnable() {
		@Override
		public void run() {
			if (listView != null)
				listView.setSelection(0);
		}
	};

	/**
	 * index is used directly as a ListView position, where 0 is the header, and is capped at size
	 * - 1.
	 */
	public void moveToScript(int index) {
		if (listView == null) {
			return;
		}
		int i = index > getShowingWindowScriptManager().size() - 1  ? getShowingWindowScriptManager().size() - 1: index;
		listView.setSelection(i);
	}

	/**
	 * Updates the control bar and counters, and also the list contents when isRefreshData is true
	 * and the panel is visible. Does nothing before the view exists.
	 */
	public void refreshScriptList(final boolean isRefreshData) {
		if (getView() == null) {
			return;
		}

		ZDScriptManager showingScriptList = getShowingWindowScriptManager();

		// Running: the info text shows the fail count from count[1] and the success count from
		// count[0]; slot 0 offers continue or pause depending on the pause flag, slot 1 stop, and
		// slot 2 the auto-move checkbox.
		if (showingScriptList.isRunningScript()) {
			scriptListInfoTv.setVisibility(View.VISIBLE);

			StringBuilder sb = new StringBuilder();
			int[] count = showingScriptList.getScriptSuccessAndFailCount();
			sb.append(getString(R.string.state_fail)).append(count[1]).append("\n")
					.append(getString(R.string.state_success)).append(count[0]);
			scriptListInfoTv.setText(sb);

			if (showingScriptList.isPause()) {
				showBtn(0, continueBtn);
			} else {
				showBtn(0, pauseBtn);
			}
			showBtn(1, stopBtn);
			showBtn(2, autoMoveCb);

			if (autoMoveCb.isChecked()) {
				moveToRunningScript();
			}

			// The count text reads running/total, e.g. "3/10", with a paused marker on a second
			// line.
			int runningNo = getShowingWindowScriptManager().getRunningScriptIndexBase1();
			sb = new StringBuilder().append(runningNo).append("/")
					.append(showingScriptList.size());
			if(showingScriptList.isPause()){
				sb.append("\n(").append(getString(R.string.Script_Pause)).append(")");
			}
			scriptListCountTv.setText(sb);
		} else {
			// Idle: run, load and more are shown, and the count text is just the list size.
			scriptListInfoTv.setVisibility(View.GONE);
			showBtn(0, runBtn);
			showBtn(1, loadBtn);
			showBtn(2, moreBtn);
			scriptListCountTv.setText("" + showingScriptList.size());
		}
		//刷新更多按钮
		moreBtn.setItems(showingScriptList.isInPackage() ? R.array.Script_MoreBtns_Pk
				: R.array.Script_MoreBtns, moreBtnClickListener);
		// The data refresh is skipped while the panel is hidden; show() calls this again after
		// making the panel visible.
		if (isRefreshData && isShowed()) {
			String pkInfo = showingScriptList.getPkInfoForShow();
			headerView.setText(pkInfo);

			// The header and its parent's second child are hidden together when there is no
			// package info.
			if (TextUtils.isEmpty(pkInfo)) {
				headerView.setVisibility(View.GONE);
				((ViewGroup) headerView.getParent()).getChildAt(1).setVisibility(View.GONE);
			} else {
				headerView.setVisibility(View.VISIBLE);
				((ViewGroup) headerView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			}
			scriptListAdpter.notifyDataSetChanged(showingScriptList);
			// The name shows the path with the external storage root and its slash removed, so
			// <root>/scripts/a.zds becomes scripts/a.zds; any exception leaves the full path.
			final File scriptFile = showingScriptList.getScriptFile();
			if (scriptFile != null) {
				String scriptPath = scriptFile.getPath();
				try {
					scriptPath = scriptPath.replace(Environment.getExternalStorageDirectory().getPath() + "/", "");
				} catch (Exception e) {
				}
				scriptListNameTv.setText(scriptPath);
			} else {
				scriptListNameTv.setText(R.string.Script_List);
			}

			// Restores the first visible position stored by saveShowingWindowPosition, which is
			// also a list position that counts the header.
			int lastPosition = showingScriptList.getLastShowPosition();
			listView.setSelection(lastPosition);
		}
	}

	/**
	 * Scripts waiting for a batched refreshView. Being a set, several posts for one script within
	 * a batch give a single refresh. Its monitor guards both the adding in postRefreshScript and
	 * the draining in the handler.
	 */
	private final HashSet<RunnableScript> pendingRefreshScript = new HashSet<RunnableScript>();

	/**
	 * Ignored while the panel is hidden. The first post schedules message 0 after 30 ms; later
	 * posts made before it fires only join the set, so a burst of updates becomes one pass.
	 */
	public void postRefreshScript(RunnableScript runnableScript) {
		if(isShowed()){
			synchronized (pendingRefreshScript) {
				pendingRefreshScript.add(runnableScript);
				if (!refreshPendingScriptHandler.hasMessages(0)) {
					refreshPendingScriptHandler.sendEmptyMessageDelayed(0, 30L);
				}
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs the fragment. It drains the set under the same lock and clears it, so the next
	 * post schedules a fresh message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshPendingScriptHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				synchronized (pendingRefreshScript) {
					for (RunnableScript runnableScript : pendingRefreshScript) {
						runnableScript.refreshView();
					}
					pendingRefreshScript.clear();
				}
			}
		}
	};

	/**
	 * Stores the first visible list position on the current window's manager; any exception, such
	 * as a list that does not exist yet before onCreateView, is swallowed.
	 */
	public void saveShowingWindowPosition() {
		try {
			getShowingWindowScriptManager().setLastShowPosition(
					listView.getFirstVisiblePosition());
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Three slots share the control bar: 0 holds run, continue or pause, 1 holds load or stop, and
	 * 2 holds the auto-move checkbox or more. Every other view in the chosen slot is hidden and
	 * btn is shown; a position outside 0 to 2 only shows btn.
	 */
	private void showBtn(int position, View btn) {
		switch (position) {
		case 0:
			if (runBtn != btn) {
				runBtn.setVisibility(View.GONE);
			}
			if (continueBtn != btn) {
				continueBtn.setVisibility(View.GONE);
			}
			if (pauseBtn != btn) {
				pauseBtn.setVisibility(View.GONE);
			}
			break;
		case 1:
			if (loadBtn != btn) {
				loadBtn.setVisibility(View.GONE);
			}
			if (stopBtn != btn) {
				stopBtn.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (autoMoveCb != btn) {
				autoMoveCb.setVisibility(View.GONE);
			}
			if (moreBtn != btn) {
				moreBtn.setVisibility(View.GONE);
			}
			break;
		}
		btn.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles the more menu; the same index mapping serves both menu arrays that refreshScriptList
	 * chooses between.
	 */
	private DialogInterface.OnClickListener moreBtnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			final ZDScriptManager scriptManager = getShowingWindowScriptManager();

			switch (which) {
			case 0://装包
				ZDScriptFactory.packScriptManagerAndShare(getActivity(), scriptManager);
				break;
			case 1://重置参数
				// Reset puts default base params on the manager and then calls clearInUi.
				scriptManager.setBaseParam(BaseParam.defaultBaseParam());
				scriptManager.clearInUi();
				break;
			case 2://保存
				// Save refuses an empty list, and a list whose canShareAndSave is false, each with
				// a toast.
				if (scriptManager.size() == 0) {
					Toast.makeText(getActivity(), R.string.Commons_EmptyList, Toast.LENGTH_SHORT)
							.show();
				} else if (!scriptManager.canShareAndSave()) {
					String msg = getString(R.string.Commons_DoFail) + ":\n"
							+ getString(R.string.Script_AuthorLimitSaveAndShare);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				} else {
					final View contentView = View.inflate(getActivity(), R.layout.dialog_save, null);

					AbsoluteFileContainView fileContainView = (AbsoluteFileContainView) contentView
							.findViewById(android.R.id.content);
					if (fileContainView != null) {
						fileContainView.setFile(scriptManager.getScriptFileDir());
					}

					final TextView tv = (TextView) contentView.findViewById(android.R.id.input);
					// Pre-fills the name without its extension: "a.zds" and "a.ats.txt" both
					// become "a".
					if (scriptManager.getScriptFile() != null) {
						String name = scriptManager.getScriptFile().getName();
						if (name.endsWith(".zds")) {
							name = name.substring(0, name.length() - ".zds".length());
						}
						if (name.endsWith(".ats.txt")) {
							name = name.substring(0, name.length() - ".ats.txt".length());
						}
						tv.setText(name);
					}

					new BasicDialogBuilder(getActivity()).setTitle(R.string.Commons_Save)
							.setView(contentView).setNegativeButton(R.string.Commons_Cancel, null)
							.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String fileName = tv.getText().toString();
									if (fileName.trim().length() == 0) {
										Toast.makeText(getActivity(),
												R.string.Commons_InputCantEmpty, Toast.LENGTH_SHORT)
												.show();
									} else {

										AbsoluteFileContainView fileContainView = (AbsoluteFileContainView) contentView
												.findViewById(android.R.id.content);
										// Builds dir + separator + name and adds ".zds" when it is
										// missing, so "a" becomes "a.zds", while a typed
										// "a.ats.txt" becomes "a.ats.txt.zds".
										String path = fileContainView.getFileAbsolutePath()
												+ File.separator + fileName;
										if (!path.endsWith(".zds")) {
											path = path + ".zds";
										}
										final File scriptFile = new File(path);

										// Writes the list first and only then points the manager
										// at the new file.
										final Runnable saveRun = new Runnable() {
											@Override
											public void run() {
												ZDScriptFactory.writeListToFile(scriptManager,
														scriptFile);
												scriptManager.setScriptFile(scriptFile);
											}
										};
										File originScriptFileDir = scriptManager
												.getScriptFileDir();

										// A change of directory matters only when some scripts
										// link to other files. Their indexes are shown for
										// confirmation, with -1 shown as the base label, so [-1,
										// 3] becomes [label, 3]. The early return leaves saving to
										// the confirm button, so nothing is saved without it.
										boolean baseDirChange = !scriptFile.getParentFile().equals(
												originScriptFileDir);

										if (baseDirChange) {
											Integer[] linkedIndexs = scriptManager
													.getLinkedOtherFilesScriptIndexBase1();
											if (linkedIndexs != null && linkedIndexs.length > 0) {
												String scriptIndexsFormat = Arrays
														.toString(linkedIndexs).replace("-1",
																getString(R.string.Script_Base));
												new BasicDialogBuilder(getActivity())
														.setTitle(R.string.Commons_Prompt)
														.setMessage(
																getString(R.string.info_save_script_change_dir_alert,
																		scriptIndexsFormat))
														.setNegativeButton(null)
														.setPositiveButton(R.string.Commons_Ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		saveRun.run();
																	}
																}).show();
												return;
											}
										}
										saveRun.run();
									}
								}

							}).create().show();
				}
				break;
			case 3://修改
				// Modify runs ZDScriptFactory.modifyScriptPkFile in doInBackground behind the
				// default progress dialog; the success runnable shows the toast.
				new ResultTaskOld(getActivity()) {
					@Override
					protected Boolean doInBackground(Void... params) {
						return ZDScriptFactory.modifyScriptPkFile(scriptManager);
					}
				}.setOnSuccessRunnable(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.Commons_SaveSuccess,
								Toast.LENGTH_SHORT).show();
					}
				}).setProgressDialogDefault().execute();

				break;
			}
		}
	};

	/**
	 * Returns true when the path's type is recognised, not when loading succeeds: the list
	 * branches load in a background task and report later. Returns false for missing data, an
	 * empty path or any other extension.
	 */
	public boolean openFile(Intent data) {
		if (data == null || data.getData() == null) {
			return false;
		}
		final String path = data.getData().getPath();
		if (path == null || path.length() == 0) {
			return false;
		}

		// Package files, or a path inside a package other than a .zdp plug, replace the current
		// list. Plain .zds and .ats.txt lists are appended to it; a .zdp (also one inside a package)
		// is added as one plug row.
		if (path.endsWith(".zdpk") || (path.contains(".zdpk/") && !path.endsWith(".zdp"))) {

			// The manager is built in doInBackground; onPostExecute replaces the window's list
			// with it through setInUi(..., false) and lists any unsupported scripts by 1-based
			// index. A null manager leaves the list unchanged.
			new ResultTaskOld(MainActivityZDLLQ.getInstance()) {
				ZDScriptManager scriptManager;

				@Override
				protected Boolean doInBackground(Void... params) {
					scriptManager = ZDScriptFactory.createZDScriptManager(path);
					return scriptManager != null;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (scriptManager != null) {
						getShowingWindowScriptManager().setInUi(scriptManager, false);
						Integer[] unSupportIndexArray = scriptManager.getUnSupportScriptsIndexBase1();
						if (unSupportIndexArray != null) {
							new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
									.setTitle(R.string.Commons_Prompt)
									.setMessage(
											getString(R.string.load_unsupport_script_alert,
													Arrays.toString(unSupportIndexArray)))
									.setPositiveButton(null).create().show();
						}
					}
				}
			}.setProgressDialogDefault().setToast(false).execute();

		} else if (path.endsWith(".zds") || path.endsWith(".ats.txt")) {

			// Same flow as the package branch, except that addInUi appends the loaded scripts to
			// the current list.
			new ResultTaskOld(MainActivityZDLLQ.getInstance()) {
				ZDScriptManager scriptManager;

				@Override
				protected Boolean doInBackground(Void... params) {
					scriptManager = ZDScriptFactory.createZDScriptManager(path);
					return scriptManager != null;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (scriptManager != null) {
						getShowingWindowScriptManager().addInUi(scriptManager);
						Integer[] unSupportIndexArray = scriptManager.getUnSupportScriptsIndexBase1();
						if (unSupportIndexArray != null) {
							new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
									.setTitle(R.string.Commons_Prompt)
									.setMessage(
											getString(R.string.load_unsupport_script_alert,
													Arrays.toString(unSupportIndexArray)))
									.setPositiveButton(null).create().show();
						}
					}
				}
			}.setProgressDialogDefault().setToast(false).execute();
		} else if (path.endsWith(".zdp")) {
			// Plug paths are stored relative to the list's directory, or to the package file
			// itself when the list lives in a package; if that file cannot be read, the directory
			// path is kept. The row is added at once, without a task.
			String basePath = getShowingWindowScriptManager().getScriptFileDir().getPath();
			if (getShowingWindowScriptManager().isInPackage()) {
				try {
					basePath = getShowingWindowScriptManager().getScriptFile().getPath();
				} catch (Exception e) {
				}
			}
			String relativePath = MyUtils.getRelativePath(basePath, path);
			RunPlugScript runPlugScript = new RunPlugScript(relativePath);
			getShowingWindowScriptManager().add(runPlugScript);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Adapter index, with the header excluded, of the row being edited or inserted at. It is set
	 * before EditScriptActivity is launched and read when its result arrives.
	 */
	private int nowChoosedPosition;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled editor, change nothing, and a null
		// script from createScript is ignored as well.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Request_AddScriptToFoot:
				ZDScript script = ZDScriptFactory.createScript(data.getStringExtra(EditScriptActivity.Extra_ScriptJsonStr));
				if (script != null) {
					getShowingWindowScriptManager().add((RunnableScript) script);
				}
				break;
			case Request_EditScript:
				script = ZDScriptFactory.createScript(data.getStringExtra(EditScriptActivity.Extra_ScriptJsonStr));
				if (script != null) {
					getShowingWindowScriptManager().setInUi(nowChoosedPosition ,(RunnableScript) script);
				}
				break;
			case Request_AddScriptAtPosition:
				script = ZDScriptFactory.createScript(data.getStringExtra(EditScriptActivity.Extra_ScriptJsonStr));
				if (script != null) {
					getShowingWindowScriptManager().add(nowChoosedPosition, (RunnableScript) script);
				}
				break;
			case Request_ReadScriptList:
				openFile(data);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scriptFragmentView = (InterceptTouchRelativeLayout) inflater.inflate(
				R.layout.fragment_scriptlist, container, false);
		FragmentManager fm = getFragmentManager();
		// The base container fragment is looked up by its tag first, so a re-created view does not
		// add a second copy.
		scriptBaseContain = (ScriptBaseContain) fm.findFragmentByTag("Script_BaseContain");
		if (scriptBaseContain == null) {
			FragmentTransaction ft = fm.beginTransaction();
			scriptBaseContain = new ScriptBaseContain();
			ft.add(R.id.Script_BaseContain, scriptBaseContain, "Script_BaseContain");
			ft.commit();
		}

		layoutContext = (ViewGroup) scriptFragmentView.findViewById(R.id.Script_Context);
		// The panel starts hidden, and show() reveals it.
		layoutContext.setVisibility(View.GONE);
		layoutContext.setOnClickListener(this);

		scriptBaseLayout = (ViewGroup) layoutContext.findViewById(R.id.Script_BaseLayout);
		scriptBaseLayout.setOnClickListener(this);

		scriptListNameTv = (TextView) layoutContext.findViewById(R.id.Script_ListName);
		scriptListCountTv = (TextView) layoutContext.findViewById(R.id.Script_ListCount);
		scriptListCountTv.setText("" + getShowingWindowScriptManager().size());
		// Tapping the count text toggles auto-move only while the checkbox is visible, which
		// refreshScriptList arranges only for a running list.
		scriptListCountTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (autoMoveCb != null && autoMoveCb.getVisibility() == View.VISIBLE) {
					autoMoveCb.performClick();
				}
			}
		});
		scriptListInfoTv = (TextView) layoutContext.findViewById(R.id.Script_ListInfoTv);

		scriptFragmentView.findViewById(R.id.Script_Shop).setOnClickListener(this);
		scriptControlBar = scriptFragmentView.findViewById(R.id.Script_ControlBar);
		hideBtn = scriptFragmentView.findViewById(R.id.Script_HideBtn);
		((View) hideBtn.getParent()).setVisibility(View.GONE);
		hideBtn.setOnClickListener(this);
		// Holding the hide button for 400 ms and then dragging resizes the panel, at most once
		// every 50 ms. The width is screenWidth - (rawX - downX): on a 1080 px screen, a press at
		// x 20 inside the button dragged to rawX 400 gives 1080 - 380 = 700, which changeWidth
		// then clamps. The down event and earlier moves return false, so the button's own handling
		// still turns a tap into a click.
		hideBtn.setOnTouchListener(new View.OnTouchListener() {

			long lastChangeWidthTime = 0;
			long downTime;
			float downX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_MOVE:
					if (System.currentTimeMillis() - downTime >= 400
							&& System.currentTimeMillis() - lastChangeWidthTime >= 50) {
						lastChangeWidthTime = System.currentTimeMillis();
						int newWidth = screenWidth - (int) (event.getRawX() - downX);
						changeWidth(newWidth);
						return true;
					}
					break;
				}
				return false;
			}
		});
		// Applies the saved width, or -1 when none was saved, which changeWidth ignores.
		refreshScriptWidth();

		showBtn = scriptFragmentView.findViewById(R.id.Script_ShowBtn);
		showBtn.setOnClickListener(this);
		// A fling in direction 3 on the show button opens the panel just as a tap does.
		showBtn.setOnTouchListener(new SimpleDirectionGesture(showBtn) {

			@Override
			public void onFling(int direction) {
				// 3: fling towards the left
				if (direction == 3) {
					showBtn.performClick();
				}
			}
		});

		moreBtn = (MySpinnerImageButton) scriptControlBar.findViewById(R.id.Script_MoreBtn);
		moreBtn.setItems(
				getShowingWindowScriptManager().isInPackage() ? R.array.Script_MoreBtns_Pk
						: R.array.Script_MoreBtns, moreBtnClickListener);

		listView = (ListView) layoutContext.findViewById(R.id.Script_ListView);

		// The header sits at list position 0 and the footer after the last script; the item
		// handlers treat a mapped index below 0 as the header and one at or past the adapter count
		// as the add row.
		View headerContain = View.inflate(getActivity(), R.layout.script_list_header, null);
		headerView = (TextView) headerContain.findViewById(android.R.id.text1);
		listView.addHeaderView(headerContain);

		View footer = View.inflate(getActivity(), R.layout.script_list_footer, null);
		listView.addFooterView(footer);

		scriptListAdpter = new ScriptListAdpter(MainActivityZDLLQ.getInstance());
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		listView.setAdapter(scriptListAdpter);

		View emptyView = layoutContext.findViewById(R.id.Script_ListViewEmptyView);
		// The empty view's add button reuses the footer path: position count + 1, minus one
		// header, gives count, which the item handlers treat as the add row.
		emptyView.findViewById(R.id.Script_ListViewEmptyView_Add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(listView, null, scriptListAdpter.getCount() + 1, 0);
			}
		});
		emptyView.findViewById(R.id.Script_ListViewEmptyView_Add ).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onItemLongClick(listView, null, scriptListAdpter.getCount() + 1, 0);
				return true;
			}
		});
		// Record hides the panel and switches the showing window into recording.
		emptyView.findViewById(R.id.Script_ListViewEmptyView_Record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				MainActivityZDLLQ.getInstance().getShowingWindow().setRecording(true);
			}
		});
		listView.setEmptyView(emptyView);

		runBtn = scriptControlBar.findViewById(R.id.Script_Run);
		runBtn.setOnClickListener(this);
		loadBtn = scriptControlBar.findViewById(R.id.Script_Load);
		loadBtn.setOnClickListener(this);
		continueBtn = scriptControlBar.findViewById(R.id.Script_Continue);
		continueBtn.setOnClickListener(this);
		pauseBtn = scriptControlBar.findViewById(R.id.Script_Pause);
		pauseBtn.setOnClickListener(this);
		stopBtn = scriptControlBar.findViewById(R.id.Script_Stop);
		stopBtn.setOnClickListener(this);

		autoMoveCb = (CheckBox) layoutContext.findViewById(R.id.Script_AutoMove);
		// Checking the box jumps to the running script at once; unchecking it leaves the list
		// where it is.
		autoMoveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					moveToRunningScript();
				}
			}
		});

		return scriptFragmentView;
	}

	/**
	 * Touch interception is on for the dismiss animation and off at its end, when the panel and
	 * the hide button's container are hidden and the show button slides back in.
	 */
	public void hide() {
		scriptFragmentView.setIsIntercept(true);
		Animation dismissAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.dismiss_toright);
		dismissAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scriptFragmentView.setIsIntercept(false);
				layoutContext.setVisibility(View.GONE);
				((View) hideBtn.getParent()).setVisibility(View.GONE);
				
				showBtn.setVisibility(View.VISIBLE);
				showBtn.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.show_toleft));
			}
		});
		scriptFragmentView.startAnimation(dismissAnim);

	}

	/**
	 * Visibility is set before refreshScriptWidth and refreshScriptList(true) because both test
	 * isShowed: the width requests layout, and the list reloads its data, only while the panel is
	 * visible.
	 */
	public void show() {
		layoutContext.setVisibility(View.VISIBLE);
		refreshScriptWidth();
		((View) hideBtn.getParent()).setVisibility(View.VISIBLE);
		
		showBtn.setVisibility(View.GONE);
		scriptFragmentView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.show_toleft));
		refreshScriptList(true);
	}

	private void refreshScriptWidth() {
		changeWidth(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
						"script_fragment_width", -1));
	}

	/**
	 * Non-positive widths are ignored. Other values are clamped, so with a minimum of 450 and a
	 * maximum of 960, 300 becomes 450 and 1200 becomes 960. Only a changed width is applied and
	 * saved, using commit, which writes synchronously.
	 */
	private void changeWidth(int newWidth) {
		if (newWidth > 0) {
			if (newWidth < minContextWidth) {
				newWidth = minContextWidth;
			}
			if (newWidth > maxContextWidth) {
				newWidth = maxContextWidth;
			}
			if (layoutContext != null && layoutContext.getLayoutParams().width != newWidth) {
				layoutContext.getLayoutParams().width = newWidth;
				if (isShowed()) {
					layoutContext.requestLayout();
				}
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
						.putInt("script_fragment_width", newWidth).commit();
			}
		}
	}

	public boolean isShowed() {
		return layoutContext != null && layoutContext.getVisibility() == View.VISIBLE;
	}

	/**
	 * Run is refused with a toast on an empty list; otherwise the list is first scrolled to the
	 * top. Load opens FileBrowser at the list's directory, and its result, like the shop's,
	 * reaches openFile through Request_ReadScriptList.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Script_ShowBtn:
			show();
			break;
		case R.id.Script_Run:
			if (getShowingWindowScriptManager().size() > 0) {
				moveToScript(0);
				getShowingWindowScriptManager().startRunScript();
			} else {
				Toast.makeText(getActivity(), R.string.Script_PleaseAddScriptFirst,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.Script_Continue:
			getShowingWindowScriptManager().resume();
			break;
		case R.id.Script_Pause:
			getShowingWindowScriptManager().pause();
			break;
		case R.id.Script_Load:
			startActivityForResult(
					new Intent(getActivity(), FileBrowser.class).setData(Uri
							.fromFile(getShowingWindowScriptManager().getScriptFileDir())),
					Request_ReadScriptList);

			break;
		case R.id.Script_Stop:
			getShowingWindowScriptManager().stopRunning();
			break;
		case R.id.Script_Shop:
			startActivityForResult(new Intent(getActivity(), ScriptShopActivity.class),
					Request_ReadScriptList);
			break;
		case R.id.Script_HideBtn:
			hide();
			break;
		}
	}

	/**
	 * Resolved on every call, so switching the showing window switches the list that this fragment
	 * reads and edits.
	 */
	public ZDScriptManager getShowingWindowScriptManager() {
		return MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager();
	}

	/**
	 * Returns false only for a negative index; a long press on the header is consumed without any
	 * action.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {
		if (index < 0) {
			return false;
		}
		final int position = index - listView.getHeaderViewsCount();
		if (position < 0) {
			return true;
		} else if (position >= scriptListAdpter.getCount()) {
			new BasicDialogBuilder(getActivity()).setItems(R.array.Script_AddScriptBtnLongClick,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								startActivityForResult(new Intent(getActivity(),
										EditScriptActivity.class).putExtra(EditScriptActivity.Extra_DialogTitleResId,
										R.string.add_script), Request_AddScriptToFoot);
								break;
							case 1:
								final EditText et = new EditText(getActivity());
								et.setMinLines(3);
								new BasicDialogBuilder(getActivity())
										.setTitle(R.string.Script_PleaseInputScriptSource)
										.setView(et)
										.setNegativeButton(R.string.Commons_Cancel, null)
										.setPositiveButton(R.string.Commons_Ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														String scriptStr = et.getText().toString();
														try {
															ArrayList<ZDScript> scriptlist = ZDScriptFactory
																	.createScriptList(scriptStr);

															if (scriptlist == null
																	|| scriptlist.size() == 0) {
																Toast.makeText(
																		getActivity(),
																		R.string.Commons_ParseError,
																		Toast.LENGTH_SHORT).show();
															} else {
																getShowingWindowScriptManager()
																		.addInUi(scriptlist);
															}
														} catch (Exception e) {
															e.printStackTrace();
															Toast.makeText(
																	getActivity(),
																	R.string.Commons_ParseError,
																	Toast.LENGTH_SHORT).show();
														}
													}
												}).create().show();
								break;
							case 2:
								if (ZDScriptFactory.CopyedScriptStr == null) {
									Toast.makeText(getActivity(),
											R.string.Script_PleaseCopyScriptFirst,
											Toast.LENGTH_SHORT).show();
								} else {
									getShowingWindowScriptManager().add(position, (RunnableScript)ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));

								}
								break;
							}
						}
					}).setNegativeButton(R.string.Commons_Cancel, null).create().show();
		} else {
			// items[0] is replaced so the first entry reads Off for an enabled script and On for a
			// disabled one; choosing it sets enable to whether the label was On, which toggles the
			// state.
			final String[] items = getResources().getStringArray(R.array.Script_ListItemLongClick);
			final RunnableScript script = getShowingWindowScriptManager().get(position);
			if (script.isEnable()) {
				items[0] = getString(R.string.Script_Off);
			} else {
				items[0] = getString(R.string.Script_On);
			}

			new BasicDialogBuilder(getActivity()).setNegativeButton(null).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								script.setEnable(items[0].equals(getString(R.string.Script_On)));
								scriptListAdpter.notifyDataSetChanged();
								break;
							case 1:
								// The copy buffer is the static ZDScriptFactory.CopyedScriptStr,
								// so it is shared with every other user of that field.
								ZDScriptFactory.CopyedScriptStr = script.toString();
								break;
							case 2:
								if (ZDScriptFactory.CopyedScriptStr == null) {
									Toast.makeText(getActivity(),
											R.string.Script_PleaseCopyScriptFirst,
											Toast.LENGTH_SHORT).show();
								} else {
									getShowingWindowScriptManager().add(position, (RunnableScript)ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
								}
								break;
							case 3:
								// Cases 3 to 6 remove the row, open the editor to insert a new
								// script at this row's index, and edit the repeat and limit
								// counts.
								getShowingWindowScriptManager().removeInUi(position);
								break;
							case 4:
								nowChoosedPosition = position;
								startActivityForResult(new Intent(getActivity(),
										EditScriptActivity.class).putExtra(EditScriptActivity.Extra_DialogTitleResId,
										R.string.add_script), Request_AddScriptAtPosition);
								break;
							case 5:
								script.setRepeatCount(getActivity(), null);
								break;
							case 6:
								script.setLimitCount(getActivity(), null);
								break;
							}
						}
					}).create().show();
		}

		return true;
	}

	/**
	 * Tapping the header shows the package info text, the add row opens the editor to append, and
	 * a script row opens it pre-filled with that script's string for editing at
	 * nowChoosedPosition.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0) {
			return;
		}
		int i = position - listView.getHeaderViewsCount();

		if (i < 0) {
			new BasicDialogBuilder(getActivity()).setTitle(R.string.Script_PackageInfo)
					.setMessage(headerView.getText()).setPositiveButton(null).create().show();
		} else if (i >= scriptListAdpter.getCount()) {
			startActivityForResult(
					new Intent(getActivity(), EditScriptActivity.class).putExtra(
							EditScriptActivity.Extra_DialogTitleResId, R.string.add_script), Request_AddScriptToFoot);
		} else {

			try {
				nowChoosedPosition = i;
				startActivityForResult(
						new Intent(getActivity(), EditScriptActivity.class).putExtra(
								EditScriptActivity.Extra_ScriptJsonStr,
								scriptListAdpter.getItem(i).toString()).putExtra(
								EditScriptActivity.Extra_DialogTitleResId, R.string.edit_script), Request_EditScript);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the row view tagged with the script's scriptId, or null for a null script, a row not
	 * attached under the panel, or any exception during the lookup.
	 */
	public View getScriptView(RunnableScript script) {
		View v = null;
		if(script != null){
			try {
				v = layoutContext.findViewWithTag(script.scriptId);
			} catch (Exception e) {
			}
		}
		return v;
	}
}
