/*
 * Lists the browser's open windows and lets the user switch, configure, close or batch-control
 * them and their scripts. The activity singleton owns the window list; the adapter reads a copied
 * snapshot of it, and that snapshot changes only when refreshWindowList reaches
 * notifyDataSetChanged on the UI thread. Batch commands first go through startChooseWindows, which
 * shows a multi-choice dialog and passes the windows still open to a callback. The notification
 * bar refresh is tied to the list refresh but has its own time limit.
 */
package com.pridalin.zdllq.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.script.ZDScriptFactory;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.pridalin.zdllq.views.MySpinnerImageButton;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles row taps, row long-presses and view clicks itself, so onClick tells views apart by id.
 */
public class WindowsListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,AdapterView.OnItemLongClickListener{
	
	private WindowsListAdapter windowsListAdapter;
	/**
	 * Static, so the refresh time limits are shared by every instance of this fragment.
	 */
	static long lastRefreshTime;
	static long lastRefreshBarTime;
	/**
	 * Passing true skips both time limits, as after a dialog action; passing false drops list
	 * refreshes that come within 2000 ms of the last one, so calls at t=0 and t=1500 ms give one
	 * refresh.
	 */
	public void refreshWindowList(boolean ignoreTime) {
		// Runs before the list checks, so the notification bar can refresh even while the fragment
		// is hidden or detached.
		refreshNotifiBar(ignoreTime);
		if (!ignoreTime) {
			long nowTime = System.currentTimeMillis();
			if (nowTime - lastRefreshTime < 2000) {
				return;
			}
		}
		// Returning here leaves lastRefreshTime unchanged, so the next call after showing again is
		// not blocked by the time limit.
		if (!isAdded() || isHidden()) {
			return;
		}
		lastRefreshTime = System.currentTimeMillis();
		// The adapter is rebuilt on the UI thread because callers such as the dialog callbacks may
		// not run there.
		MainActivityZDLLQ.getInstance().runOnUiThread(refreshWindowListRunnable);
	}
	/**
	 * Uses a separate 5000 ms limit; a call with ignoreTime true always refreshes and restarts
	 * that limit.
	 */
	private  void refreshNotifiBar(boolean ignoreTime) {
		if (ignoreTime) {
			AccountHelp.refreshNotifiBarService();
			lastRefreshBarTime = System.currentTimeMillis();
			return;
		}
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastRefreshBarTime < 5000) {
			return;
		}
		AccountHelp.refreshNotifiBarService();
		lastRefreshBarTime = System.currentTimeMillis();
	}	
	/**
	 * Its null check covers refreshes that arrive before onCreateView has made the adapter.
	 */
	private Runnable refreshWindowListRunnable = new Runnable() {
		@Override
		public void run() {
			if (windowsListAdapter != null) {
				windowsListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is bound to the thread that calls onCreate, so the repeating refresh runs on
		// the UI thread.
		final Handler refreshHandler = new Handler();  
		// periodic refresh of the list, first run after 10 seconds
		refreshHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshWindowList(false);
				// After the first run, refreshWindowList(false) runs every 5000 ms, which is
				// always more than its 2000 ms limit.
				refreshHandler.postDelayed(this, 5000);
			}
		}, 1000 * 10);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			// Request code 4 is the file browser started by item 5 of the more menu; the returned
			// path is the script file to load.
			case 4:
				if (data != null && data.getData() != null) {
					final String path = data.getData().getPath();
					if (path == null) {
						return;
					}
					if (path.length() == 0) {
						
						return;
					}
					startChooseWindows(true, new MutiWindowSelectedListener() {
						
						@Override
						public void onSelected(final ArrayList<ZDWindow> windows) {
							// Script managers are built off the UI thread, and each one is handed
							// to onProgressUpdate together with its window so it can be applied on
							// the UI thread.
							new ResultTaskOld(getActivity()) {
								protected Boolean doInBackground(Void... params) {
									for (int i = 0; i < windows.size(); i++) {
										ZDWindow window =  windows.get(i);
										// The path is parsed again for each window, so every
										// selected window gets its own manager and none is shared.
										ZDScriptManager scriptManager = ZDScriptFactory.createZDScriptManager(path);
										publishProgress(window,scriptManager);
									}
									return true;
								}
								@Override
								protected void onProgressUpdate(Object... values) {
									try {
										ZDWindow window = (ZDWindow) values[0];
										ZDScriptManager scriptManager = (ZDScriptManager) values[1];
										// A failure for one window is only logged, so the other
										// windows still get their scripts.
										window.getScriptManager().setInUi(scriptManager, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								};
							}.setProgressDialogDefault().setToast(false).execute();
							
						}
					});

				}
				break;

			}
		}
	}
	
	
	/**
	 * Set in onCreateView; onHiddenChanged uses it to scroll to the showing window.
	 */
	ListView listview;
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			listview.setSelection(MainActivityZDLLQ.getInstance().getShowingWindowIndex());
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_windows_list, container,false);
		listview =(ListView) view.findViewById(R.id.windows_listview);
		windowsListAdapter = new WindowsListAdapter();
		listview.setAdapter(windowsListAdapter);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		view.findViewById(R.id.windows_list_addwindow_but).setOnClickListener(this);
		view.findViewById(R.id.windows_list_cancle).setOnClickListener(this);
		final MySpinnerImageButton morebtn = (MySpinnerImageButton) view.findViewById(R.id.windows_list_morebtn);
		// The positions in the WindowsList_More array decide the action: 0 stop, 1 pause, 2 start,
		// 3 reload, 4 close, 5 load a script file.
		morebtn.setItems(R.array.WindowsList_More, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					try {
						startChooseWindows(true, new MutiWindowSelectedListener() {
							
							@Override
							public void onSelected(ArrayList<ZDWindow> windows) {
								for (int i = 0; i < windows.size(); i++) {
									ZDWindow window =  windows.get(i);
									window.getScriptManager().stopRunning();
								}
								
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						startChooseWindows(true, new MutiWindowSelectedListener() {
							
							@Override
							public void onSelected(ArrayList<ZDWindow> windows) {
								for (int i = 0; i < windows.size(); i++) {
									ZDWindow window =  windows.get(i);
									window.getScriptManager().pause();
								}
								
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						startChooseWindows(true, new MutiWindowSelectedListener() {
							
							@Override
							public void onSelected(ArrayList<ZDWindow> windows) {
								for (int i = 0; i < windows.size(); i++) {
									ZDWindow window =  windows.get(i);
									window.getScriptManager().startRunScript();
								}
								
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						startChooseWindows(true, new MutiWindowSelectedListener() {
							
							@Override
							public void onSelected(ArrayList<ZDWindow> windows) {
								for (int i = 0; i < windows.size(); i++) {
									ZDWindow window =  windows.get(i);
									window.reload();
								}
								
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						// Close uses false, so the showing window starts unchecked and is closed
						// only if the user checks it.
						startChooseWindows(false, new MutiWindowSelectedListener() {
							
							@Override
							public void onSelected(ArrayList<ZDWindow> windows) {
								for (int i = 0; i < windows.size(); i++) {
									ZDWindow window =  windows.get(i);
									MainActivityZDLLQ.getInstance().closeWindow(window);
								}
								// Called once after all closes rather than once for each window.
								MainActivityZDLLQ.getInstance().noticeWindowsCountChange();
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 5:
					try {
						startActivityForResult(new Intent(getActivity(), FileBrowser.class), 4);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		});
		
		view.findViewById(R.id.fragment_dismiss_but).setOnClickListener(this);
		// Clicks on the root view and on any id not handled in onClick close the list.
		view.setOnClickListener(this);
		return view;
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(isHidden()){
			return;
		}
		// The list position works as a window index because the adapter copies getAllWindows in
		// the same order.
		MainActivityZDLLQ.getInstance().showWindow(position);
		MainActivityZDLLQ.getInstance().dismissWindowsList();
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		if(isHidden()){
			return true;
		}
		// Long-press opens settings for that window, passing its position as the window index.
		getActivity().startActivity(new Intent(getActivity(), SettingActivity.class).putExtra(SettingActivity.Extra_WindowIndex, position));
		return true;
	}
	
	/**
	 * Gets only windows that were checked and are still open when the dialog is confirmed; the
	 * list may be empty.
	 */
	interface MutiWindowSelectedListener{
		public void onSelected(ArrayList<ZDWindow> windows);
	}
	/**
	 * Every checkbox starts checked except, when showingWindowDefault is false, the one for the
	 * showing window. The positive button reads the same defaultIndexs array given to
	 * setMultiChoiceItems, so the result depends on the dialog writing the user's checks back into
	 * it.
	 */
	private void startChooseWindows(boolean showingWindowDefault,final MutiWindowSelectedListener listener) {
		final List<ZDWindow> allWindows = MainActivityZDLLQ.getInstance().getAllWindows();
		final int size = allWindows.size();
		final String[] items = new String[size];
		final boolean defaultIndexs[] = new boolean[size];
		for (int i = 0; i < size; i++) {
			items[i] = allWindows.get(i).getIndexAndNameForShow(true);
			// the showing window is preselected only when showingWindowDefault is set
			if (!showingWindowDefault && (MainActivityZDLLQ.getInstance().getShowingWindowIndex() == i)) {
				defaultIndexs[i] = false;
			} else {
				defaultIndexs[i] = true;
			}
		}
		BasicDialogBuilder alertDialog = new BasicDialogBuilder(MainActivityZDLLQ.getInstance()).setTitle(R.string.WindowsList_SelectWindow)
				.setMultiChoiceItems(items, defaultIndexs, null).setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<ZDWindow> selectedWindows = new ArrayList<ZDWindow>();
						// The window list is read again on confirm because windows may have been
						// closed while the dialog was open; a checked window no longer in the list
						// is dropped.
						ArrayList<ZDWindow> currentAllWindow = MainActivityZDLLQ.getInstance().getAllWindows();
						for (int i = 0; i < size; i++) {
							if (i < defaultIndexs.length) {
								if (defaultIndexs[i]) {
									ZDWindow chooseWindow = allWindows.get(i);
									if (currentAllWindow.contains(chooseWindow)) {
										selectedWindows.add(chooseWindow);
									}
								}
							}
						}
						listener.onSelected(selectedWindows);
						// Refreshes at once, skipping the time limits, so the list shows the batch
						// result right away.
						refreshWindowList(true);
					}
				});
		alertDialog.create().show();
	}

	@Override
	public void onClick(View v) {
		
		if(isHidden()){
			return;
		}
		switch (v.getId()) {
		case R.id.windows_list_addwindow_but:
			
			MainActivityZDLLQ.getInstance().newWindow();
			break;
		// Close buttons in rows carry their window as a tag, set in getView; this case returns so
		// the list stays open after a close.
		case R.id.window_item_close_btn:
			final Object tag = v.getTag();
			if (tag != null && tag instanceof ZDWindow) {
				final ZDWindow window =  (ZDWindow) tag;
				
				// A window with a running script is closed only after the user confirms it in a
				// dialog.
				if (window.isRunningScript()) {
					new BasicDialogBuilder(MainActivityZDLLQ.getInstance()).setTitle(R.string.Commons_Prompt).setMessage(R.string.WindowsList_RunningScript_SureToClose).setNegativeButton(null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivityZDLLQ.getInstance().closeWindow(window);
						}
					}).create().show();
					
					return;
					
				}
					MainActivityZDLLQ.getInstance().closeWindow(window);
				
			}
			return;
		}
		MainActivityZDLLQ.getInstance().dismissWindowsList();
	}
	
	/**
	 * Holds a copied list of windows, so count and items stay stable between refreshes even if
	 * windows open or close in between.
	 */
	public class WindowsListAdapter extends BaseAdapter {
		
		private ArrayList<ZDWindow> allWindows ;
		@Override
		public void notifyDataSetChanged() {
			// Every refresh takes a new copy before the list view asks for count and items again.
			allWindows = new ArrayList<ZDWindow>(MainActivityZDLLQ.getInstance().getAllWindows());
			super.notifyDataSetChanged();
		};
		
		
		private ArrayList<ZDWindow> getAllwindows () {
			// Filled lazily on first use, as when the list is drawn before any refresh.
			if (allWindows == null) {
				allWindows = new ArrayList<ZDWindow>(MainActivityZDLLQ.getInstance().getAllWindows());	
			}
			return allWindows;
		}
		

		@Override
		public  int getCount() {
			return getAllwindows().size();
		}

		@Override
		public ZDWindow getItem(int position) {
			return getAllwindows().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.fragment_windows_list_item, null);
			}
			ZDWindow window = getItem(position);
			if (window == null) {
				return new View(getActivity());
			}
			String windowName = window.getWindowName();
			final TextView windowNameTv = (TextView) convertView.findViewById(R.id.window_item_name);
			
			windowNameTv.setText(windowName);
			
			TextView windowRunningInfoTv = (TextView) convertView.findViewById(R.id.window_item_scriptrunninginfo);
			// Example text: paused at repeat 2 of 5 on script 1 of 3 gives "(pause label)base
			// label:2/5,list label:1/3".
			if (window.getScriptManager().isRunningScript()) {
				StringBuilder sb = new StringBuilder();
				if (window.getScriptManager().isPause()) {
					sb.append("(").append(getString(R.string.Script_Pause)).append(")");
				}
				sb.append(MyApp.getContext().getString(R.string.Script_Base)).append(":").append(window.getScriptManager().getBaseParam().getNowRepeatCount())
						.append("/").append(window.getScriptManager().getBaseParam().getRepeatCountState()).append(",")
						.append(MyApp.getContext().getString(R.string.Script_List)).append(":").append(window.getScriptManager().getRunningScriptIndexBase1()).append("/").append(window.getScriptManager().size());
				windowRunningInfoTv.setText(sb);
			} else {
				windowRunningInfoTv.setText(null);
			}
			// The name and script line row is hidden only when there is no name and no running
			// script.
			if (windowName == null && !window.getScriptManager().isRunningScript()) {
				((ViewGroup)windowNameTv.getParent()).setVisibility(View.GONE);
			
			}else{
				(  (ViewGroup)windowNameTv.getParent()).setVisibility(View.VISIBLE);
			}
			
			((TextView)convertView.findViewById(R.id.window_item_tv)).setText((position +1)+"." +window.getTitle());
			
			String url = window.getUrl();
			// The URL line is left out for an empty URL, the home page and bundled asset pages.
			if (url != null && url.length() > 0 && !url.equals(ZDWindow.HomeUrl) && !url.startsWith("file:///android_asset/")) {
				((TextView)convertView.findViewById(R.id.window_item_tv2)).setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.window_item_tv2)).setText(url);
			}else{
				((TextView)convertView.findViewById(R.id.window_item_tv2)).setVisibility(View.GONE);
			}
			final View window_close_btn = convertView.findViewById(R.id.window_item_close_btn);
			// The tag lets the shared onClick find this row's window, because convertView is
			// reused for other positions.
			window_close_btn .setTag(window);
			window_close_btn .setOnClickListener(WindowsListFragment.this);
			
			// highlight the currently showing window
			if (MainActivityZDLLQ.getInstance().getShowingWindowIndex() == position) {
				convertView.setBackgroundResource(R.drawable.windowlist_item_bg_outside);
				// Turns 2 dp into pixels, so at density 3.0 the padding is 6 px.
				int pad =(int) (2 * parent.getContext().getResources().getDisplayMetrics().density);
				
				convertView.setPadding(pad ,pad ,pad ,pad);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}
		
	}
}
