/*
 * Base activity for the app's screens. onResume and onPause report each screen to StatService in
 * matching pairs, and onResume also reapplies the keep-screen-on setting. onCreateView sends
 * fragment tags to the support library's inflation. Subclasses call checkFullScreen themselves
 * when they want the full-screen preference applied to their window.
 */
package com.pridalin.zdllq;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.pridalin.zdllq.preference.SettingActivity;

/**
 * Base of the app's activities: statistics, keep-screen-on and the full-screen setting.
 */
public class ParentActivity extends FragmentActivity {

	/**
	 * Newer systems inflate through this four-argument form, which the support library of this
	 * app does not override: its <fragment> tags go to the support FragmentActivity here.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Only the tag name "fragment" is redirected; every other tag keeps the platform's
		// four-argument path.
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Rechecked on every resume, so a change made on the settings screen takes effect when the
		// user comes back here.
		SettingActivity.checkKeepScreenOn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Sets or clears the full-screen window flag from the setting_fullscreen preference and
	 * returns the state it applied.
	 */
	protected boolean checkFullScreen() {
		boolean isFullScreen = SettingActivity.isFullScreen();
		if (isFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return isFullScreen;
	}
}
