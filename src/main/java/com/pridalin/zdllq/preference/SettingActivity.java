/*
 * Runs the browser's settings screen: a pager with the global preference list on page 0 and a
 * settings form for one browser window on page 1. The static accessors serve the rest of the app;
 * some read the default SharedPreferences on every call, while others return static fields loaded
 * once in the static initializer and refreshed by onSharedPreferenceChanged while an instance is
 * registered as listener. The window page loads a ZDWindowSetting from the main activity's window
 * list into its widgets, and its apply button writes the widgets back and saves them. onCreate
 * needs the main activity instance, because window lookup and several preference reactions go
 * through it.
 */
package com.pridalin.zdllq.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.utils.AppVersionUpdater;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.views.MySpinnerButton;
import com.pridalin.zdllq.views.MyViewPagerAdapter;
import com.pridalin.zdllq.window.ZDWebView;
import com.pridalin.zdllq.window.ZDWindow;
import com.pridalin.zdllq.window.ZDWindowSetting;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static getters without a backing field read preferences at call time, so they see changes at
 * once; field-backed getters only see changes that reach onSharedPreferenceChanged while some
 * instance is registered.
 */
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**@category 设置窗口时，通过intent中该key传入窗口序号*/
	public static final String Extra_WindowIndex = "window_index";

	public static boolean isDisableSystemSleep(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_DisableSystemSleep", true);
	}

	/**
	 * Private, so only the static initializer and onSharedPreferenceChanged set it; a preference
	 * written while no instance is listening is not picked up until the class is loaded again.
	 */
	private static boolean canGesture;
	public static boolean isCanGesture(){
		return canGesture;
	}

	private static boolean isPassImmediatelyWhenError;
	public static boolean isPassImmediatelyWhenError() {
		return isPassImmediatelyWhenError;
	}

	private static boolean isPauseWhenLoadurlError;
	public static boolean isPauseWhenLoadurlError() {
		return isPauseWhenLoadurlError;
	}


	public static boolean isFilterStringStrict(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_FilterStringStrict", true);
	}


	private static boolean isRunAfterRedirect;
	public static boolean isRunAfterRedirect() {
		return isRunAfterRedirect;
	}

	private static boolean isShowSubScriptTotal;
	public static boolean isShowSubScriptTotal() {
		return isShowSubScriptTotal;
	}

	/**
	 * Public and mutable; numeric list preferences are stored as strings, so this stays 7 whenever
	 * the stored text does not parse.
	 */
	public static int MaxPageCache=7;
	private static int LoadRetryCount=3;

	private static boolean isShowIncompletePage = false;
	public static boolean isShowIncompletePage() {
		return isShowIncompletePage;
	}

	private static boolean isUseViewCache = false;
	public static boolean isUseViewCache() {
		return isUseViewCache;
	}
	public static int getLoadRetryCount() {
		return LoadRetryCount;
	}

	public static boolean canLeaveMode(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_LeaveMode", true);
	}

	public static boolean isNightMode(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_NightMode", false);
	}

	public static int getThemeBgColor(){
		return isNightMode() ? 0xff333333 : 0xffffffff;
	}

	public static boolean isFullScreen(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_fullscreen", false);
	}

	public static boolean isForbidPageRedirect(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_ForbidPageRedirect", false);
	}

	public static boolean isPreventSyncCookie(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_PreventSyncCookie", false);
	}

	public static boolean isDisableSplashAD(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_DisableSplashAD", false);
	}

	public static boolean isEnableSystemFormSubmit(){
		return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getBoolean("setting_EnableSystemFormSubmit", false);
	}

	/**
	 * Not cached: parsed on every call, and any parse failure, such as a non-numeric string,
	 * yields 5.
	 */
	public static int getMutiLoadCount() {
		int count = 5;
		try {
			count = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getString("setting_MutiLoadCount", "5"));
		} catch (Exception e) {
		}
		return count;
	}
	static {
		// Runs once, on first use of the class, and needs MyApp.getContext() to be ready by then.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
		canGesture = sp.getBoolean("setting_gesture", true);


		try {
			// A parse failure leaves the field initializer's value of 7; the same holds for
			// LoadRetryCount and its 3.
			MaxPageCache=Integer.valueOf(sp.getString("setting_MaxPageCache", "7"));
		} catch (Exception e) {
		}

		isPassImmediatelyWhenError = sp.getBoolean("setting_PassImmediatelyWhenError", false);
		isPauseWhenLoadurlError = sp.getBoolean("setting_PauseWhenLoadurlError", true);
		isRunAfterRedirect = sp.getBoolean("setting_RunAfterRedirect", true);
		isShowSubScriptTotal = sp.getBoolean("setting_ShowSubScriptTotal", true);
		try {
			LoadRetryCount = Integer.valueOf(sp.getString("setting_LoadRetryCount", "3"));
		} catch (Exception e) {
		}

		isShowIncompletePage = false;
		isUseViewCache = sp.getBoolean("setting_UseViewCache", false);
	
	}

	/**
	 * viewPager pages: list at index 0, settingWindowPage at index 1; the radio buttons mirror the
	 * current page.
	 */
	ViewPager viewPager;
	View list, settingWindowPage;
	Handler h = new Handler();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the main activity no window can be looked up, so the screen closes before
		// inflating anything.
		if (MainActivityZDLLQ.getInstance() == null) {
			this.finish();
			return;
		}
		setContentView(R.layout.settinglayout);
		initViews();

		// Any window index passed in the intent opens the window page instead of the global list.
		if(getIntent().getIntExtra(Extra_WindowIndex, -1)!=-1){
			viewPager.setCurrentItem(1, true);
		}
		
		addPreferencesFromResource(R.xml.setting);

		// About dialog: app name, version name and code, website and mail address in one
		// auto-linked text view.
		findPreference(getString(R.string.Setting_AboutZDBroser)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A tap on a mail link can throw when no app handles it; the exception is caught,
				// a toast is shown and the touch reports unhandled.
				final TextView tv = new TextView(SettingActivity.this) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// Tapping a link can fail, e.g. when no mail app is installed
						boolean result = false;
						try {
							result = super.onTouchEvent(event);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(SettingActivity.this, R.string.Commons_NotFindMailApp, Toast.LENGTH_SHORT).show();
						}
						return result;
					}
				};
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.app_name)).append("_v").append(MyApp.getVersionName()).append("(" + MyApp.getVersionCode() + ")").append("\n\n")
						.append(getString(R.string.app_website)).append("\n\n")
						.append("E-mail:").append("support@contact.example").append("\n");

				tv.setAutoLinkMask(Linkify.ALL);
				tv.setTextSize(16);
				tv.setTextColor(getResources().getColor(R.color.dialog_message_color));
				tv.setLinkTextColor(Color.WHITE);

				tv.setText(sb);

				new BasicDialogBuilder(SettingActivity.this).setTitle(R.string.app_name).setView(tv).setPositiveButton(null)
						.create().show();

				return true;
			}
		});

		findPreference(getString(R.string.Setting_CheckUpdate)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AppVersionUpdater.checkUpdate(SettingActivity.this, false);
				return true;
			}
		});

		findPreference(getString(R.string.Setting_SuggestAndFeedBack)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AccountHelp.suggestAndFeelBack(SettingActivity.this);
				return true;
			}
		});
		findPreference(getString(R.string.Setting_PraiseMe)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MyApp.praiseApp(SettingActivity.this);
				return true;
			}
		});
		


		// Paired with the unregister in onDestroy; while registered, every preference change flows
		// through onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// Sets the initial enabled state; this must follow addPreferencesFromResource, or
		// findPreference would find nothing.
		refreshEnableSystemFormSubmitItem();

		checkFullScreen();
	}

	
	/**
	 * Uses the intent's index, or the showing window's index when absent; an index outside the
	 * list throws from get and falls back to the showing window, e.g. index 5 with three windows.
	 */
	private ZDWindow getSettingWindow() {
		ZDWindow window = null;
		try {
			int windowIndex = getIntent().getIntExtra(Extra_WindowIndex, MainActivityZDLLQ.getInstance().getShowingWindowIndex());
			window = MainActivityZDLLQ.getInstance().getAllWindows().get(windowIndex);
		} catch (Exception e) {
			e.printStackTrace();
			window = MainActivityZDLLQ.getInstance().getShowingWindow();
		}
		return window;
	}
	
	/**
	 * Builds the two pager pages and keeps the radio buttons in step with swipes.
	 */
	private void initViews() {
		ArrayList<View> viewList = new ArrayList<View>();
		list = this.findViewById(android.R.id.list);
		// A view may have only one parent, so the preference list is detached before the pager
		// adapter adds it as page 0.
		if(list.getParent()!=null){
			((ViewGroup)list.getParent()).removeView(list);
		}
		
		settingWindowPage = View.inflate(this, R.layout.setting_window_page, null);
		// Must follow inflating settingWindowPage, since every widget is looked up inside it.
		initWindowSettingView();
		viewList.add(list);
		viewList.add(settingWindowPage);
		MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter(viewList);
		viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					((RadioButton) findViewById(R.id.settinglayout_system)).setChecked(true);
					break;
				case 1:
					((RadioButton) findViewById(R.id.settinglayout_window)).setChecked(true);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private void refreshWindowSettingInfoTv(){
		((TextView) settingWindowPage.findViewById(R.id.setting_window_info)).setVisibility(View.GONE);
	}
	
	@SuppressWarnings("deprecation")
	private void initWindowSettingView() {
		final ZDWindow zdWindow = getSettingWindow();
		final ZDWindowSetting setting = zdWindow.getSetting();
		refreshWindowSettingInfoTv();

		final CheckBox isSaveHistoryCb = (CheckBox) settingWindowPage.findViewById(R.id.setting_window_savehistory_cb);
		if (setting.isSaveHistory()) {
			isSaveHistoryCb.setChecked(true);
		}
		final EditText windowNameEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_name_et);
		windowNameEt.setText(zdWindow.getWindowName());

		//ua
		final String[] UA_VALUE = getResources().getStringArray(R.array.Setting_UA_Values);
		{
			// The entry labelled ANDROID gets the device's real default user agent: from
			// WebSettings on API 17 and above, otherwise from ZDWebView's stored default if one
			// was recorded.
			int index = Arrays.asList(getResources().getStringArray(R.array.Setting_UA_Entries)).indexOf("ANDROID");
			if (index >= 0) {
				if (Build.VERSION.SDK_INT >= 17) {
					UA_VALUE[index] = WebSettings.getDefaultUserAgent(this);
				} else if (ZDWebView.Default_WebView_UA != null) {
					UA_VALUE[index] = ZDWebView.Default_WebView_UA;
				}
			}
		}
		
		final MySpinnerButton proxySpinner = (MySpinnerButton) settingWindowPage.findViewById(R.id.setting_window_proxy_spinner);
		proxySpinner.setOnItemClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Spinner positions: 0 no proxy, 1 wap proxy, 2 custom proxy; only 2 shows the IP,
				// port and credential fields.
				if (which == 2) {
					settingWindowPage.findViewById(R.id.setting_window_proxy_custom_layout).setVisibility(View.VISIBLE);
				} else {
					settingWindowPage.findViewById(R.id.setting_window_proxy_custom_layout).setVisibility(View.GONE);
				}
			}
		});
		final EditText proxyIpEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_ip_edittext);
		final EditText proxyPortEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_port_edittext);
		final EditText proxyUserNameEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_username_edittext);
		final EditText proxyPasswordEt = (EditText) settingWindowPage.findViewById(R.id.setting_window_proxy_password_edittext);
		// The wap flag takes precedence; otherwise a non-empty IP selects the custom entry. A
		// negative port is shown as an empty field.
		if (setting.isUseWapProxy()) {
			proxySpinner.setSelection(1, true);
		} else if (setting.getProxyIp() != null && setting.getProxyIp().length() > 0) {
			proxySpinner.setSelection(2, true);
			proxyIpEt.setText(setting.getProxyIp());

			int port = setting.getProxyPort();
			proxyPortEt.setText(port < 0 ? "" : (port + ""));
			proxyUserNameEt.setText(setting.getProxyUserName());
			proxyPasswordEt.setText(setting.getProxyPassword());
		} else {
			proxySpinner.setSelection(0, true);
		}

		//ua
		final EditText ua_edittext = (EditText) settingWindowPage.findViewById(R.id.window_setting_ua_edittext);
		final MySpinnerButton ua_Spinner = (MySpinnerButton) settingWindowPage.findViewById(R.id.window_setting_ua_spinner);
		ua_Spinner.setOnItemClickListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions past the preset values are the custom entry: the field is cleared and
				// left editable, while a preset fills the value and locks it.
				if (which >= UA_VALUE.length) {
					ua_edittext.setText("");
					ua_edittext.setEnabled(true);
				} else {
					ua_edittext.setText(UA_VALUE[which]);
					ua_edittext.setEnabled(false);
				}
			}
		});
		String ua = setting.getUA();
		// Defaults to the last spinner item, the custom entry, unless the saved UA exactly equals
		// a preset value.
		int index = ua_Spinner.getItems().length - 1;
		for (int i = 0; i < UA_VALUE.length; i++) {
			if (UA_VALUE[i].equals(ua)) {
				index = i;
				break;
			}
		}
		ua_Spinner.setSelection(index, true);
		// Set after the selection, so the field ends up showing the saved string.
		ua_edittext.setText(ua);

		final Button applyBtn = (Button) settingWindowPage.findViewById(R.id.setting_window_apply_btn);
		StringBuilder sb = new StringBuilder();
		// The label shows a one-based window number, so window index 0 appears as 1.
		sb.append(applyBtn.getText()).append("(").append(getString(R.string.Windows)).append(getIntent().getIntExtra(Extra_WindowIndex, MainActivityZDLLQ.getInstance().getShowingWindowIndex()) + 1).append(")");
		applyBtn.setText(sb.toString());
		applyBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Widget values are copied into the setting object in memory; nothing is persisted
				// until saveToPreferences below.
				setting.setSaveHistory(isSaveHistoryCb.isChecked());
				zdWindow.setWindowName(windowNameEt.getText().toString());
				refreshWindowSettingInfoTv();
				
				boolean isUseWapProxy = proxySpinner.getSelectedItemPosition() == 1;
				//ua
				setting.setUA(ua_edittext.getText().toString());

				if (proxySpinner.getSelectedItemPosition() == 2) {

					String ip = proxyIpEt.getText().toString().trim();
					String proxyUserName = proxyUserNameEt.getText().toString().trim();
					String proxyPassword = proxyPasswordEt.getText().toString().trim();

					// An empty IP becomes null, and a blank or non-numeric port stays -1, the same
					// value the load path shows as empty.
					if (ip.length() == 0) {
						ip = null;
					}
					int port = -1;
					try {
						port = Integer.valueOf(proxyPortEt.getText().toString().trim());
					} catch (Exception e) {
					}

					// Credentials are passed only when a user name is given; the password may then
					// be empty.
					if (TextUtils.isEmpty(proxyUserName)) {
						setting.setProxy(ip, port);
					} else {
						setting.setProxy(ip, port, proxyUserName, proxyPassword);
					}
				} else {
					// Both non-custom choices go through the boolean overload: true for wap proxy,
					// false for none.
					setting.setProxy(isUseWapProxy);
				}


				setting.saveToPreferences(SettingActivity.this);
				Toast.makeText(SettingActivity.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();

			}
		});

		// Resets the widgets to defaults, with history on, no name, no proxy and UA item 1, then
		// saves them through the apply button's path.
		settingWindowPage.findViewById(R.id.setting_window_default_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSaveHistoryCb.setChecked(true);
				windowNameEt.setText(null);
				proxySpinner.setSelection(0, true);
				ua_Spinner.setSelection(1, true);
				applyBtn.performClick();
			}
		});
	}

	public void click_finish(View v) {
		this.finish();
	}

	/**
	 * Switches pages from the radio buttons; onPageSelected handles the reverse direction.
	 */
	public void onclick(View v) {

		switch (v.getId()) {
		case R.id.settinglayout_system:
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.settinglayout_window:
			viewPager.setCurrentItem(1, true);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Statistics reporting, paired with the call in onPause.
		StatService.onResume(this);
		// Both window flags are re-applied because the preferences may have changed while the
		// activity was in the background.
		checkFullScreen();
		checkKeepScreenOn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Static, so any activity can apply the keep-screen-on preference to its own window.
	 */
	public static void checkKeepScreenOn(Activity context) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_KeepScreenOn", false)) {
			context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Returns the preference as well as applying it, so callers can branch on it.
	 */
	protected boolean checkFullScreen() {
		boolean isFullScreen = isFullScreen();
		if (isFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return isFullScreen;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Routes each changed key to its live effect or cache refresh; unlisted keys are ignored.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (key.equals("setting_textsize")) {
			String fontSize = sp.getString(key, "NORMAL");
			// The stored string must be a WebSettings.TextSize constant name, since valueOf throws
			// on anything else.
			MainActivityZDLLQ.getInstance().getWebView().getSettings().setTextSize(WebSettings.TextSize.valueOf(fontSize));
		} else if (key.equals("setting_fullscreen")) {
			checkFullScreen();
		} else if (key.equals("setting_imageload")) {
			MainActivityZDLLQ.getInstance().checkImageLoad();
		} else if (key.equals("setting_MutiLoadCount")) {
			// This count is not applied here; the toast says a restart is needed.
			Toast.makeText(this, R.string.Setting_CompleteNeedRestart, Toast.LENGTH_SHORT).show();
		} else if (key.equals("setting_gesture")) {
			canGesture = sp.getBoolean(key, true);
		} else if (key.equals("setting_PassImmediatelyWhenError")) {
			isPassImmediatelyWhenError = sp.getBoolean(key, false);
		} else if (key.equals("setting_PauseWhenLoadurlError")) {
			isPauseWhenLoadurlError = sp.getBoolean(key, true);
		} else if (key.equals("setting_RunAfterRedirect")) {
			isRunAfterRedirect = sp.getBoolean(key, true);
		} else if (key.equals("setting_ShowSubScriptTotal")) {
			isShowSubScriptTotal = sp.getBoolean(key, true);
		} else if (key.equals("setting_LoadRetryCount")) {
			try {
				LoadRetryCount = Integer.valueOf(sp.getString(key, "3"));
			} catch (Exception e) {
			}
		} else if (key.equals("setting_ShowIncompletePage")) {
			isShowIncompletePage = false;
		} else if (key.equals("setting_UseViewCache")) {
			isUseViewCache = sp.getBoolean(key, false);
		}else if (key.equals("setting_DisableSystemSleep")){
			// Inverted: disabling system sleep means sleep is not allowed.
			MainActivityZDLLQ.getInstance().setAllowSystemSleep(!sp.getBoolean(key, false));
		}else if (key.equals("setting_HistoryLimit")){
			// Resets the stored day marker to 0 whenever the history limit changes; this write
			// fires the listener again with a key that matches no branch.
			sp.edit().putInt("lastTruncateHistoryDay", 0).commit();
		}else if(key.equals("setting_MaxPageCache")){
			try {
				MaxPageCache=Integer.valueOf(sp.getString("setting_MaxPageCache", "7"));
			} catch (Exception e) {
				Toast.makeText(this,"setting fail",Toast.LENGTH_SHORT).show();}
		}else if (key.equals("setting_PreventSyncCookie")){
			refreshEnableSystemFormSubmitItem();
		}
	}

	/**
	 * The form-submit option is greyed out whenever cookie sync prevention is on.
	 */
	void refreshEnableSystemFormSubmitItem(){
		findPreference("setting_EnableSystemFormSubmit").setEnabled(!isPreventSyncCookie());
	}

}
