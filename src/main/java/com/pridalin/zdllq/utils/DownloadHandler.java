/*
 * Builds a DownloadManager request for a url and enqueues it through the activity's system
 * service, then posts a short toast to the UI thread. The request carries a file name guessed from
 * the url and, when known, a MIME type from the extension. It also carries the WebView's cookies
 * for that url, a completion notification and a destination in the public Downloads directory.
 */
package com.pridalin.zdllq.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pridalin.zdllq.R;

/**
 * Hands a download over to the system DownloadManager.
 */
public class DownloadHandler {

	/**
	 * Enqueues url in the system DownloadManager, saving to the public Download folder under the
	 * name guessed from the url, with the WebView cookies of the url. Throws when the download
	 * cannot be enqueued (e.g. not an http/https url); the caller then falls back to ACTION_VIEW.
	 * May be called off the UI thread.
	 */
	public static void onDownloadStartNoStream(final Activity activity, String url) {
		Uri uri = Uri.parse(url);
		// throws IllegalArgumentException for anything but http and https
		DownloadManager.Request request = new DownloadManager.Request(uri);

		// Guessed with no Content-Disposition and no MIME type, so the name comes from the url
		// alone; it is both the notification title and the saved file name.
		String filename = URLUtil.guessFileName(url, null, null);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(url));
		// An unknown extension gives null, and the request then gets no explicit type.
		if (mimeType != null) {
			request.setMimeType(mimeType);
		}
		String cookies = CookieManager.getInstance().getCookie(url);
		// Sending the WebView cookies lets a download behind a logged-in page use the same
		// session; a null or empty cookie string adds no header.
		if (!TextUtils.isEmpty(cookies)) {
			request.addRequestHeader("Cookie", cookies);
		}
		request.setTitle(filename);
		request.setDescription(uri.getHost());
		request.setNotificationVisibility(
				DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

		DownloadManager manager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);

		// The toast goes through runOnUiThread because this method may run on a worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, R.string.download_pending, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
