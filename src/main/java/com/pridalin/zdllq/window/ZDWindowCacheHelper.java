/*
 * Saves windows as JSON files, one per window and named by its hashCode, in a folder under the app
 * data directory, and rebuilds them at restore. Background saves are queued on one dedicated
 * HandlerThread, with the window hashCode as the message code so each window has at most one
 * pending request. Restoring reads every file, rebuilds windows through ZDWindow.createWindow,
 * orders them by their saved index in a TreeMap and then deletes all cache files.
 */
package com.pridalin.zdllq.window;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 窗口缓存和读取，使用一个子线程来保存（序列化）<br/>
 *
 */
public class ZDWindowCacheHelper {
	
	private static final String CACHE_KEY_WINDOW_PAGE = "page";
	private static final String CACHE_KEY_WINDOW_INDEX = "index";
	private static final String CACHE_KEY_WINDOW_NAME = "name";
	private static final String CACHE_KEY_WINDOW_SCRIPTS = "scripts";
	private static final String CACHE_KEY_WINDOW_COOKIES = "cookies";
	private static final String CACHE_KEY_WINDOW_SETTING = "setting";
	
	/**
	 * Started in the static initializer so its Looper exists before getHandler builds the handler.
	 */
	private static HandlerThread handlerThread = new HandlerThread("ZDWindowCacheHelper");
	static {
		handlerThread.start();
	}
	
	private static Handler zdWindowCacheThreadHandler = null;
	
	/** 获取缓存线程Handler */
	public static synchronized Handler getHandler() {
		// Created once and shared; synchronized so only one handler is built.
		if ( zdWindowCacheThreadHandler == null )
			zdWindowCacheThreadHandler = new WindowCacheThreadHandler();
		return zdWindowCacheThreadHandler;
	}
	
	private static class WindowCacheThreadHandler extends Handler {
		public WindowCacheThreadHandler() {
			super(handlerThread.getLooper());
		}
		@Override
		public void handleMessage(Message msg) {
			try {
				// Runs on the cache thread; errors are logged so the thread keeps handling later
				// messages.
				saveWindowToCache((ZDWindow)msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 在缓存线程缓存该窗口，同一窗口已有待处理的保存请求时不再重复发送。<br/>
	 */
	public static void saveWindowToCacheInBg(ZDWindow win) {
		Handler handler = getHandler();
		// Skips the request if one for the same hashCode is still queued.
		if ( !handler.hasMessages(win.hashCode()) )
			handler.sendMessage(Message.obtain(handler, win.hashCode(), win));
	}
	
	/**
	 * 保存该窗口到文件，如果太耗内存请在其他线程中用
	 * @param win
	 */
	public static void saveWindowToCache(ZDWindow win) {
		// Only each cookie's name, value and domain are kept, as ["name","value","domain"]; other
		// attributes are not written. Any failure is logged and leaves no new file.
		try {
			// 按[["key","value","domain"],[]]顺序提取cookie
			JSONArray cookiesArray = new JSONArray();
			for ( Cookie cookie : win.getCookieStore().getCookies() )
				cookiesArray.put(new JSONArray(Arrays.asList(new String[]{ cookie.getName(), cookie.getValue(), cookie.getDomain()})));
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(CACHE_KEY_WINDOW_INDEX, win.getWindowIndex());
			jsonObject.put(CACHE_KEY_WINDOW_NAME, win.getWindowName());
			jsonObject.put(CACHE_KEY_WINDOW_PAGE, win.getNowPage().toJSON());
			jsonObject.put(CACHE_KEY_WINDOW_SCRIPTS, win.getScriptManager().toStringWithInfo());
			jsonObject.put(CACHE_KEY_WINDOW_COOKIES, cookiesArray);
			jsonObject.put(CACHE_KEY_WINDOW_SETTING, win.getSetting().toJSON());
			
			File windowsCacheDir = new File(MyApp.getAppDateDir(), WINDOWS_CACHE_DIR_NAME);
			windowsCacheDir.mkdirs();
			// One file per window hashCode, overwritten by each save of that window.
			File cacheWindowFile = new File(windowsCacheDir, "window_" + win.hashCode());
			
			FileOutputStream out = new FileOutputStream(cacheWindowFile);
			MyUtils.writeOutputStream(jsonObject.toString(), out);
			out.close();
			
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 存储多个窗口的文件夹 */
	private static final String WINDOWS_CACHE_DIR_NAME = "windows_cache_dir";
	
	/** 返回序列化到文件中的窗口，并删除缓存。 */
	public static ArrayList<ZDWindow> fetchCachedWindowsAndClearCache() {
		// 用一个TreeMap对序列化出来的窗口排序（是有顺序的）
		TreeMap<Integer, ZDWindow> zdWindows = new TreeMap<Integer, ZDWindow>();
		File windowsCacheDir = new File(MyApp.getAppDateDir(), WINDOWS_CACHE_DIR_NAME);
		if ( windowsCacheDir.exists() ) {
			File[] windowFiles = windowsCacheDir.listFiles();
			if ( windowFiles == null )
				return new ArrayList<ZDWindow>();
			for ( File windowFile : windowFiles ) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(windowFile);
					JSONObject jsonObject = new JSONObject(MyUtils.readInputStream(fis));
					// optJSONObject gives null for a missing page and optString gives "" for
					// missing scripts.
					ZDPage nowPage = ZDPage.valueOf(jsonObject.optJSONObject(CACHE_KEY_WINDOW_PAGE));
					String name = jsonObject.optString(CACHE_KEY_WINDOW_NAME, null);
					ZDScriptManager scriptManager = ZDScriptManager.valueOf(jsonObject.optString(CACHE_KEY_WINDOW_SCRIPTS));
					BasicClientCookie[] cookies = null;
					try {
						// If the cookies key is missing, length() throws, and the window is still
						// restored with cookies left null.
						JSONArray cookiesJSONArray = jsonObject.optJSONArray(CACHE_KEY_WINDOW_COOKIES);
						cookies = new BasicClientCookie[cookiesJSONArray.length()];
						for ( int i=0; i<cookiesJSONArray.length(); i++ ) {
							JSONArray cookieJSONArray = cookiesJSONArray.getJSONArray(i);
							cookies[i] = new BasicClientCookie(cookieJSONArray.getString(0), cookieJSONArray.getString(1));
							cookies[i].setDomain(cookieJSONArray.getString(2));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					JSONObject settingJson = jsonObject.optJSONObject(CACHE_KEY_WINDOW_SETTING);
					// A missing index defaults to 0, and a later file with the same index replaces
					// the earlier window in the map.
					zdWindows.put(jsonObject.optInt(CACHE_KEY_WINDOW_INDEX), ZDWindow.createWindow(name, nowPage, scriptManager, cookies, settingJson));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ( fis != null )
					try {fis.close();} catch (Exception e) {e.printStackTrace();}
			}// finish for
		}
		
		// The cache is cleared even when some files failed to parse.
		clearCachedWindow();
		return new ArrayList<ZDWindow>(zdWindows.values());
	}
	
	/** 只删除缓存的窗口 */
	public static void clearCachedWindow() {
		// Deletes only the files directly inside the cache folder; the folder itself stays.
		File windowsCacheDir = new File(MyApp.getAppDateDir(), WINDOWS_CACHE_DIR_NAME);
		if ( windowsCacheDir.exists() ) {
			File[] windowFiles = windowsCacheDir.listFiles();
			if ( windowFiles == null )
				return;
			for ( File windowFile : windowFiles )
				windowFile.delete();
		}
	}
	
}
