/*
 * A browser window tied to the UI that owns a ZDWebCore for loading, a ZDScriptManager for
 * recording and playing scripts, and a history of ZDPage objects linked through
 * getLastPage/getNextPage, with nowPage as the current one. Loads are handed to webCore, and
 * switching pages goes through setNowPage, which saves the outgoing page and runs
 * onNewPageFinished to notify the activity, trim cached pages, write history and save the window
 * now and then while paused. Each click* method refuses to act while a script is playing, performs
 * the action and, when recording, appends the matching script step. Public constructors start
 * loading at once, while createWindow rebuilds a window from cached data without loading.
 */
package com.pridalin.zdllq.window;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.FormInfo;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.script.ClickImageScript;
import com.pridalin.zdllq.script.ClickScript;
import com.pridalin.zdllq.script.EnterSiteScript;
import com.pridalin.zdllq.script.FormSubmitScript;
import com.pridalin.zdllq.script.GoBackScript;
import com.pridalin.zdllq.script.GoForwardScript;
import com.pridalin.zdllq.script.ReloadScript;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.BasicDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import json.JSONObjectFixed;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 与UI绑定的窗口，包含所有窗口功能。<br/>
 * 包括和{@link ZDWebCore}的耦合，窗口相关的成员均放在这里编写。<br/>
 *
 */
public class ZDWindow implements ZDCookieStore.CookieListener {
	ZDWebCore webCore;
	private ZDScriptManager scriptManager;
	/**
	 * Current page in the history chain; stays null until setNowPage or createWindow assigns one.
	 */
	private ZDPage nowPage;
	/** 是否处于录制脚本状态 */
	private boolean isRecording = false;
	
	/**
	 * False from initWithUrl until the first load calls initLoadListener.onFinish; restored
	 * windows start as true.
	 */
	private boolean isPageInit = true;
	
	private ZDWindowSetting windowSetting;
	
	/**
	 * Built lazily; synchronized so two first callers cannot create two settings objects.
	 */
	public synchronized ZDWindowSetting getSetting() {
		if ( windowSetting == null )
			windowSetting = new ZDWindowSetting(this);
		return windowSetting;
	}
	
	private String name;
	
	public String getWindowName() {
		return name;
	}
	
	public void setWindowName(String windowName) {
		// An empty name is stored as null, so getIndexAndNameForShow shows no parentheses for it.
		this.name = TextUtils.isEmpty(windowName) ? null : windowName;
		if ( activity.getShowingWindow() == this )
			activity.noticeWindowNameChange();
	}
	
	/**
	 * Only createWindow uses this; it sets every field itself and starts no load.
	 */
	private ZDWindow() {
		super();
	}
	
	public ZDWindow(MainActivityZDLLQ activity) {
		this.activity = activity;
		initWithUrl(HomeUrl);
	}
	
	public ZDWindow(MainActivityZDLLQ activity, String url) {
		this.activity = activity;
		initWithUrl(url);
	}
	
	public boolean isRecording() {
		return isRecording;
	}
	
