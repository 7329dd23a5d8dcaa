/*
 * Tracks when the whole app goes to the background or returns, and notifies the registered
 * listeners. An activity pause schedules the background switch one second later on the main
 * looper. A resume cancels it, and if the app was marked background, reports foreground with that
 * activity. A UI-hidden memory trim marks background at once. The isAppInBackground flag makes
 * each transition notify the listeners only once.
 */
package com.pridalin.zdllq.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AppLifeHelper {
	private static Object lifecycleCallbacks;
	/**
	 * Set on the first init even on platforms where nothing gets registered, so init is never
	 * retried.
	 */
	private static boolean isInited = false;
	private static boolean isAppInBackground = false;

	private static ArrayList<LifeListener> lifeListeners = new ArrayList<AppLifeHelper.LifeListener>();

	private static Handler handler = new Handler(Looper.getMainLooper());

	private static Runnable gotoBackgroundRun = new Runnable() {

		@Override
		public void run() {
			appGotoBackground();
		}

	};

	public static interface LifeListener {

		public void onAppPause();

		public void onAppResume(Activity lastActivity);

	}

	public static class SimpleLifeListener implements LifeListener {

		@Override
		public void onAppPause() {

		}

		@Override
		public void onAppResume(Activity lastActivity) {

		}

	}

	/**
	 * Init happens lazily with the first listener. No method here removes listeners.
	 */
	public static void addAppLifeListener(Context context,
			LifeListener lifeListener) {
		if (!isInited) {
			init(context);
		}
		lifeListeners.add(lifeListener);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static class SimpleActivityLifecycleCallbacks implements
			Application.ActivityLifecycleCallbacks {

		public void onActivityCreated(Activity activity,
				Bundle savedInstanceState) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}

	public static void init(Context context) {
		isInited = true;
		// The lifecycleCallbacks check stops a second init from registering the callbacks twice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && lifecycleCallbacks == null) {

			Application.ActivityLifecycleCallbacks callbacks = new SimpleActivityLifecycleCallbacks() {

				@Override
				public void onActivityResumed(Activity activity) {
					// The flag starts false, so the first resume after launch reports nothing.
					handler.removeCallbacks(gotoBackgroundRun);
					if (isAppInBackground) {
						appGotoForeground(activity);
					}
				}

				public void onActivityPaused(Activity activity) {
					// 延时1秒再判定进入后台,切换界面时会在resume中取消
					handler.postDelayed(gotoBackgroundRun, 1000);
				}

			};
			lifecycleCallbacks = callbacks;
			Context appContext = context.getApplicationContext();
			appContext.registerComponentCallbacks(new ComponentCallbacks2() {

				@Override
				public void onTrimMemory(int level) {

					// Reports background immediately. The pending delayed run is cancelled, since
					// it would only find the flag already set.
					if (level == TRIM_MEMORY_UI_HIDDEN) {
						handler.removeCallbacks(gotoBackgroundRun);
						appGotoBackground();
					}

				}

				@Override
				public void onLowMemory() {

				}

				@Override
				public void onConfigurationChanged(Configuration newConfig) {

				}
			});
			// Activity callbacks need the Application. With any other application context, only
			// the memory callback is registered.
			if (appContext instanceof Application) {

				((Application) appContext).registerActivityLifecycleCallbacks(
						callbacks);
				return;
			}

		}
	}

	private static void appGotoBackground() {
		if (!isAppInBackground) {
			isAppInBackground = true;
			for (LifeListener l : lifeListeners) {
				l.onAppPause();
			}
		}
	}

	private static void appGotoForeground(Activity activity) {
		if (isAppInBackground) {
			isAppInBackground = false;
			for (LifeListener l : lifeListeners) {
				l.onAppResume(activity);
			}
		}

	}

}
