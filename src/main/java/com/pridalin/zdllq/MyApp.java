/*
 * Application subclass that keeps the application context and a main-thread Handler in static
 * fields for helpers across the app. onCreate must run before the static methods, since most read
 * context directly; only serverUrl checks it for null. The other methods resolve the app's
 * folders, home page, version, device id and server URLs, and post toasts to the main thread.
 */
package com.pridalin.zdllq;

import java.io.File;
import java.io.IOException;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.pridalin.zdllq.utils.ZipUtil;

/**
 * The application: holds the application context for the static helpers and
 * knows the app's folders.
 */
public class MyApp extends Application {

	/** Debug-log switch, read by ZDWebCore and the scripts, written by AccountHelp. */
	public static boolean LOG = false;

	/** Base of the cloud file API; the remote path is appended to it. */
	public static final String FILE_API_BASE_URL = "http://api.example/file";

	/** Public app folder name under the external storage dir. */
	private static final String APP_DIR_NAME = "ZDLLQ";
	/** Asset holding the home page, unzipped into the home dir. */
	private static final String HOME_ASSET_NAME = "home.zip";
	private static final String HOME_DIR_NAME = "home";
	private static final String HOME_FILE_NAME = "index.html";

	private static Context context;
	private static Handler uiHandler;

	@Override
	public void onCreate() {
		// Static initialisers elsewhere read the context, so it is set before anything else.
		context = this;
		// Bound to the main looper, so toastOnUi works from any thread.
		uiHandler = new Handler(Looper.getMainLooper());
		super.onCreate();
	}

	public static Context getContext() {
		return context;
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		// Returns an empty string when the package info cannot be read.
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The public app folder on the external storage (scripts, screenshots, backups). */
	public static File getAppDir() {
		// mkdirs runs on every call and does nothing when the folder already exists.
		File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR_NAME);
		dir.mkdirs();
		return dir;
	}

	/** The app's private data dir. */
	public static File getAppDateDir() {
		return context.getFilesDir();
	}

	/** Temp dir on the external storage, deleted on each cold start. */
	public static File getSDTempDir() {
		// Unlike the other folder getters, this one does not create the folder.
		return new File(getAppDir(), ".temp");
	}

	/** Temp dir in the private data dir; its content is deleted on each cold start. */
	public static File getDataTempDir() {
		File dir = new File(getAppDateDir(), "temp");
		dir.mkdirs();
		return dir;
	}

	/** Where scripts downloaded from the shop are saved. */
	public static File getScriptDownloadDir() {
		File dir = new File(getAppDir(), "download");
		dir.mkdirs();
		return dir;
	}

	/** Absolute path of the home page file in the private data dir. */
	public static String getHomeFileDataPath() {
		// Built from the same dir and file names that unzipAssetHomeFileToData checks and unzips
		// into, so the two stay in step.
		return new File(new File(getAppDateDir(), HOME_DIR_NAME), HOME_FILE_NAME).getPath();
	}

	/**
	 * Unzips the bundled home page into the home dir. Skipped when the home file exists, so a
	 * page the user saved as home (HtmlDownloader) is kept.
	 */
	public static void unzipAssetHomeFileToData() {
		File homeFile = new File(getHomeFileDataPath());
		if (homeFile.exists()) {
			return;
		}
		try {
			// Unzips into the home file's folder. An IOException, such as a missing asset, is
			// logged and the home file stays absent.
			ZipUtil.unzip(context.getAssets().open(HOME_ASSET_NAME), homeFile.getParent());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** dp to px. */
	public static float convertDpi(float dp) {
		// Example: density 2 turns 16 dp into 32 px.
		return dp * getDisplayMetrics().density;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	public static String getResString(int resId) {
		return context.getString(resId);
	}

	public static void toastOnUi(final Context c, final int resId) {
		// Posted, so worker threads may call this. c is used only when the Runnable runs.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void toastOnUi(final Context c, final String msg) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void toastOnUi(String msg) {
		// Uses the application context, so no activity is needed.
		toastOnUi(context, msg);
	}

	/** Opens this app's page in the market app so the user can rate it. */
	public static void praiseApp(Activity activity) {
		try {
			// When no app handles the market scheme, startActivity throws
			// ActivityNotFoundException, which is logged and otherwise ignored.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** A device id: the IMEI when readable, else ANDROID_ID. */
	@SuppressWarnings("deprecation")
	public static String imei() {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (SecurityException e) {
			// Not allowed to read the IMEI (no permission, or Android 10+).
		}
		// A null id falls back to ANDROID_ID. It can come from a missing telephony service, the
		// caught SecurityException or getDeviceId itself.
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/**
	 * Default-preferences key of the one setting that points the app's own servers (the
	 * http://api.example, http://service.example and http://pay-server.example the code names) at
	 * another base URL, such as "http://127.0.0.1:8090" for stubs/appserver/AppServer. Unset, the
	 * URLs stay as the code names them.
	 */
	public static final String PREF_SERVER_BASE_URL = "server_base_url";

	/** url with its own-server base replaced by the setting PREF_SERVER_BASE_URL, if set. */
	public static String serverUrl(String url) {
		// A null context (before onCreate) or an empty setting leaves url unchanged.
		String base = context == null ? null : PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_SERVER_BASE_URL, null);
		// Only the scheme plus one of the three own hosts is replaced, and only when a slash or
		// the end follows. A longer host starting with one of those names, or a host with a port,
		// is left as is. Path and query are kept after the base.
		return base == null || base.length() == 0 ? url
				: url.replaceFirst("^http://(api|service|pay-server)\\.example(?=/|$)", base);
	}

	/** URL of the cloud file API for a remote path such as "/bookmarks/&lt;userid&gt;". */
	public static String getFileApiUrl(String remotePath) {
		// Plain concatenation, so remotePath must bring its own leading slash.
		return FILE_API_BASE_URL + remotePath;
	}
}
