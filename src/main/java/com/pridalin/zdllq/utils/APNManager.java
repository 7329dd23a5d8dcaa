/*
 * Reads the current mobile access point's name and proxy once, in the constructor, and keeps them
 * for the getters. Nothing is read unless the active network is mobile, so off mobile data the
 * name and host stay null and the port stays 80. The preferred-APN row is tried first, and any
 * piece it leaves empty is filled separately from the network info and the system default proxy.
 */
package com.pridalin.zdllq.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads the current mobile access point (APN): its name and its proxy, as used for the "WAP proxy"
 * window setting.
 * <p>
 * The APN table ({@code content://telephony/carriers/preferapn}) needs a system permission
 * since Android 4.2, so there the name comes from the active mobile network and the proxy from
 * the system's default proxy, which carries the APN proxy while on mobile data.
 */
public class APNManager {

	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	private static final int DEFAULT_PROXY_PORT = 80;

	private String apn;
	private String proxy;
	/**
	 * Stays 80 unless the provider row or the default proxy supplies a port above zero.
	 */
	private int proxyPort = DEFAULT_PROXY_PORT;

	public APNManager(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The APN only matters while the phone is on mobile data.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return;
		}
		readPreferredApn(context);
		if (TextUtils.isEmpty(apn)) {
			// Fallback for when the row was unreadable or held no name.
			apn = info.getExtraInfo();
		}
		if (TextUtils.isEmpty(proxy)) {
			String host = android.net.Proxy.getDefaultHost();
			if (!TextUtils.isEmpty(host)) {
				proxy = host;
				int port = android.net.Proxy.getDefaultPort();
				// A port of zero or less, such as -1 when no port is set, falls back to 80.
				proxyPort = port > 0 ? port : DEFAULT_PROXY_PORT;
			}
		}
	}

	private void readPreferredApn(Context context) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(PREFERRED_APN_URI,
					new String[] { "apn", "proxy", "port" }, null, null, null);
			if (c != null && c.moveToFirst()) {
				apn = c.getString(0);
				proxy = c.getString(1);
				// The column holds text, so it is parsed: "8080" gives 8080, and "" or "0" gives
				// 80.
				proxyPort = parsePort(c.getString(2));
			}
		} catch (SecurityException e) {
			// not readable by ordinary apps since API 17
		} catch (Exception e) {
			// Any other query failure is only logged; the fields keep their values, so the
			// constructor's fallbacks still run.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private static int parsePort(String port) {
		try {
			// Trimming accepts " 8080 ". A null column throws here and is caught below, which also
			// gives 80.
			int p = Integer.parseInt(port.trim());
			return p > 0 ? p : DEFAULT_PROXY_PORT;
		} catch (Exception e) {
			return DEFAULT_PROXY_PORT;
		}
	}

	/**
	 * True when the phone is on mobile data through a WAP access point (cmwap, uniwap, 3gwap,
	 * ctwap...).
	 */
	public boolean isWapNetwork() {
		// This is a substring match in the default locale, so a name such as "Internet.WAP"
		// counts. A null name, as off mobile data, gives false.
		return apn != null && apn.toLowerCase().contains("wap");
	}

	/** The proxy host of the access point, or null/empty when it has none or not on mobile data. */
	public String getProxy() {
		return proxy;
	}

	/** The proxy port of the access point (80 when not given). */
	public int getProxyPort() {
		return proxyPort;
	}
}
