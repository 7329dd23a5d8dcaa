/*
 * Gets an approximate network time and keeps it as an offset from the device clock, so later reads
 * need no request. getNetTimeSync tries the HTTP Date header of two sites, then four NTP servers
 * in turn. getNetTime runs it off the UI thread, stores the result through saveNetTime, then calls
 * the listener.
 */
package com.pridalin.zdllq.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URL;
import java.net.URLConnection;

public class NetTimeHelper {

	/**
	 * Network minus local time in milliseconds, null until a fetch succeeds. E.g. network
	 * 1,000,500 at local 1,000,000 stores 500, so at local 1,002,000 the cached time reads
	 * 1,002,500.
	 */
	private static Long lastGetNetTimeDiv;

	private static void saveNetTime(long netTime) {
		lastGetNetTimeDiv = netTime - System.currentTimeMillis();
	}

	public static Long getLastGetNetTime() {
		return lastGetNetTimeDiv == null ? null : System.currentTimeMillis()
				+ lastGetNetTimeDiv;
	}

	/**
	 * 优先获得网络时间取值缓存 然后才是本地时间
	 * */
	public static long getCachedNetTime() {
		Long cacheTime = getLastGetNetTime();
		if (cacheTime == null) {
			return System.currentTimeMillis();
		} else {
			return cacheTime;
		}
	}
	
	public static void cacheNetTime() {
		getNetTime(false, false, null);
	}

	// 获取网络时间
	public static void getNetTime(final boolean getFromCache,
			final boolean useCurrentDateWhenFail,
			final NetTimeListener listener) {

		new AsyncTask<Void, Void, Long>() {

			@SuppressLint("NewApi")
			public void execute() {
				// From Honeycomb on, the thread pool is used so this request does not wait behind
				// other tasks on the default serial executor.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					super.execute(new Void[0]);
				} else {
					executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
				}
			};

			@Override
			protected Long doInBackground(Void... params) {
				return getNetTimeSync(getFromCache);
			}

			@Override
			protected void onPostExecute(Long result) {
				// A substituted local time is saved as well, which makes the stored offset about
				// zero.
				if (result == null && useCurrentDateWhenFail) {
					result = System.currentTimeMillis();
				}
				// 如果获取出错
				if (result == null || result == 0) {
					if (listener != null) {
						listener.onFailure();
					}
				}
				// 如果获取成功
				else {
					saveNetTime(result);
					if (listener != null) {
						listener.onSuccess(result);
					}
				}
			}
		}.execute();
	}

	/**
	 * 
	 * @param getFromCache
	 *            是否从缓存读取
	 */
	public static Long getNetTimeSync(boolean getFromCache) {
		Long now = null;
		// 如果没有记录过网络时间或是不从缓存中取
		if (getLastGetNetTime() == null || !getFromCache) {
			now = getTimeWithHttpReq("http://wap.baidu.com");
			if (now == null) {
				now = getTimeWithHttpReq("http://www.bjtime.cn");
				if (now == null) {
					SntpClient client = new SntpClient();
					// The first NTP server to answer wins; if none answers, null is returned.
					if (client.requestTime("cn.pool.ntp.org", 5000)) {
						now = client.getNtpTime() + System.nanoTime() / 1000
								- client.getNtpTimeReference();
					} else if (client.requestTime("time-b.nist.gov", 5000)) {
						now = client.getNtpTime() + System.nanoTime() / 1000
								- client.getNtpTimeReference();
					} else if (client.requestTime("time.nist.gov", 3000)) {
						now = client.getNtpTime() + System.nanoTime() / 1000
								- client.getNtpTimeReference();
					} else if (client.requestTime("time-a.nist.gov", 3000)) {
						now = client.getNtpTime() + System.nanoTime() / 1000
								- client.getNtpTimeReference();
					}
				}
			}
		}
		// 如果记录过网络时间
		else {
			now = getLastGetNetTime();
		}
		return now;
	}

	// WAN获取网络时间
	private static Long getTimeWithHttpReq(String url) {
		Long time = null;
		try {
			URL urlNew = new URL(url);
			URLConnection uc = urlNew.openConnection();
			uc.setConnectTimeout(5 * 1000);
			uc.setReadTimeout(3 * 1000);
			uc.connect();// 连接网络
			// URLConnection.getDate returns 0 when the response has no Date header, and
			// onPostExecute treats 0 as failure.
			time = uc.getDate();// 调用方法获取日期
		} catch (Exception e) {
		}
		return time;
	}

	public interface NetTimeListener {
		void onSuccess(long netTime);

		void onFailure();
	}
}
