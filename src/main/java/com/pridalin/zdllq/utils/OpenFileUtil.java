package com.pridalin.zdllq.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Builds intents that open a local file in another app.
 */
public class OpenFileUtil {

	private static final String MIME_APK = "application/vnd.android.package-archive";

	/**
	 * An ACTION_VIEW intent for the file at path, typed by its extension (any type when the
	 * extension is unknown); an .apk opens the package installer.
	 */
	public static Intent getOpenIntent(String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
		return intent;
	}

	private static String getMimeType(String name) {
		// Only the text after the last dot counts, e.g. "report.final.PDF" gives "pdf". A name
		// without a dot, or an extension the MimeTypeMap does not know, gets the wildcard type.
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "*/*";
		}
		// Lowercasing with Locale.US keeps the result the same whatever the device language, so
		// "APK" always becomes "apk".
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		if (ext.equals("apk")) {
			return MIME_APK;
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}
}
