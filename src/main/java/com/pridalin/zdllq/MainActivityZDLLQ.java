/*
 * Runs the main screen of a multi-window browser whose windows can also run scripts. It holds a
 * list of ZDWindow objects with exactly one showing window, and it places top bar, web view, menu,
 * window list, script list and bottom bar fragments in one layout. Window callbacks (progress,
 * title, page finished) reach the screen as uiHandler messages that carry the sending window, so
 * work for a window that is no longer showing is dropped. Switching windows copies the old
 * window's WebView cookies into that window's own cookie store and loads the new window's store
 * into CookieManager. On start the window list is restored from the database or from a cache that
 * is saved on pause; the exit dialog can save it back to the database.
 */
package com.pridalin.zdllq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.FrontiaAccount;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.ad.ADConfiger;
import com.pridalin.zdllq.fragments.BottomBarFragment;
import com.pridalin.zdllq.fragments.MenuFragment;
import com.pridalin.zdllq.fragments.ScriptListFragment;
import com.pridalin.zdllq.fragments.TopBarFragment;
import com.pridalin.zdllq.fragments.WebViewFragment;
import com.pridalin.zdllq.fragments.WindowsListFragment;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.AppLifeHelper;
import com.pridalin.zdllq.utils.AppVersionUpdater;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.BookmarkDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.WeakHandler;
import com.pridalin.zdllq.views.ResizeLayout;
import com.pridalin.zdllq.views.ShadowView;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWebCoreHelper;
import com.pridalin.zdllq.window.ZDWebView;
import com.pridalin.zdllq.window.ZDWindow;
import com.pridalin.zdllq.window.ZDWindowCacheHelper;

import java.util.ArrayList;
import java.util.List;

import net.youmi.android.AdManager;
import net.youmi.android.normal.spot.SpotManager;
import net.youmi.android.normal.video.VideoAdManager;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsChangeNotify;
import net.youmi.android.offers.PointsManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 主界面
 */
public class MainActivityZDLLQ extends ParentActivity implements PointsChangeNotify {

	/**
	 * Set in onCreate to the latest instance and read by callbacks and dialogs through
	 * getInstance(); it is null until the first onCreate.
	 */
	private static MainActivityZDLLQ INSTANCE ;
	public static MainActivityZDLLQ getInstance() {
		return INSTANCE;
	}
	// 最后一个激活的窗口
	public static final String ActivedWindowIndex = "last_actived_window";

	/**
	 * The limits are kept as strings because they are both parsed in getLimitWindowCount and
	 * joined into the limit-reached message.
	 */
	private static final String MaxWindowCountNormal = "3";
	private static final String MaxWindowCountVip = "80";
	/**
	 * Written true only when the exit dialog is confirmed with its checkbox ticked; initWindow
	 * reads it to choose toast or dialog, then removes it.
	 */
	private static final String Key_IsNormalExit = "isNormalExit";

	// 布尔变量：是否在新窗口中打开
	public static final String Extra_isNewWindow = "isNewWindow";

	// 界面消息
	public static final int Message_Progress_Loading = 2;
	/**
	 * These codes are the what values handled by uiHandler; senders put the ZDWindow in obj so
	 * that the handler can discard messages for windows that are no longer shown.
	 */
	public static final int Message_Progress_Finish = 3;
	public static final int Message_TitleChange = 4;
	public static final int Message_NewPageHTMLFinish = 5;
	public static final int Message_NewPageAllFinish = 6;
	public static final int Message_RefreshPageForce = 7;
	public static final int Message_ClearPageDraw = 8;

	// 请求码
	public static final int Requst_LoadBookmarkHistory = 1;
	/**
	 * onActivityResult treats both request codes the same way: it reads a URL and a new-window
	 * flag from the result intent.
	 */
	public static final int Requst_InputSite = 2;

	/**
	 * List order is the order shown in the window list; the showing window's index in it is stored
	 * under ActivedWindowIndex. getAllWindows hands out copies, and initWindow may replace the
	 * whole list with restored windows.
	 */
	private ArrayList<ZDWindow> allWindows = new ArrayList<ZDWindow>(); // 全部窗口列表
	/**
	 * Changed only by initWindow, newWindowImpl, showWindow and closeWindow; each of these then
	 * calls noticeShowingWindowChange so the fragments and cookies follow.
	 */
	private ZDWindow showingWindow = null; // 正在显示的窗口

	private ResizeLayout rootLayout; // 根布局
	private View topBar; // 上方的Bar
	private ViewGroup centerContentFront; // 中部内容层
	private ShadowView shadowView; // 阴影
	private ProgressBar fullscreenProgressBar;

	private FragmentManager fm; // Fragment主管类

	private TopBarFragment topBarFragment = null; // topbar
	private WebViewFragment webviewFragment = null; // webview
	private MenuFragment menuFragment = null; // 主菜单
	private ScriptListFragment scriptListFragment = null; // 脚本列表
	private BottomBarFragment bottomBarFragment = null; // 底部bar
	private WindowsListFragment windowsListFragment = null; // 窗口列表
	public TopBarFragment getTopBarFragment() {
		return topBarFragment;
	}
	public BottomBarFragment getBottomBarFragment() {
		return bottomBarFragment;
	}
	public ScriptListFragment getScriptListFragment() {
		return scriptListFragment;
	}
	public ProgressBar getFullScreenProgressBar() {
		return fullscreenProgressBar;
	}

	/**
	 * Set by checkFullScreen; landscape counts as full screen, and while true the top bar is
	 * hidden without waiting for a page to finish loading.
	 */
	private boolean isFullScreen; // 是否全屏

	/**
	 * Non-null only while a partial wake lock is held; see setAllowSystemSleep.
	 */
	private PowerManager.WakeLock wakeLock; // 休眠锁


