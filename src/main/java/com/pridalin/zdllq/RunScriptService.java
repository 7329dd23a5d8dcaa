/*
 * Shows an ongoing notification that names the windows whose scripts are running, read from the
 * live MainActivityZDLLQ instance each time the service is started. Every onStartCommand rebuilds
 * the text from scratch. The first successful build puts the service in the foreground, and later
 * builds replace the notification under the same id. When no window runs a script, or the service
 * is destroyed, the notification is removed and the service leaves the foreground. isForeground is
 * the state that refresh and removal share.
 */
package com.pridalin.zdllq;

import java.util.ArrayList;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.pridalin.zdllq.window.ZDWindow;

/**
 * Keeps the process alive while scripts run: an ongoing notification listing the windows that
 * run scripts. Every start refreshes it (刷新通知后台); it goes away when no script runs.
 */
public class RunScriptService extends Service {

	private static final int NOTIFICATION_ID = 0x5a44;
	private static final String CHANNEL_ID = "run_script";

	private final IBinder binder = new Binder();
	/**
	 * True only after startForeground succeeded; removeNotification uses it so that stopForeground
	 * is called once per foreground period.
	 */
	private boolean isForeground = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		refreshNotification();
		// The system does not recreate the service after the process is killed; a new start is
		// needed to show the notification again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		removeNotification();
		super.onDestroy();
	}

	private void refreshNotification() {
		MainActivityZDLLQ activity = MainActivityZDLLQ.getInstance();
		ArrayList<ZDWindow> runningWindows = new ArrayList<ZDWindow>();
		// A missing or destroyed activity counts as no running windows, which removes the
		// notification below.
		if (activity != null && !activity.isDestroy()) {
			for (ZDWindow win : activity.getAllWindows()) {
				if (win.isRunningScript()) {
					runningWindows.add(win);
				}
			}
		}
		if (runningWindows.isEmpty()) {
			removeNotification();
			return;
		}

		// Example: two running windows, the second paused, give "<app_now_running>:A,
		// B(<Script_Pause>)", where A and B are each window's index-and-name text.
		StringBuilder sb = new StringBuilder(getString(R.string.app_now_running)).append(":");
		for (int i = 0; i < runningWindows.size(); i++) {
			ZDWindow win = runningWindows.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(win.getIndexAndNameForShow(false));
			if (win.getScriptManager().isPause()) {
				sb.append("(").append(getString(R.string.Script_Pause)).append(")");
			}
		}

		Intent intent = new Intent(this, MainActivityZDLLQ.class);
		// Tapping the notification opens the main screen at the first running window.
		intent.putExtra(MainActivityZDLLQ.ActivedWindowIndex, runningWindows.get(0).getWindowIndex());
		int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			// FLAG_IMMUTABLE exists from API 23, and newer platforms require every PendingIntent
			// to state its mutability.
			piFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, piFlags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists does not reset it, so the channel can be
			// created on every refresh.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
				.setContentText(sb).setOngoing(true).setContentIntent(contentIntent);
		@SuppressWarnings("deprecation")
		Notification notification = Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification();

		if (!isForeground) {
			try {
				startForeground(NOTIFICATION_ID, notification);
				isForeground = true;
				return;
			} catch (Exception e) {
				// Android 12+ refuses to go foreground from the background; show it plainly.
				e.printStackTrace();
			}
		}
		// Reached when the service is already in the foreground, which updates the notification in
		// place, or when startForeground failed.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}

	@SuppressWarnings("deprecation")
	private void removeNotification() {
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
}