	public void setRecording(boolean isRecording) {
		// Recording cannot be toggled while a script runs; otherwise only a real change of state
		// shows a toast and refreshes the record view.
		if ( getScriptManager().isRunningScript() ) {
			Toast.makeText(activity
, R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
		} else if ( isRecording != this.isRecording ) {
			if ( isRecording ) {
				Toast.makeText(activity
, R.string.Script_StartRecord, Toast.LENGTH_SHORT).show();
				
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				// The help dialog appears on every start of recording until the user picks "never
				// notice", which stores false under this key.
				if ( sp.getBoolean("first_click_record", true) ) {
					new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
					.setTitle(R.string.Script_StartRecord)
					.setMessage(R.string.Help_RecordPrompt)
					.setNegativeButton(R.string.Commons_NeverNotice, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sp.edit().putBoolean("first_click_record", false).commit();
						}
					})
					.setPositiveButton(null)
					.create().show();
				}
			} else {
				Toast.makeText(activity
, R.string.Script_StopRecord, Toast.LENGTH_SHORT).show();
			}
			this.isRecording = isRecording;
			activity.refreshRecordView();
		}
	}
	
	public ZDScriptManager getScriptManager() {
		return scriptManager;
	}
	
	public boolean isRunningScript() {
		return scriptManager.isRunningScript();
	}
	
	public boolean isRunningAndPlaying() {
		return scriptManager.isRunningAndPlaying();
	}
	
	public void setScriptManager(ZDScriptManager scriptManager) {
		if ( scriptManager != null ) {
			// The outgoing manager keeps its position before it is replaced: the 1-based running
			// index minus one gives a 0-based position. A null argument is ignored.
			this.scriptManager.setLastShowPosition(this.scriptManager.getRunningScriptIndexBase1()-1);
			this.scriptManager = scriptManager;
			scriptManager.setWindow(this);
		}
	}
	
	/**
	 * 生成一个ZDWindow
	 * @param name 窗口名字
	 * @param nowPage 相关网页信息
	 * @param scriptManager 脚本
	 * @param cookies cookies
	 */
	public static ZDWindow createWindow(String name, ZDPage nowPage, ZDScriptManager scriptManager, Cookie[] cookies, JSONObject settingJson) {
		// webCore must exist before setCookiesAndClear below, since that call delegates to it. A
		// null script manager becomes a fresh one, and cookies are applied only when at least one
		// is given.
		ZDWindow win = new ZDWindow();
		win.windowSetting = new ZDWindowSetting(win, settingJson);
		win.activity = MainActivityZDLLQ.getInstance();
		win.webCore = new ZDWebCore(win);
		win.name = name;
		
		win.nowPage = nowPage;
		
		if ( scriptManager == null )
			scriptManager = new ZDScriptManager(win);
		scriptManager.setWindow(win);
		win.scriptManager = scriptManager;
		if ( cookies != null && cookies.length > 0 )
			win.setCookiesAndClear(cookies);
		
		win.isPageInit = true;// 如果反序列化了nowpage（表示不是新建了一个窗口），那么就要标记为true
		
		return win;
	}
	
	/**
	 * Callers must set activity first, since loading may report back through it. A null or empty
	 * URL falls back to HomeUrl.
	 */
	private void initWithUrl(String url) {
		isPageInit = false;
		webCore = new ZDWebCore(this);
		scriptManager = new ZDScriptManager(this);
		loadUrl((url == null || url.length() == 0)?HomeUrl:url, initLoadListener);
	}
	
	public boolean isPageInit() {
		return isPageInit;
	}
	
	private ZDWebCore.LoadListener initLoadListener = new ZDWebCore.LoadListener() {
		@Override
		public void onFinish(ZDPage page) {
			isPageInit = true;
		}
	};
	
	/**
	 * Local home page URL; reload, history and getReferUrl all skip it.
	 */
	public static String HomeUrl = "file:///"+MyApp.getHomeFileDataPath();
	
	public int getWindowIndex() {
		return activity.getWindowIndex(this);
	}
	
	/**
	 * 获取窗口的Index和名字用于显示，例如在菜单和切换窗口list中
	 * @param markShowing 是否在正在显示的窗口那里添加*作为标记
	 * @return
	 */
	public String getIndexAndNameForShow(boolean markShowing) {
		// Example: window at index 0 named "a", showing, with markShowing true gives "*" + the
		// Windows label + "1(a)".
		String s = "";
		if ( markShowing && activity.getShowingWindow() == this )
			s += "*";
		s += activity.getString(R.string.Windows) + (getWindowIndex() + 1);
		if ( name != null && name.length() > 0 )
			s += "(" + name + ")";
		return s;
	}
	
	/**
	 * 每个窗口缓存一定数量的页（这里是在缓存/内存中的页，不一定是在文件中的页），单个窗口的缓存页数不超过100/窗口数+1和MaxPageCache中的较小值。<br/>
	 * 从最早的页开始回收，直到回收到nowPage为止。<br/>
	 */
	public void checkPagesSize() {
		if ( nowPage != null ) {
			// Example: with 3 windows, 100/3+1 = 34, so MaxPageCache becomes 34 if it was larger.
			// The shared static value is only lowered here, never raised.
			int perWindowLimit = 100 / activity.getAllWindowsCount() + 1;// 计算单个窗口可以缓存的页数
			if ( SettingActivity.MaxPageCache > perWindowLimit )// 和程序设置的值比较一下，取最小值
				SettingActivity.MaxPageCache = perWindowLimit;
			
			// Counts the pages from the earliest to the end of the chain, both included. With 5
			// pages and a limit of 3, the loop below recycles two pages.
			int i = 1;
			ZDPage page = getEarliestPage();
			while ( page.getNextPage() != null ) {
				i ++;
				page = page.getNextPage();
			}
			// The earliest page is read again each pass because the one before was just recycled.
			while ( i > SettingActivity.MaxPageCache ) {// 如果当前这个页数大于缓存页数，那么就清除一些最早的页
				i--;
				page = getEarliestPage();// 每次都重新取最早的页
				// The current page is never recycled, so trimming stops there even if the count is
				// still above the limit.
				if ( page == nowPage )
					return;
				page.recycle();
			}
		}
	}
	
	/**
	 * Walks back through getLastPage to the earliest page in the chain.
	 */
	private ZDPage getEarliestPage() {
		if ( nowPage == null )
			return null;
		ZDPage page = nowPage;
		while ( page.getLastPage() != null )
			page = page.getLastPage();
		return page;
	}
	
	public ZDPage getNowPage() { return nowPage; }
	/**
	 * Null and the same page are ignored. The incoming page is restored from cache before the
	 * outgoing one is saved to disk, and listeners are told only after nowPage has changed.
	 */
	synchronized void setNowPage(ZDPage newPage) {
		if ( newPage != null && nowPage != newPage ) {
			newPage.checkRestoreFromCache();// 如果是缓存过的页，就要设置nowpage并且restore。
			
			if ( nowPage != null )
				nowPage.saveDiskCache();
			nowPage = newPage;
			onNewPageFinished();
		}
	}
	
	public CookieStore getCookieStore() {
		return webCore.getCookieStore();
	}

	public void setCookiesAndClear(Cookie[] cookies) {
		webCore.setCookiesAndClear(cookies);
	}

	public void addCookie(Cookie cookie) {
		// Goes straight to addCookieImpl on the web core's store.
		webCore.getCookieStore().addCookieImpl(cookie);
	}
	
	/**
	 * 预关闭：停止脚本和加载，并关闭webCore。<br/>
	 */
	public synchronized void preClose() {
		scriptManager.stopRunning();
		stopLoading();
		setNowPage(null);
		webCore.shutdown();
	}
	
	private MainActivityZDLLQ activity;
	public MainActivityZDLLQ getActivity() {
		return activity;
	}
	
	public void loadUrl(String url) {
		webCore.loadUrl(url);
	}
	
	public void loadUrl(String url, ZDWebCore.LoadListener loadListener) {
		webCore.loadUrl(url, loadListener);
	}
	
	public void loadUrl(String url, List<NameValuePair> nameValuePairs) {
		webCore.loadUrl(url, nameValuePairs);
	}
	
	public void loadUrl(String url, List<NameValuePair> nameValuePairs, ZDWebCore.LoadListener loadListener) {
		webCore.loadUrl(url, nameValuePairs, loadListener);
	}
	
	public void post(String url, List<NameValuePair> nameValuePairs) {
		webCore.post(url, nameValuePairs);
	}
	
	public void post(String url, List<NameValuePair> nameValuePairs, ZDWebCore.LoadListener loadListener) {
		webCore.post(url, nameValuePairs, loadListener);
	}
	
	/**
	 * Reloading fetches the current URL again; an empty URL or the home page is skipped.
	 */
	public void reload() {
		String url = this.getUrl();
		if ( url != null && url.length() != 0 && !url.equals(HomeUrl) )
			webCore.loadUrl(url);
	}
	
	public void stopLoading() {
		// Progress is reset before webCore.stopLoading, because setProgress drops updates once
		// webCore reports the load cancelled.
		setProgress(0);
		webCore.stopLoading();
	}
	
	public void goBack() {
		if ( canGoback() ) {
			stopLoading();
			// Steps to the cached previous page instead of fetching it again.
			setNowPage(nowPage.getLastPage());
		}
	}
	
	public boolean canGoback() {
		return (nowPage != null && nowPage.getLastPage() != null);
	}
	
	public void goForward() {
		if ( canGoForward() ) {
			stopLoading();
			setNowPage(nowPage.getNextPage());
		}
	}
	
	public boolean canGoForward() {
		return (nowPage != null && nowPage.getNextPage() != null);
	}
	
	public boolean canGoHome() {
		return !HomeUrl.equals(this.getUrl());
	}
	
	public void goHome() {
		if ( canGoHome() )
			loadUrl(HomeUrl);
	}
	
	
	/*-------------------------------------
	 *             progress
	 *-------------------------------------*/
	public static final int Progress_Start = 20;
	/**
	 * Load stages in percent; isLoading is true only strictly between 0 and Progress_AllFinished.
	 */
	public static final int Progress_Executed = 40;
	public static final int Progress_Readed = 70;
	public static final int Progress_HTMLFinished = 80;
	public static final int Progress_AllFinished = 100;
	
	public boolean isLoading() {
		return progress < Progress_AllFinished && progress > 0;
	}
	
	private int progress = 0;
	public int getProgress() {
		return progress;
	}
	
	public void setProgress(int progress) {
		// Only a changed value in 0..100, while the load is not cancelled, is stored and reported
		// to the activity.
		if ( this.progress != progress && !webCore.isLoadingCancel() && progress >= 0 && progress <= 100 ) {
			this.progress = progress;
			activity.noticeProgressChange(this);
		}
	}
	
	/**
	 * Does nothing once the activity is destroyed. Failures in trimming, saving or history are
	 * logged so they do not reach the caller of setNowPage. The home page never goes into history,
	 * and the window name is attached as JSON.
	 */
	public void onNewPageFinished() {
		if ( !activity.isDestroy() ) {
			activity.noticeRefreshNowPage(this);
			try {
				checkPagesSize();
				
				if ( getTitle() != null && !HomeUrl.equals(getUrl()) ) {
					if ( activity.isPause() && shouldSaveInPause() )
						ZDWindowCacheHelper.saveWindowToCacheInBg(this);
					if ( windowSetting.isSaveHistory() ) {
						JSONObjectFixed json = new JSONObjectFixed();
						if ( name != null )
							json.put("name", name);
						DbAdapter.getInstanse(activity).postAddHistory(getTitle(), getUrl(), json.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// if more than 30 s or notSaveCount > 20, save to cache
	private long lastSaveInPauseTime;
	private int notSaveCount;
	/**
	 * Rate limits saves while paused. lastSaveInPauseTime starts at 0, so the first call saves.
	 * After that a call saves when more than 30 s have passed, or after 21 skipped calls: the 22nd
	 * call since the last save returns true even within 30 s.
	 */
	private boolean shouldSaveInPause() {
		boolean save = false;
		if ( activity.isDestroy() )
			save = false;
		else {
			if ( System.currentTimeMillis() - lastSaveInPauseTime > 30*1000 )
				save = true;
			if ( notSaveCount > 20 )
				save = true;
			if ( save ) {
				lastSaveInPauseTime = System.currentTimeMillis();
				notSaveCount = 0;
			} else
				notSaveCount++;
		}
		return save;
	}
	
	public void save(boolean inBg) {
		// Scale and scroll are captured only for the window on screen with a live WebView; the
		// cache is written either way.
		if ( activity.getShowingWindow() == this && activity.getWebView() != null && nowPage != null ) try {
			WebView webView = activity.getWebView();
			nowPage.saveState(webView.getScale(), webView.getScrollX(), webView.getScrollY());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ( inBg )
			ZDWindowCacheHelper.saveWindowToCacheInBg(this);
		else
			ZDWindowCacheHelper.saveWindowToCache(this);
	}
	
	/*--------------------------------------------------
	 *                   getting
	 *--------------------------------------------------*/
	
	public String getTitle() {
		if ( nowPage == null )
			return "";
		// An empty title falls back to the URL.
		String s = nowPage.getTitle();
		if ( s == null || s.length() == 0 )
			s = getUrl();
		return s;
	}
	/** not null, if now page is null, return "" */
	public String getUrl() {
		if ( nowPage == null )
			return "";
		String s = nowPage.getUrl();
		if ( s == null )
			s = "";
		return s;
	}
	/** return null if start/home */
	public String getReferUrl() {
		if ( nowPage == null )
			return null;
		String url = nowPage.getUrl();
		// Any file-scheme URL, the home page included, counts as having no referrer.
		if ( url == null || url.equals(ZDWindow.HomeUrl) || url.startsWith("file") )
			url = null;
		return url;
	}
	
	/*----------------------------------------------------
	 *                 user operation
	 *----------------------------------------------------*/
	
	public boolean favNowPage() {
		boolean success = false;
		try {
			DbAdapter dbAdapter = DbAdapter.getInstanse(activity);
			dbAdapter.open();
			// addBookmark returning -1 means failure; an exception also gives false.
			success = (-1 != dbAdapter.addBookmark(getTitle(), getUrl()));
			dbAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	public boolean isNowPageFaved() {
		boolean faved = false;
		try {
			String url = getUrl();
			if ( url != null && url.length() != 0 ) {
				DbAdapter dbAdapter = DbAdapter.getInstanse(activity);
				dbAdapter.open();
				long bookmarkId = dbAdapter.getBookmarkIdFromUrl(url);
				dbAdapter.close();
				// A non-negative id means the URL is already bookmarked.
				faved = (bookmarkId >= 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return faved;
	}
	
	/*------------------------------------------------
	 *                   click
	 *------------------------------------------------*/
	
	public boolean checkCanClick() {
		// Blocks user navigation while a script is playing and tells the user why.
		boolean playing = isRunningAndPlaying();
		if ( playing ) {
			Toast.makeText(activity
, R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
		}
		return !playing;
	}
	
	/**
	 * Copies WebView cookies to the core only for the window on screen, then loads. When recording
	 * it tries to build a replayable step: image anchors become a ClickImageScript with the
	 * 1-based position of url among the page's image links, and other links a ClickScript by link
	 * text.
	 */
	public void click(String url, WebView.HitTestResult hitTestResult) {
		if ( checkCanClick() ) {
			
			if ( MainActivityZDLLQ.getInstance().getShowingWindow() == this )
				MainActivityZDLLQ.getInstance().sycnWebviewCookieToShowingPageWebCore(url);
			
			loadUrl(url);
			
			if ( isRecording ) {
				ClickScript script;
				ClickImageScript clickImageScript;
				if ( hitTestResult != null && (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) ) {
					List<String> imageLinks = nowPage.getImageLinks();
					int index = imageLinks.indexOf(url);
					
					// indexOf gives -1 when the URL is missing, which becomes 0 here, so nothing
					// is recorded.
					index = index + 1;
					if ( index > 0 ) {
						clickImageScript = new ClickImageScript(index);
						scriptManager.add(clickImageScript);
					}
				} else {
					Elements aElements = nowPage.getTextByLink(url);
					if ( aElements.size() == 0 ) {
						Toast.makeText(activity
, R.string.Commons_RecordFailNotFount, Toast.LENGTH_LONG).show();
					} else if ( aElements.size() >= 1 ) {
						// Takes the first anchor with non-empty text. If all are blank, leastText
						// ends as the last one's text and the image fallback below is used.
						String leastText = "";
						for ( Element e : aElements ) {
							leastText = e.text();
							if ( !TextUtils.isEmpty(leastText) )
								break;// get the first which can get here. even it's a blank one.
						}
						// by text
						if ( !TextUtils.isEmpty(leastText) ) {
							String[] links = nowPage.getLinksByText(leastText);
							
							int index = 1;// begin with 1
							// appear Num begin with 1
							if ( links.length > 1 ) {
								for ( int i=0; i<links.length; i++ )
									if ( url.equals(links[i]) ) {
										index = i + 1;
										break;
									}
							}
							script = new ClickScript(null, leastText);
							script.setAppearNum(index);
							scriptManager.add(script);
						} else {// by image
							List<String> imageLinks = nowPage.getImageLinks();
							int index = imageLinks.indexOf(url);
							index = index + 1;// begin with 1
							if ( index > 0 ) {
								clickImageScript = new ClickImageScript(index);
								scriptManager.add(clickImageScript);
							} else {// not image, no text and no src.
								Toast.makeText(activity
, R.string.Commons_RecordFailNotFount, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	/** 点击进入网址 */
	public void clickEnterSite(String siteUrl) {
		if ( checkCanClick() ) {
			
			if ( MainActivityZDLLQ.getInstance().getShowingWindow() == this )
				MainActivityZDLLQ.getInstance().sycnWebviewCookieToShowingPageWebCore(siteUrl);
			
			loadUrl(siteUrl);
			
			if ( isRecording ) {
				scriptManager.add(new EnterSiteScript(siteUrl));
			}
		}
	}
	
	/**
	 * Submits by POST or GET depending on the form method.
	 */
	public void clickForm(FormInfo formInfo) {
		if ( checkCanClick() ) {
			
			if ( MainActivityZDLLQ.getInstance().getShowingWindow() == this )
				MainActivityZDLLQ.getInstance().sycnWebviewCookieToShowingPageWebCore(formInfo.getUrl());
			
			if ( formInfo.isPostMethod() )
				post(formInfo.getUrl(), formInfo.getAllInputs());
			else
				loadUrl(formInfo.getUrl(), formInfo.getAllInputs());
			
			// A negative index skips filling and recording.
			int formIndex = formInfo.getIndex();// base on 0
			if ( formIndex >= 0 ) {
				ArrayList<NameValuePair> inputs = formInfo.getAllVisiableInputs();// 注意，必须是UI中显示的input，其name和value是最新值，而不是formvalue中的name和value，因为后者不是最新的。
				try {
					// Writes the visible values back into the current page's form; a failure is
					// logged and recording still goes on.
					nowPage.fillInputList(formIndex, inputs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if ( isRecording ) {
					// Only values are recorded, in visible-input order, with the 1-based form
					// index and the button text.
					ArrayList<String> values = new ArrayList<String>();
					for ( NameValuePair input : inputs )
						values.add(input.getValue());
					scriptManager.add(new FormSubmitScript(formIndex + 1, formInfo.getBtnStr(), values));
				}
			}
		}
	}
	
	/** 点击重新加载 */
	public void clickReload() {
		if ( checkCanClick() ) {
			reload();
			
			if ( isRecording )
				scriptManager.add(new ReloadScript());
		}
	}
	
	/** 点击Home */
	public void clickGoHome() {
		if ( checkCanClick() ) {
			goHome();
			
			if ( isRecording )
				scriptManager.add(new EnterSiteScript(""));
		}
	}
	
	/** 点击后退 */
	public void clickGoBack( boolean setAnim ) {
		if ( checkCanClick() ) {
			// A step is recorded only when a move happened, and the animation runs before
			// navigating.
			if ( canGoback() ) {
				if ( setAnim )
					activity.showGoBackAnim();
				goBack();
				
				if ( isRecording )
					scriptManager.add(new GoBackScript());
			}
		}
	}
	
	/** 点击前进 */
	public void clickGoForward( boolean setAnim ) {
		if ( checkCanClick() ) {
			if ( canGoForward() ) {
				if ( setAnim )
					activity.showGoForwardAnim();
				goForward();
				
				if ( isRecording )
					scriptManager.add(new GoForwardScript());
			}
		}
	}
	
	/*----------------------------------------------
	 *                   others
	 *----------------------------------------------*/
	
	@Override
	public boolean onAddCookie(Cookie cookie) {
		// The cookie is copied into the WebView only for the window on screen and only when no
		// script runs; it always returns true.
		if ( !isRunningScript() && activity.getShowingWindow() == this )
			activity.addCookiesToWebview(cookie);
		return true;
	}
	
}