	// 正在连接服务的标记
	private boolean isConnectingService = false;
	// 服务连接状态监听器
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Only lowers the flag, so a later bindService call will bind again; onServiceConnected
		// raises it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isConnectingService = false;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isConnectingService = true;
		}
	};
	// 连接脚本运行进程
	private boolean bindService(){
		// The flag is raised before binding, so a second call returns false without binding again
		// until onServiceDisconnected lowers it.
		if(isConnectingService){
			return false;
		}else{
			isConnectingService = true;
			Intent service = new Intent(this, RunScriptService.class);
			// BIND_AUTO_CREATE creates the service if it is not running; initMe has already
			// started it with startService.
			return bindService(service, serviceConnection, this.BIND_AUTO_CREATE );
		}
	}

	/**
	 * Every UI change caused by a window's loading passes through this handler on the main thread;
	 * it is a WeakHandler built with this activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new WeakHandler(this) {
		@Override
		public void handleMessage(android.os.Message msg) {
			// 如果改变了，在消息过来时不是当前显示的窗口了。消息丢弃
			if(msg.obj instanceof ZDWindow && msg.obj != showingWindow){
				// A message whose obj is a window other than the showing one is stale because the
				// user switched windows. Messages with no window in obj, such as
				// Message_ClearPageDraw sent empty, are not filtered.
				return;
			}
			switch (msg.what) {
			case Message_Progress_Loading:// “正在加载”信息回调
				if(!isFullScreen){
					showTopBar(false);
				}
				int progress = msg.arg1;
				// The thresholds split the loading range: progress 30 shows the stop button and
				// the progress bar and sets 30; progress 60 only shows the bar and sets it;
				// progress 85 only updates the value.
				if(progress <= 40){
					bottomBarFragment.showStopBtn(); // 显示停止加载的按钮
				}
				if(progress < 70){
					topBarFragment.setProgressVisibility(View.VISIBLE);
				}
				topBarFragment.setProgress(progress);
				break;
			case Message_Progress_Finish:// 停止加载的消息
				// Sent by noticeProgressChange when progress is 0 or at least 100.
				bottomBarFragment.dismissStopBtn();
				topBarFragment.setProgressVisibility(View.INVISIBLE);
				break;
			case Message_TitleChange:
				// Sent by noticeRefreshNowPage while a script is running and playing, so the title
				// updates at once while binding the page waits 300 ms.
				topBarFragment.refreshNowPageFavState();
				if(topBarFragment != null)
					topBarFragment.setTitle(showingWindow.getTitle());
				break;
			case Message_RefreshPageForce:
				// Passing true forces the fragment to rebind even the same window; sent by
				// noticeScriptPauseOrStop.
				webviewFragment.bindWindow(showingWindow, true);
				break;
			case Message_NewPageHTMLFinish:
				// The back, forward and home buttons follow the showing window's history each time
				// a page's HTML is ready.
				bottomBarFragment.changeBackBtnEnable(showingWindow.canGoback());
				bottomBarFragment.changeForwardBtnEnable(showingWindow.canGoForward());
				bottomBarFragment.changeHomeBtnEnable(showingWindow.canGoHome());
				// While paused the page is not bound: the WebView is cleared and the stop button
				// removed; onResume later calls noticeRefreshNowPage, which sends this message
				// again and binds the page.
				if(isPause){
					getWebView().clearView();
					bottomBarFragment.dismissStopBtn();
				}else{
					webviewFragment.bindWindow(showingWindow);
				}
				topBarFragment.refreshNowPageFavState();
				if(topBarFragment != null)
					topBarFragment.setTitle(showingWindow.getTitle());
				break;
			case Message_NewPageAllFinish:// 网页全部加载完成
				// Sent 100 ms after noticeWebviewLoadFinish sets progress to 100; the top bar goes
				// away at once, without the slide animation.
				hideTopBar(false);
				bottomBarFragment.dismissStopBtn();
				topBarFragment.setProgressVisibility(View.INVISIBLE);
				break;
			case Message_ClearPageDraw:
				// Sent by noticeRefreshNowPage when it drops a pending HTML-finish message, so the
				// old page is not left drawn; failures are only logged.
				try {
					webviewFragment.getWebview().clearView();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	public Handler getUiHandler() {
		return uiHandler;
	}

	/**
	 * Set in onResume and onPause; checked by the handler, the resize listener,
	 * addCookiesToWebview and the leave-mode runnable.
	 */
	private boolean isPause = false;
	/**
	 * Raised by finish and onDestroy; the app-pause listener registered in initMe skips saving
	 * windows once it is set.
	 */
	boolean isDestroy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before initMe because newWindowImpl, reachable from initWindow, builds its tip
		// dialog on getInstance().
		INSTANCE = this;

		// ResizeLayout reports size changes; initViews uses them to hide the bottom bar when the
		// soft keyboard appears.
		rootLayout = (ResizeLayout)View.inflate(this, R.layout.activity_main_zdllq, null);
		setContentView(rootLayout);

		initMe(); // 初始化
		// Counts every creation of this activity; mayAskPraiseMe compares the count with a
		// threshold.
		increaseLaunchAppTime();
	}
	// 初始化方法，主要是数据初始化
	private void initMe(){
		// 启动脚本执行服务
		try {
			// If starting the service fails the error is logged and setup continues; bindService
			// later binds to the same service.
			startService(new Intent(this, RunScriptService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 初始化百度接口
		initFrontia();

		// The fragment manager must exist before initViews, which adds or finds every fragment
		// through it.
		fm = getSupportFragmentManager();

		// 初始化Cookie管理器
		CookieSyncManager.createInstance(this);

		// Views and fragments must exist before initWindow, because restoring or creating a window
		// notifies the fragments at once.
		initViews(); // 初始化界面
		initWindow(); // 初始化窗口
		initAD();
		//5秒后检查更新
		getUiHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The update check runs 5000 ms after start, posted on uiHandler so it runs on the
				// main thread.
				AppVersionUpdater.checkUpdate(MainActivityZDLLQ.this, true);
			}
		}, 5000);

		// 启动时，检查是否是需要打开脚本了，如果是，打开
		scriptListFragment.openFile(getIntent());

		// Binding follows openFile so a script file passed in the launch intent is handled first.
		bindService();// 连接脚本运行服务

		// 生命周期监听，应用退到后台时保存窗口信息
		AppLifeHelper.addAppLifeListener(this, new AppLifeHelper.LifeListener() {
			// Whenever the app goes to the background every window is saved with save(true),
			// unless the activity is finishing.
			@Override
			public void onAppResume(Activity activity) {
			}
			@Override
			public void onAppPause() {
				if(! isDestroy)
					saveAllWindowInfoInBg();
			}
		});
	}

	/** 初始化百度API */
	private void initFrontia() {
		// Frontia.init returns whether it succeeded; the logged-in user is restored only then, and
		// otherwise only an error is logged.
		boolean isInited = Frontia.init(getApplicationContext(),"YOUR_BAIDU_API_KEY");
		if(isInited){
			// Runs only after a successful init, since it depends on the Frontia account state.
			AccountHelp.initLogedUser();
		}else{
			Log.e("fax","init frontia fail");
		}
	}

	// 初始化广告的设置
	private void initAD(){
		// The current account id, if any, becomes the offers user id; any exception is swallowed
		// so ad setup goes on without it.
		try {
			FrontiaAccount acc = Frontia.getCurrentAccount();
			if(acc != null)
				OffersManager.getInstance(this).setCustomUserId(acc.getId());
		} catch (Exception e) {}

		AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", false,false);
		OffersManager.getInstance(this).registerToWx("YOUR_WEIXIN_APP_ID");
		// Registering this activity makes onPointBalanceChange receive point balance changes;
		// onDestroy unregisters it.
		PointsManager.getInstance(this).registerNotify(this);
		
		// The first AppConnect call passes the app id and a channel name; later calls use the
		// context-only getInstance.
		AppConnect.getInstance("YOUR_WAPS_APP_ID","WAPS",this);
		AppConnect.getInstance(this).setWeixinAppId("YOUR_WEIXIN_APP_ID", this);
		AppConnect.getInstance(this).setCrashReport(false);
		AppConnect.getInstance(this).setPointsCache(false);
		
        // Ad settings, including the limits used by canNewAWindow, are loaded after the SDKs are
        // set up.
        ADConfiger.initADInfo(this);
	}

	/**
	 * A showing interstitial ad takes the back press and is hidden; only otherwise does the
	 * default back handling run.
	 */
	@Override
	public void onBackPressed() {
		//如果插屏广告在显示，就关闭它
        if (SpotManager.getInstance(this).isSpotShowing())
        	SpotManager.getInstance(this).hideSpot();
        else
        	super.onBackPressed();
	}



	/**
	 * For example a balance of 5 spends all 5 points, while a balance of exactly 2 or less is left
	 * alone.
	 */
	@Override
	public void onPointBalanceChange(float power) {
		// 积分超过2时，扣除全部积分
		if(power <= 2){
			return;
		}
		PointsManager.getInstance(this).spendPoints(power);
	}

	// 初始化窗口列表
	private void initWindow(){
		// 首先从数据库中获取以前保存的窗口列表
		ArrayList<ZDWindow> tempAllWindows = null;
		// A database failure leaves the list null, which makes the cache fallback below run.
		try {
			DbAdapter db = DbAdapter.getInstanse(this);
			db.open();
			tempAllWindows = db.fetchWindows();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 获取缓存的窗口列表
		if(tempAllWindows == null){
			// Reads the windows cached by saveAllWindowInfoInBg on pause and clears that cache in
			// the same call.
			tempAllWindows = ZDWindowCacheHelper.fetchCachedWindowsAndClearCache();
		}

		// 如果已经保存了上一次的窗口信息，那就尝试取出回复起来
		if(tempAllWindows != null && tempAllWindows.size() > 0){
			allWindows = tempAllWindows;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored index is clamped to the restored list: with 3 windows a stored 5 becomes
			// 2 and a stored -1 becomes 0.
			int lastActivedWindow = sp.getInt(ActivedWindowIndex, 0);
			if(lastActivedWindow < 0) lastActivedWindow = 0;
			if(lastActivedWindow >= tempAllWindows.size()) lastActivedWindow = tempAllWindows.size() - 1;
			showingWindow = tempAllWindows.get(lastActivedWindow);
			// 恢复窗口后，显示恢复成功，如果是非正常退出的，还要显示是否需要购买高级以后每次保存打开的窗口
			if(sp.getBoolean(Key_IsNormalExit, false)){
				Toast.makeText(this, R.string.Commons_RestoreWindowSuc, Toast.LENGTH_SHORT).show();
			}else{
				BasicDialogBuilder build = new BasicDialogBuilder(this)
					   .setTitle(R.string.Commons_Prompt)
					   .setMessage(R.string.Commons_RestoreWindowAfterKilled)
					   .setPositiveButton(null);
				// The VIP button is added only when AccountHelp.isLostLoginVip() returns false.
				if(! AccountHelp.isLostLoginVip()){
					build.setNegativeButton("获取VIP", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AccountHelp.openAccountActivity(MainActivityZDLLQ.this);
						}
					});
				}
				build.create().show();
			}
			// Removing the flag means the next start counts as an abnormal exit unless the exit
			// dialog sets it again.
			sp.edit().remove(Key_IsNormalExit).commit();
			// Null is passed because there is no previous window whose cookies need saving.
			noticeShowingWindowChange(null);
			noticeWindowsCountChange();
		}
		// 然后分析当前意图是否是需要启动新窗口。
		// 如果要，就启动它。如果不需要的话。要保证窗口数大于0
		String url = getUrlFromIntent(getIntent());
		// A null URL means the intent had no data or pointed at a script file; if nothing was
		// restored a blank window is made so the list is never empty after startup.
		if(url == null){
			if(allWindows.size() == 0){
				newWindow();
			}
		}else{
			newWindow(url);
		}
	}

	private void initViews(){

		// android.R.id.progress is the full-screen progress bar found in the main layout.
		fullscreenProgressBar = (ProgressBar)findViewById(android.R.id.progress);
		topBar = findViewById(R.id.top_bar);
		shadowView = (ShadowView)findViewById(R.id.shadow_View);
		centerContentFront = (ViewGroup)findViewById(R.id.center_context_front);

		// One transaction adds all fragments. Each is first looked up by tag so that fragments the
		// manager already holds are reused instead of added twice.
		FragmentTransaction transaction = fm.beginTransaction();

		topBarFragment = (TopBarFragment)(fm.findFragmentByTag("topbar"));
		if(topBarFragment == null){
			topBarFragment = new TopBarFragment();
			transaction.add(R.id.top_bar, topBarFragment,"topbar");
		}

		webviewFragment = (WebViewFragment)(fm.findFragmentByTag("webview"));
		if(webviewFragment == null){
			webviewFragment = new WebViewFragment();
			transaction.add(R.id.center_context, webviewFragment,"webview");
		}

		scriptListFragment = (ScriptListFragment)(fm.findFragmentByTag("scriptlist"));
		if(scriptListFragment == null){
			scriptListFragment = new ScriptListFragment();
			transaction.add(R.id.center_context_front_script, scriptListFragment,"scriptlist");
		}

		menuFragment = (MenuFragment)(fm.findFragmentByTag("menu"));
		if(menuFragment == null){
			menuFragment = new MenuFragment();
			transaction.add(centerContentFront.getId(), menuFragment,"menu");
		}
		// The menu and the window list start hidden; showMenu and showWindowsList later reveal
		// them with animations.
		transaction.hide(menuFragment);

		windowsListFragment = (WindowsListFragment)(fm.findFragmentByTag("windowlist"));
		if(windowsListFragment == null){
			windowsListFragment = new WindowsListFragment();
			transaction.add(centerContentFront.getId(), windowsListFragment,"windowlist");
		}
		transaction.hide(windowsListFragment);

		bottomBarFragment = (BottomBarFragment)(fm.findFragmentByTag("bottombar"));
		if(bottomBarFragment == null){
			bottomBarFragment = new BottomBarFragment();
			transaction.add(R.id.bottom_bar, bottomBarFragment,"bottombar");
		}

		transaction.commit();

		// A change in height with the same width is treated as the soft keyboard opening or
		// closing; changes while paused are ignored and any exception is swallowed.
		rootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void onResize(int w, int h, int oldw, int oldh) {
				if (w == oldw) { // 如果宽度没变。那就是伸缩了高度。是由于键盘出现而调整的
					if (isPause) {
						return;
					}
					try {
						// Growth of any size shows the bar again, but hiding needs a shrink of
						// more than 60 dp: a 40 dp shrink leaves the bar as it is.
						if (h - oldh > 0) { // 也就是键盘消失了。显示下边栏
							if (bottomBarFragment.isHidden()) {
								FragmentTransaction transaction = fm.beginTransaction();
								// Zero animations make the bar appear or vanish at once.
								transaction.setCustomAnimations(0, 0);
								transaction.show(bottomBarFragment);
								transaction.commit();
							}

						} else if (h - oldh < -MyApp.convertDpi(60)) { // 键盘出现了，隐藏下边栏
							if (!bottomBarFragment.isHidden()) {
								FragmentTransaction transaction = fm.beginTransaction();
								transaction.setCustomAnimations(0, 0);
								transaction.hide(bottomBarFragment);
								transaction.commit();
							}
						}
					} catch (Exception e) {
					}
				}
			}

		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// openFile returns true when the intent opened a script file; only otherwise is the data
		// treated as a URL for a new window.
		if(! scriptListFragment.openFile(intent)){
			String url = getUrlFromIntent(intent);
			if(url != null){//兼容新开窗口的情况，有Url就新建一个窗口。
				newWindow(url);
			}
		}

		// An ActivedWindowIndex extra selects a window; the default -1 leaves the showing window
		// unchanged.
		int lastWinIndex = intent.getIntExtra(ActivedWindowIndex, -1);
		if(lastWinIndex >= 0)
			showWindow(lastWinIndex);

	};

	// 从一个启动参数中获取到url
	private String getUrlFromIntent(Intent intent){
		// A file URI with one of the listed script or package endings gives null so it is never
		// loaded as a page; any other data goes through getFixedUrl. Exceptions also give null.
		try {
			Uri u = intent.getData();
			if(u != null){
				if("file".equals(u.getScheme())){
					String path = u.getPath();
					if(path.endsWith(".enc2") || //如果是打开raw文件，
							path.endsWith(".zdpk") || path.endsWith(".zdp") || //或是脚本包文件
							path.endsWith(".zds") || path.endsWith(".ats.txt") //或是单脚本文件
							){
						return null;
					}
				}
				return ZDWebCoreHelper.getFixedUrl(intent.getDataString()); //最后才是当成网址来处理
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes return the target URL in the result intent's data and optionally the
		// new-window flag.
		if (resultCode == Activity.RESULT_OK) {
			if ((requestCode == Requst_LoadBookmarkHistory)
					|| requestCode == Requst_InputSite) {
				final boolean isNewWindow = data.getBooleanExtra(
						Extra_isNewWindow, false);
				final String url = getUrlFromIntent(data);
				if (url != null && url.length() != 0) {
					// The action runs 200 ms later on uiHandler and reads the showing window at
					// that time; JavaScript URLs go straight to the WebView, and other URLs go
					// through the window's clickEnterSite.
					getUiHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(isNewWindow){
								newWindow(url);
								return;
							}
							if (ZDWebCoreHelper.isJsUrl(url)) {
								getWebView().loadUrl(url);
							} else {
								getShowingWindow().clickEnterSite(url);
							}
						}
					}, 200);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any exception from saving state is logged and not rethrown.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 将所有窗口信息全部放入缓存
	public void saveAllWindowInfoInBg(){
		// Iterates over a copy from getAllWindows; save(true) writes to the cache that onResume
		// clears and initWindow reads as a fallback.
		for(ZDWindow win : getAllWindows()){
			win.save(true);
		}
	}
	// 清空缓存的窗口信息，但是不影响窗口列表中的内容
	private void clearAllCachedWindowInfo(){
		// Called from onResume: once the app is back in front the cached copy is discarded, and
		// the list in memory is left as it is.
		ZDWindowCacheHelper.clearCachedWindow();
	}

	public boolean isPause() {
		return isPause;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Clearing isPause first lets the handler bind pages again when the refresh at the end of
		// this method arrives.
		isPause = false;
		// Restarts the 5-minute leave-mode countdown.
		updateWaitLeaveMode(true);
		CookieSyncManager.getInstance().startSync();
		VideoAdManager.getInstance(this).onResume();
		getWebView().onResumeComp(); // 恢复webview
		setAllowSystemSleep(true); // the sleep lock taken in onPause is for the background only

		// Orientation may have changed while paused, so full-screen state and the top bar are
		// checked again.
		checkFullScreen();
		topBarFragment.refreshNowPageFavState();
		clearAllCachedWindowInfo();

		// Rebinds the page that the handler skipped binding while paused.
		noticeRefreshNowPage(showingWindow); // 刷新当前网页

	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		// Passing false only cancels the leave-mode countdown.
		updateWaitLeaveMode(false);
		CookieSyncManager.getInstance().stopSync();
		VideoAdManager.getInstance(this).onPause();
		// After the WebView is paused, the showing window's index is stored under
		// ActivedWindowIndex for initWindow; getWindowIndex gives -1 if the window is not listed,
		// and initWindow clamps that to 0.
		getWebView().onPauseComp(); // 暂停webview

		// 记录当前窗口为上次活动窗口
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(ActivedWindowIndex, getShowingWindowIndex()).commit();

		// 如果设置了禁止休眠，程序退到后台且有脚本在运行时，阻止系统休眠
		if(SettingActivity.isDisableSystemSleep())
			setAllowSystemSleep(false);

		SpotManager.getInstance(this).onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		SpotManager.getInstance(this).onStop();
	}

	public boolean isDestroy() {
		return isDestroy;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the activity destroyed before the WebView and ad managers are torn down.
		isDestroy = true;

		getWebView().destroy(); // 销毁webview

		MyUtils.noticeClear(this); //清空通知

		OffersManager.getInstance(this).onAppExit();

		VideoAdManager.getInstance(this).onDestroy();
		PointsManager.getInstance(this).unRegisterNotify(this);
		SpotManager.getInstance(this).onDestroy();
		AppConnect.getInstance(this).close();
		
		// 恢复允许系统休眠
		setAllowSystemSleep(true);

		// The script service is stopped and then the whole process exits, so nothing of this
		// activity survives onDestroy.
		stopService(new Intent(this, RunScriptService.class));
		System.exit(0);
	}

	@Override
	public void finish() {
		// Raising the flag here stops the app-pause listener from saving windows to the cache
		// while the app exits.
		super.finish();
		isDestroy = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		checkFullScreen();
	}

	// 设置程序是否允许系统休眠。
	@SuppressLint("Wakelock")
	public void setAllowSystemSleep(boolean isEnable){
		// True releases and forgets a held lock and does nothing when none is held; false may take
		// a lock, as the note below says.
		if(isEnable){
			if(wakeLock != null){
				wakeLock.release();
				wakeLock = null;
			}
		}else if(wakeLock == null && isSomeWindowsRunningScript()){
			// A lock is taken only when none is held and some window is running a script;
			// onResume and onDestroy release it.
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; the class's
			// simple name is the lock tag.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,getClass().getSimpleName());
			wakeLock.acquire();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Each call lowers MaxPageCache by one while it is above 2 and trims every window to the
		// new size. From 5 it drops to 4 and the low-memory toast shows; from 6 it drops to 5 and
		// no toast shows; at 2 it stays 2 and the toast shows.
		try {
			// 清除网页缓存
			getWebView().freeMemory();
			// 减少缓存条数
			if (SettingActivity.MaxPageCache > 2) {
				SettingActivity.MaxPageCache--;
				for (ZDWindow win : allWindows) {
					win.checkPagesSize();
				}
			}
			// 如果缓存条数过低，提示内存不足
			if (SettingActivity.MaxPageCache <= 4) {
				Toast.makeText(this, R.string.Commons_NoticeLowMemory,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}


	@Override
	protected boolean checkFullScreen() {
		// The parent's setting result is overridden to true in landscape.
		isFullScreen = super.checkFullScreen();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			isFullScreen = true;
		topBarFragment.setFullScreen(isFullScreen);
		if(isFullScreen){
			hideTopBar(false);
			// Creating and dismissing an empty dialog at once happens only on SDK 10 and below.
			if(Build.VERSION.SDK_INT <= 10){//修复10以下版本全屏后再非全屏出现的问题
				final AlertDialog dilog = new AlertDialog.Builder(this).create();
				dilog.show();
				dilog.dismiss();
			}
		}
		return isFullScreen;
	}

	// 根据设置来启用或禁用图片加载
	public void checkImageLoad() {
		// The "setting_imageload" preference defaults to true, so images load unless the user
		// turned them off.
		SharedPreferences sp = PreferenceManager
		.getDefaultSharedPreferences(this);
		boolean isloadImage = sp.getBoolean(
				"setting_imageload", true);
		getWebView().getSettings().setLoadsImagesAutomatically(isloadImage);
	}



	// 打开当前页面的详细信息的界面
	public void openPageInfo() {
		// The page info screen is filled from the showing window's current page when the
		// CommonActivity finishes creating; the home URL is shown as "about:start".
		CommonActivity.startMe(this, R.layout.pageinfo_layout, new CommonActivity.CommonActivityListener() {
			@Override
			public void onCreateFinish(CommonActivity activity) {
				ZDPage nowPage = MainActivityZDLLQ.getInstance().getShowingWindow().getNowPage();
				((TextView)activity.findViewById(R.id.PageInfo_Name)).setText(nowPage.getTitle());
				String url = nowPage.getUrl();
				if(url.equals(ZDWindow.HomeUrl)){
					url = "about:start";
				}
				((TextView)activity.findViewById(R.id.PageInfo_Address)).setText(url);
				((EditText)activity.findViewById(R.id.PageInfo_Source)).setText(nowPage.getHtml());
			}
		});
	}




	// 用户点击添加书签按钮，弹出添加对话框
	// 如果url为空或是主页，返回false
	public boolean showAddBookmarkDialog() {
		// Only a non-empty URL other than the home URL can be bookmarked; the favourite star is
		// refreshed when the dialog closes, whatever the user chose.
		if(showingWindow.getUrl() != null && showingWindow.getUrl().length() > 0 && !showingWindow.getUrl().equals(ZDWindow.HomeUrl)){
			new BookmarkDialogBuilder(this, -1,showingWindow.getTitle(), showingWindow.getUrl())
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					topBarFragment.refreshNowPageFavState();
				}
			})
				.create().show();
			return true;
		}else{
			return false;
		}
	}

	// 移除当前网址对应的书签
	public boolean removeNowPageBookmark(){
		// The bookmark id is looked up by the showing window's URL and then deleted; any database
		// exception makes the result false.
		try {
			DbAdapter db = DbAdapter.getInstanse(this);
			db.open();
			long id = db.getBookmarkIdFromUrl(showingWindow.getUrl()); // 首先查找有没有这个url对应的id
			boolean isRemove = db.deleteBookmark(id);// 执行删除操作
			db.close(); // 关闭数据库
			return isRemove;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 显示Menu
	public void showOrDismissMenu(){
		// showMenu returns false when the menu is already visible, and that case falls through to
		// hiding it, so one call toggles.
		if(! showMenu()){
			dismissMenu();
		}
	}
	private boolean showMenu(){
		try {
			// A menu not yet added is added; one that is added but hidden is shown. Both paths
			// also bring in the top bar and the shadow; an exception returns false.
			if (!menuFragment.isAdded()) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.show_totop, R.anim.dismiss_tobottom);
				transaction.add(centerContentFront.getId(), menuFragment);
				transaction.commit();
				showTopBar(true);
				shadowView.fadeIn();
				return true;
			}
			if(menuFragment.isHidden()){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.show_totop, R.anim.dismiss_tobottom);
				transaction.show(menuFragment);
				transaction.commit();
				showTopBar(true);
				shadowView.fadeIn();
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	// 隐藏Menu
	public boolean dismissMenu(){
		try {
			// Hiding the menu also tries to slide the top bar away, which hideTopBar skips while
			// the page is still loading outside full screen.
			if(!menuFragment.isHidden()){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.show_totop, R.anim.dismiss_tobottom);
				transaction.hide(menuFragment);
				transaction.commit();
				hideTopBar(true);
				shadowView.fadeOut();
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	// 显示WindowsList
	public void showOrDismissWindowsList(){
		if(! showWindowsList()){
			dismissWindowsList();
		}
	}
	public boolean showWindowsList(){
		try {
			// A hidden list is shown and its items are refreshed 100 ms later, after the show has
			// been committed.
			if(windowsListFragment.isHidden()){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.show_totop, R.anim.nochange_alpha);
				transaction.show(windowsListFragment);
				transaction.commit();
				getUiHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						windowsListFragment.refreshWindowList(true);
					}
				}, 100);// 显示之后刷新一次列表
				shadowView.fadeIn();
				return true;
			}
			// An added and visible list reaches this check and gets false, which lets
			// showOrDismissWindowsList hide it.
			if (!windowsListFragment.isAdded()) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.show_totop, R.anim.nochange_alpha);
				transaction.add(centerContentFront.getId(), windowsListFragment);
				transaction.commit();
				shadowView.fadeIn();
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	// 隐藏WindowsList
	public boolean dismissWindowsList(){
		try {
			// Uses the mirror animations of showWindowsList and fades the shadow out; false means
			// it was already hidden.
			if(!windowsListFragment.isHidden()){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.nochange_alpha, R.anim.dismiss_tobottom);
				transaction.hide(windowsListFragment);
				transaction.commit();
				shadowView.fadeOut();
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	// 显示Topbar，是否创建动画
	public void showTopBar(boolean isInAnim){
		// Returns early when the bar is already visible, so the slide-in animation never replays
		// on a shown bar.
		if(!topBarFragment.isHidden()) return;

		try {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.show(topBarFragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isInAnim) {
			// The bar slides down from minus the WebView's hidden-title height to its place over
			// 300 ms.
			int height = getWebView().getHideTitleHeight();
			TranslateAnimation ta = new TranslateAnimation(0, 0, -height, 0);
			ta.setDuration(300);
			topBar.startAnimation(ta);
		}
	}
	// 隐藏topbar，是否创建隐藏动画
	public void hideTopBar(boolean isAnim) {
		// Without animation the bar is removed at once, even while loading.
		if(!isAnim){
			removeTopBar();
			return;
		}
		// 如果需要隐藏。并且那个窗口在加载且不是全屏。则暂时先不隐藏
		if(showingWindow.isLoading() && (! isFullScreen))
			return;
		// The bar slides up by the hidden-title height over 300 ms and is hidden when the
		// animation ends.
		int height = getWebView().getHideTitleHeight();
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -height);
		ta.setDuration(300);
		topBar.startAnimation(ta);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				removeTopBar();
			}
		});
	}
	// 移除Topbar
	private void removeTopBar(){
		// Hides the fragment only if it is visible; errors in the transaction are logged.
		if(topBarFragment.isHidden()) return;
		try {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.hide(topBarFragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	// 隐藏底部额外的Layout
	public void hideBottomBarExtra(){
		// The extra area holds at most one view, because showBottomBarExtra clears it before
		// adding.
		FrameLayout bottomBarExtra = (FrameLayout)findViewById(R.id.bottom_bar_extra);
		bottomBarExtra.removeAllViews();
		bottomBarExtra.setVisibility(View.GONE);
	}
	// 显示底部额外的Layout
	public void showBottomBarExtra(View view){
		FrameLayout bottomBarExtra = (FrameLayout)findViewById(R.id.bottom_bar_extra);
		bottomBarExtra.removeAllViews();
		bottomBarExtra.addView(view);
		bottomBarExtra.setVisibility(View.VISIBLE);
	}


	// 刷新脚本基础参数界面，未就绪时延迟刷新
	public void refreshBaseParamView(){
		// If the container is not ready it retries once after 300 ms, with no second null check.
		if(scriptListFragment.getScriptBaseContain() != null)
			scriptListFragment.getScriptBaseContain().refreshView();
		else
			getUiHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scriptListFragment.getScriptBaseContain().refreshView();
				}
			}, 300);
	}

	/** 刷新界面上的列表数据
	 * @param isRefreshData 是否刷新数据列表数据
	 */
	public void refreshScriptListView(boolean isRefreshData) {
		// True reloads the list data, false only redraws the current data.
		scriptListFragment.refreshScriptList(isRefreshData);
	}

	public void showScriptListFragment(){
		scriptListFragment.show();
	}

	public void hideScriptListFragment(){
		scriptListFragment.hide();
	}

	public boolean isScriptListFragmentShowed(){
		return scriptListFragment.isShowed();
	}

	// 获取webview
	public ZDWebView getWebView(){
	    // All page operations here go to the WebViewFragment's single ZDWebView, which every
	    // window shares.
	    return webviewFragment.getWebview();
	}

	// 通知窗口改变
	public void noticeShowingWindowChange(ZDWindow previousWindow){
		// The order matters: the previous window's WebView cookies are saved before CookieManager
		// is reset for the new window, then page, progress, name, record view and script views are
		// refreshed. Null as previous skips the save step.
		if(webviewFragment == null)
			webviewFragment = new WebViewFragment();

		// 保存之前的窗口的cookeie信息
		if(previousWindow != null)
			sycnWebviewCookieToWindow(previousWindow, previousWindow.getUrl());
		// 更新当前窗口的cookie信息到webview
		// 因为可能是新窗口，所以必须强制update到webview，将cookeistore的信息同步过来
		sycnShowingWindowCookiesToWebView();

		noticeRefreshNowPage(showingWindow); // 刷新当前网页
		noticeProgressChange(showingWindow);// 设置加载进度
		noticeWindowNameChange();//刷新窗口名称
		refreshRecordView();
		refreshBaseParamView();
		refreshScriptListView(true);
	}


	// 将当前窗口的cookie同步到webview中
	private ZDWindow preSycnCookieWindow = null;
	private void sycnShowingWindowCookiesToWebView(){
		// Skipped when the user turns cookie syncing off, or when a sync for this same window is
		// already pending.
		if(SettingActivity.isPreventSyncCookie())
			return;
		if(preSycnCookieWindow == showingWindow)
			return;
		preSycnCookieWindow = showingWindow;

		// All WebView cookies are removed first; any pending sync run is cancelled so only one
		// chain runs, and the copy starts 50 ms later.
		CookieManager.getInstance().removeAllCookie();
		getUiHandler().removeCallbacks(syscCookieRun);
		getUiHandler().postDelayed(syscCookieRun, 50);// 延迟同步，等旧cookie清除
	}
	private Runnable syscCookieRun =  new Runnable() {
			@Override
			public void run() {
				try {
					CookieManager cookieManager = CookieManager.getInstance();
					// While CookieManager still reports cookies they are removed again and checked
					// after 100 ms; once empty, and only if the showing window is still the one
					// marked for syncing, each cookie in its store is written back and the mark is
					// cleared.
					if(cookieManager.hasCookies()){
						cookieManager.removeAllCookie(); // 有旧的cookie。先移除所有的
						getUiHandler().postDelayed(syscCookieRun, 100);//100毫秒之后移除干净。再次检查
					}else if(preSycnCookieWindow == showingWindow){
						List<Cookie> cookies = preSycnCookieWindow.getCookieStore().getCookies();
						for(int i = 0,count = cookies.size() ; i < count ; i ++){
							Cookie cookie = cookies.get(i);
							// parseCookie gives a pair of domain and cookie string, or null for a
							// cookie it cannot convert; the domain is turned into a URL for
							// setCookie.
							String[] urlAndCookieString = ZDWebCoreHelper.parseCookie(cookie);
							if(urlAndCookieString != null){
								cookieManager.setCookie(ZDWebCoreHelper.getUrlFormCookieDomain(urlAndCookieString[0]), urlAndCookieString[1]);
							}
						}
						preSycnCookieWindow = null;
					}
				} catch (Exception e) {
				}
			}
		};


	// 添加cookie到webview
	public void addCookiesToWebview(final Cookie cookie) {
		// The cookie is dropped when null, while paused, or when syncing is turned off.
		if(cookie == null) return;
		if(isPause) return;
		if(SettingActivity.isPreventSyncCookie()) return;
		CookieManager cookieManager = CookieManager.getInstance();
		String[] cookieInfo = ZDWebCoreHelper.parseCookie(cookie);
		if (cookieInfo != null) {
			cookieManager.setCookie(cookieInfo[0], cookieInfo[1]);
		}
	}

	// 同步cookie到指定窗口的cookie管理器中
	private void addCookieToWebCore(ZDWindow win , String url,
			String cookiestr) {
		// A null or empty cookie string adds nothing; otherwise the string is split into cookies
		// for the given URL and merged into the window's store.
		if(cookiestr == null || cookiestr.length() == 0) return;
		List<BasicClientCookie> ret = ZDWebCoreHelper.parseCookie(url, cookiestr);
		if(ret != null){
			List<Cookie> currentCookies = win.getCookieStore().getCookies();// 先获取到脚本cookie管理器中的全部cookie
			// 遍历获取到的cookie。检查当前是否有此cookie。值相同则跳过，值不同则沿用旧cookie的域、路径和过期时间后再添加
		    skipNewCookie:for(BasicClientCookie newC : ret){
	    	   try {
	    		   for(Cookie hasC : currentCookies){
	    		    	if(newC.getDomain().contains(hasC.getDomain())){
	    		    		if(newC.getName().equals( hasC.getName())){
	    		    			if(newC.getValue().equals( hasC.getValue())) {
	    		    				continue skipNewCookie;
	    		    			}
	    		    			// name相等，值不等。更新值
	    		    			newC.setDomain(hasC.getDomain());
	    		    			newC.setPath(hasC.getPath());
								if(hasC.getExpiryDate() != null)
	    		    				newC.setExpiryDate(hasC.getExpiryDate());
	    		    			continue;
	    		    		}
	    		    	}
		    	   }
	    		   // An exception on one cookie is logged and the loop moves on to the next.
	    		   win.addCookie(newC);// 添加新的或更新过的cookie
               } catch (Exception e) {
            	   e.printStackTrace();
			   }
		    };
		}
	}

	// 同步webview的cookie到脚本运行环境中
	public void sycnWebviewCookieToWindow(ZDWindow win , String url){
		// The WebView's cookies are not copied into a window that is running a script, or when the
		// URL is empty or syncing is off.
		if(SettingActivity.isPreventSyncCookie()) return;
		if(getWebView() == null || win == null) return;
		if(win.isRunningScript()) return; // 如果此窗口正在运行脚本，则不影响它们的正常运行
		if(TextUtils.isEmpty(url)) return;
		
		try {
			String cookieString = CookieManager.getInstance().getCookie(url);
			addCookieToWebCore(win, url, cookieString);// 同步url的cookie到脚本的cookie管理器中
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 复制webview的当前页面的cookie信息到脚本的js环境中
	public void sycnWebviewCookieToShowingPageWebCore(String url){
		// Copies cookies for the given URL into the showing window's store.
		sycnWebviewCookieToWindow(showingWindow, url);
	}

	/**
	 * Created on first need and then only shown or hidden; it sits at the bottom left of the page
	 * area.
	 */
	View recordingView;

	private void initRecordingView(){
		if(recordingView == null){
			recordingView = View.inflate(this, R.layout.script_recording_tv, null);
			// Margins of 2 dp keep the label off the bottom-left corner of center_context.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT ,Gravity.BOTTOM | Gravity.LEFT);
			layoutParams.bottomMargin =(int)MyApp.convertDpi(2);
			layoutParams.leftMargin =(int)MyApp.convertDpi(2);
			recordingView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close button stops recording on whatever window is showing at click
					// time.
					showingWindow.setRecording(false);
				}
			});
			FrameLayout content = (FrameLayout)findViewById(R.id.center_context);
			content.addView(recordingView,layoutParams);
		}
	};
	public void refreshRecordView(){
		// Nothing is built until some window records for the first time; afterwards the label
		// follows the showing window's recording state, and the menu items are refreshed.
		if(recordingView != null || getShowingWindow().isRecording()){
			if(recordingView == null){
				initRecordingView();
			}
			if(getShowingWindow().isRecording()){
				recordingView.setVisibility(View.VISIBLE);
			}else{
				recordingView.setVisibility(View.GONE);
			}
			if(menuFragment != null)
				menuFragment.refreshItems();
		}
	}


	// 刷新窗口名称
	public void noticeWindowNameChange(){
		// Asks the top bar to redraw the window name.
		topBarFragment.refreshWindowName();
	}

	// 刷新窗口的数量。在窗口创建，改变，或是删除时调用
	public void noticeWindowsCountChange(){
		// Redraws the window list with fresh data and puts the current count on the bottom bar's
		// windows button.
		windowsListFragment.refreshWindowList(true);
		bottomBarFragment.changeMutiWindowTv(allWindows.size());
	}

	// 获取正在展示的窗口
	public ZDWindow getShowingWindow() {
		return showingWindow;
	}

	// 获取当前正在显示窗口的索引
	public int getShowingWindowIndex(){
		return getWindowIndex(showingWindow);
	}
	// 获取窗口在窗口列表中的索引。如果没有，返回-1
	public int getWindowIndex(ZDWindow window){
		// indexOf compares with equals and gives -1 for a window not in the list.
		return allWindows.indexOf(window);
	}

	// 创建一个新窗口。
	public ZDWindow newWindow() {
		// These overloads default to a blank window (null URL) and to showing it in front.
		return newWindow(null, true);
	}
	public ZDWindow newWindow(String url) {
		return newWindow(url, true);
	}
	// 创建一个新窗口。并设置此窗口为新显示的窗口。如果已经达到窗口数量限制的话。就回退回去
	public ZDWindow newWindow(boolean showInFront) {
		return newWindow(null, showInFront);
	}
	// 创建一个新窗口。并设置此窗口为新显示的窗口。如果已经达到窗口数量限制的话，返回null
	public ZDWindow newWindow(String url,boolean showInFront) {
		// The limit alert is shown only when the new window would come to the front.
		if(canNewAWindow(url,showInFront))
			return newWindowImpl(url,showInFront);
		else
			return null;
	}

	// 新建窗口的过程
	private ZDWindow newWindowImpl(final String url,boolean showInFront) {
		// The new window is appended at the end of the list.
		final ZDWindow newWindow;
		newWindow = new ZDWindow(this,url);
		allWindows.add(newWindow);
		if(showInFront){
			ZDWindow preWindow =  null;
			if(showingWindow != null){
				preWindow = showingWindow;
				// The script list position is saved before showingWindow changes, so it is stored
				// for the old window.
				scriptListFragment.saveShowingWindowPosition();
			}
			// 将窗口设置为当前正在显示的窗口
			showingWindow = newWindow;
			// 通知窗口改变了
			noticeShowingWindowChange(preWindow);
			// Clearing the view removes the previous window's page until the new one is bound.
			if (getWebView() != null) {
				getWebView().clearView();
			}
		}
		//通知窗口数量改变
		noticeWindowsCountChange();

		// 如果创建了两个或以上窗口，同时是显示在前面的，提醒用户一下
		if(allWindows.size() > 1 && showInFront){
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if(sp.getBoolean("first_new_window",true)){
				new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
					.setTitle(R.string.Commons_Prompt)
					.setMessage(R.string.Help_NewWindowPrompt)
					.setNegativeButton(R.string.Commons_NeverNotice, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							sp.edit().putBoolean("first_new_window", false).commit();
						}
					}).setPositiveButton(null).create().show();
			}
		}
		return newWindow;
	}

	// 是否可以创建一个新窗口，不提醒用户
	public boolean canNewAWindow() {
		// Checks the limit without showing any dialog.
		return canNewAWindow(null,false);
	}

	/**
	 * 是否可以创建一个新窗口
	 * @param showAlertIfFail 如果不可以创建，是否需要提醒用户
	 * @return true可以。false不可以
	 */
	public boolean canNewAWindow(final String url,final boolean showAlertIfFail){
		// For example, a normal user with 3 windows gives 3 >= 3 and is refused, while a VIP with
		// 3 windows may go on up to 80.
		int limitWindowCount = getLimitWindowCount();
		int currentWindowCount = allWindows.size();
		if(currentWindowCount >= limitWindowCount){ // 如果已经达到窗口数量限制
			if(showAlertIfFail){ // 需要提醒用户
				String message = getString(R.string.Commons_WindowCountReachedLimit) + "!\n\n普通用户上限:"+MaxWindowCountNormal+"\nVIP用户上限:"+MaxWindowCountVip+"\n";
				// The "temporary new" button is offered only while the window count is below the
				// ad-based total limit. A window created through it goes through newWindowImpl and
				// so skips this limit check. A null url makes a blank window, as newWindow() does.
				boolean addTip = currentWindowCount < ADConfiger.showADForMoreWindowTotalLimit ; // 未超过看广告新建的总上限时，提供临时新建
				if(addTip){
					message +=  "\n点击临时新建将在观看一段广告后新建窗口";
				}
				BasicDialogBuilder builder = new BasicDialogBuilder(this)
						.setTitle(R.string.Commons_Prompt)
						.setMessage(message)
						.setNegativeButton( "获取VIP", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AccountHelp.openAccountActivity(MainActivityZDLLQ.this);
							}
						})
						.setPositiveButton(null);
				if(addTip){
					builder.setNeutralButton("临时新建", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ADConfiger.showVideoAD(MainActivityZDLLQ.this,new Runnable() {
								@Override
								public void run() {
									newWindowImpl(url, true);
								}
							});
						}
					});
				}
				builder.show();
			}
			// Refusal returns false even though the dialog's temporary button may still create a
			// window later.
			return false;
		}else{
			return true;
		}
	}
	private int getLimitWindowCount(){
		// Parses the string limits, giving 80 for VIP users and 3 otherwise.
		return AccountHelp.isVip() ? Integer.valueOf(MaxWindowCountVip) : Integer.valueOf(MaxWindowCountNormal);
	}


	// 显示一个窗口。如果此索引值无效或已是当前窗口，返回false
	public boolean showWindow(int index) {
		// An index out of range, or the one already showing, returns false and changes nothing.
		if(index < 0 || index >= allWindows.size()) return false;
		if(index == getShowingWindowIndex()) return false;

		// Saves the outgoing window's script list position before the switch.
		scriptListFragment.saveShowingWindowPosition();

		ZDWindow preWindow = showingWindow;
		showingWindow = allWindows.get(index);
		noticeShowingWindowChange(preWindow);
		return true;
	}

	// 关闭一个窗口
	public boolean closeWindow(ZDWindow win){
		boolean isClosed = false;
		int size = allWindows.size();
		// With a single window nothing closes and preClose is not called.
		if (size == 1) { // 最后一个窗口不允许关闭
			return isClosed;
		}
		// preClose runs before the window is removed from the list.
		win.preClose();
		if (win != showingWindow) { //如果不是当前显示的窗口、直接删除
			isClosed = allWindows.remove(win);
			noticeWindowsCountChange();
		} else { // 如果是当前显示的窗口，找一个窗口显示出来
			int index = allWindows.indexOf(win);
			if (index >= 0 && index < size) {
				// The window that slides into the closed slot is shown, or the one before it when
				// the last slot closes: with 4 windows, closing index 1 shows the former index 2,
				// and closing index 3 shows index 2.
				int newIndex = index;
				if (index == size - 1) {
					newIndex--;
				}
				allWindows.remove(win);// 先删除这个窗口
				showingWindow = allWindows.get(newIndex);
				// Null skips copying cookies back into the closed window.
				noticeShowingWindowChange(null);
				noticeWindowsCountChange();
				isClosed = true;
			} else {
				isClosed = false;
			}
		}
		return isClosed;
	}

	// 获取所有窗口的数量
	public int getAllWindowsCount(){
		return allWindows.size();
	}

	// 获取所有的窗口
	public ArrayList<ZDWindow> getAllWindows(){
		// A new list each call, so callers can loop while windows are added or removed.
		return new ArrayList<ZDWindow>(allWindows);
	}

	// 是否全部窗口中，有正在执行脚本的
	public boolean isSomeWindowsRunningScript(){
		for(ZDWindow win : allWindows){
			if(win.isRunningScript()) return true;
		}
		return false;
	}

	// 刷新进度条
	public void noticeProgressChange(ZDWindow window) {
		// Progress 0 or 100 and above sends Finish; 1 to 99 sends Loading with the value in arg1,
		// for example 55; negative values send nothing.
		if(showingWindow == window){
			int progress = window.getProgress();
			if (progress >= 100 || progress==0) {
				uiHandler.obtainMessage(Message_Progress_Finish,window).sendToTarget();
			} else if (progress > 0) {// 正在加载
				uiHandler.obtainMessage(Message_Progress_Loading, progress, 0, window).sendToTarget();
			}
		}
	}



	// 在必要的时候，强制重新绘制界面
	public void refreshNowPageForce(ZDWindow window)  {
		// Posted with runOnUiThread so that script threads can call it.
		if(showingWindow == window){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webviewFragment.bindWindow(showingWindow, true);
				}
			});
		}
	}

	// 通知脚本暂停或停止
	public void noticeScriptPauseOrStop(ZDWindow win){
		if(showingWindow == win){
			try {
			WebView wv = getWebView();
			// A forced rebind is sent only when the window has stopped loading and the WebView is
			// blocking network loads.
			if(! win.isLoading() && wv.getSettings().getBlockNetworkLoads()){
				uiHandler.obtainMessage(Message_RefreshPageForce, win).sendToTarget();
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 刷新当前页面（在页面加载结束或是跳转页面的时候）
	// 注：页面之前界面跳转时，需要等页面全部加载完后再绑定页面
	public void noticeRefreshNowPage(ZDWindow window) {
		// The window list is refreshed for any window; the rest happens only for the showing one.
		windowsListFragment.refreshWindowList(false);
		if(showingWindow == window){
			Handler handler = getUiHandler();
			// 如果已经有了等待加载页面的信息，那就把它取消，等待新信息到来
			if(handler.hasMessages(Message_NewPageHTMLFinish)){
				handler.removeMessages(Message_NewPageHTMLFinish);
				handler.sendEmptyMessage(Message_ClearPageDraw);
			}
			
			// While a script runs and plays, the title updates at once and the bind waits 300 ms;
			// two page changes within 300 ms bind only the second.
			if(showingWindow.isRunningAndPlaying()){
				handler.obtainMessage(Message_TitleChange, window).sendToTarget();
				handler.sendMessageDelayed(getUiHandler().obtainMessage(Message_NewPageHTMLFinish, window), 300); // 脚本运行时，延迟300毫秒绑定页面，减少刷新次数
			}else{
				handler.obtainMessage(Message_NewPageHTMLFinish, window).sendToTarget();
			}
		}
	}

	// 通知webview正在加载资源
	public void noticeWebviewLoadingRes() {
		// From 80 to 99 the bar moves halfway to 100 using integer division: 80 becomes 90, 90
		// becomes 95, and 99 stays 99 because the step is 0.
		int progress = showingWindow.getProgress();
		if (progress >= 80 && progress < 100) {
			int add = (100 - progress) / 2;
			if (add > 0)
				showingWindow.setProgress(progress + add);
		}
	}

	// 通知webview加载结束，但是并不绑定到界面
	public void noticeWebviewLoadFinish(ZDWindow finishtWindow) {
		// Progress of at least 70, or 0, is finished off to 100 with the all-finish message 100 ms
		// later; lower progress is left for the progress callbacks.
		if (finishtWindow == showingWindow) {
			if (finishtWindow.getProgress() >= 70
					|| finishtWindow.getProgress() == 0) {
				finishtWindow.setProgress(100);
				getUiHandler().sendMessageDelayed(
						getUiHandler().obtainMessage(Message_NewPageAllFinish,
								finishtWindow), 100);
			}
			//在页面加载完后，恢复页面滚动位置
			getWebView().restorePageScrollByJs(finishtWindow.getNowPage());
		}
	}

	// 显示后退动画
	public void showGoBackAnim(){
		// Posted with runOnUiThread and one shared runnable, so callers on other threads can start
		// the animation.
		runOnUiThread(goBackAnimRunnable);
	}
	private Runnable goBackAnimRunnable = new Runnable() {
		@Override
		public void run() {
			webviewFragment.showGoBackOnlyAnim();
		};
	};

	// 显示前进动画
	public void showGoForwardAnim(){
		// Same as the back animation, for forward.
		runOnUiThread(goForwardAnimRunnable);
	}
	private Runnable goForwardAnimRunnable = new Runnable() {
		@Override
		public void run() {
			webviewFragment.showGoForwardOnlyAnim();
		};
	};

	// 停止加载页面
	public void stopLoading(){
		// The window and the WebView are both told to stop.
		showingWindow.stopLoading();
		webviewFragment.getWebview().stopLoading();
		hideTopBar(true);
		getUiHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The first hideTopBar call returns early if the window still reports loading;
				// this retry runs 1000 ms later.
				hideTopBar(true);
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// MENU and BACK are always consumed here; other keys go to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: // 按下Menu键。显示Menu
			dismissWindowsList();
			showOrDismissMenu();
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the menu or window list. Otherwise it goes back in history, and it
			// is ignored while a script runs; with no history left it asks about exiting.
			if(!dismissMenu() && ! dismissWindowsList()){
				if (showingWindow.canGoback()) { //如果页面可以后退
					if(! getShowingWindow().getScriptManager().isRunningScript()){ //并且不是在执行脚本
						showingWindow.clickGoBack(true);
					}
				} else { //不可以后退
					askExitApp();
				}
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

    @Override
    @SuppressLint("NewApi")
	public void onActionModeStarted(ActionMode mode) {
    	// From API 19 on the system selection mode is finished unless an edit field was hit; 500
    	// ms later the WebView redraws its own selection from the handles.
    	if(Build.VERSION.SDK_INT >= 19){
	    	// 如果不是点击输入框，就直接关掉系统的编辑框
	    	if (getWebView().getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE){
	    		mode.finish();
	    		getUiHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWebView().updateSelectionByHandles();
					}
				}, 500);
	    	}
    	}
    }
    
    
    private void updateWaitLeaveMode(boolean isRunAtDelay){
    	// Any pending leave-mode run is cancelled; with true and leave mode allowed it is
    	// scheduled again in 5 * 60 * 1000 = 300000 ms, so it fires after five minutes in front
    	// with no user input.
    	getUiHandler().removeCallbacks(userLeaveRun);
    	if(isRunAtDelay && SettingActivity.canLeaveMode()){
    		getUiHandler().postDelayed(userLeaveRun, 5 * 60 * 1000);
    	}
    }
    private Runnable userLeaveRun = new Runnable() {
		@Override
		public void run() {
			// The setting and the pause state are checked again when the timer fires.
			if(SettingActivity.canLeaveMode()){
				if(!isPause){
					CommonFloatActivity.startMe(MainActivityZDLLQ.this, R.layout.leave_mode_layout, null);
				}
			}
		}
	};
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		updateWaitLeaveMode(true);
	};
	
	//统计启动应用程序的次数，用来提醒用户好评一下咱的应用
	private void increaseLaunchAppTime(){
		// Each onCreate adds one to "launchAppTime", starting from 0.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int time = sp.getInt("launchAppTime", 0);
		sp.edit().putInt("launchAppTime", time + 1).commit();
	}
	//如果启动应用程序的次数达到一定次数后，提醒用户好评
	private boolean mayAskPraiseMe(){
		// The dialog shows once the launch count is above a threshold that starts at 20. Negative
		// or cancel move the threshold up by 40; never-notice or praise move it up by 400. For
		// example at launch 21 a cancel sets the threshold to 60, so the next prompt comes at
		// launch 61.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final int launchAppTime = sp.getInt("launchAppTime", 0);
		final int askPraiseMeTime = sp.getInt("askPraiseMeTime", 20);
		if(launchAppTime > askPraiseMeTime){
			//弹出提示框，提示用户对应用赞一下
			new BasicDialogBuilder(this)
			.setTitle(R.string.Commons_Prompt)
			.setMessage(R.string.Commons_PleasePraiseMe)
			.setNegativeButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The threshold is committed before askExitApp is called; askExitApp checks
					// mayAskPraiseMe again, so the prompt does not come back and the exit dialog
					// shows.
					sp.edit().putInt("askPraiseMeTime", askPraiseMeTime + 40).commit();
					// 显示退出程序
					askExitApp();
				}
			})
			.setNeutralButton(R.string.Commons_NeverNotice, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putInt("askPraiseMeTime", askPraiseMeTime + 400).commit();
				}
			})
			.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putInt("askPraiseMeTime", askPraiseMeTime + 400).commit();
					MyApp.praiseApp(MainActivityZDLLQ.this);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					sp.edit().putInt("askPraiseMeTime", askPraiseMeTime + 40).commit();
				}
			}).create().show();
			return true;
		}
		return false;
	}

	// 显示退出App提示
	public void askExitApp() {
		// When the praise prompt shows it takes the place of the exit dialog for this back press.
		if (mayAskPraiseMe()) {
			return;
		}
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final BasicDialogBuilder dialogBuilder = new BasicDialogBuilder(this);
		// The checkbox starts from the user's last choice, stored as "askExitAppCb".
		dialogBuilder
		.setTitle(R.string.Commons_ExitAppAsk)
		.setIcon(R.drawable.ic_launcher)
		.setCheckBox(R.string.Commons_RestoreWindowsNextStart)
		.setChecked(sp.getBoolean("askExitAppCb",false))
		.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Service unbind and stop errors are ignored so exiting still goes on.
				try {
					unbindService(serviceConnection);
					// 先停止服务
					stopService(new Intent(MainActivityZDLLQ.this, RunScriptService.class));
				} catch (Exception e) {
				}
				// 记录是否询问过是否需要记录下次打开的窗口列表
				int asktime = sp.getInt("askExitAppTime", 0);
				// Only a ticked box sets the normal-exit flag and saves the windows;
				// "askExitAppTime" counts confirmed exits either way.
				boolean cb = dialogBuilder.isChecked();
				if (cb) {
					sp.edit().putBoolean("askExitAppCb", true)
							.putBoolean( Key_IsNormalExit,true)
							.putInt("askExitAppTime", asktime + 1).commit();
					// 保存当前窗口列表到数据库
					for (ZDWindow win : allWindows) {
						win.save(false);
					}
				} else {
					sp.edit().putBoolean("askExitAppCb", false)
							.putInt("askExitAppTime", asktime + 1).commit();
				}
				// Every window gets preClose before finish, which raises isDestroy so the pause
				// listener does not cache them again.
				for (ZDWindow win : allWindows) {
					win.preClose();
				}
				// 直接退出
				MainActivityZDLLQ.this.finish();
			}
		}).setNegativeButton(R.string.Commons_Cancel, null).create()
				.show();
	}
	
}
