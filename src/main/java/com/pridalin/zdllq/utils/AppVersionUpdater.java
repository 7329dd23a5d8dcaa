/*
 * Queries a remote store for app versions newer than the installed one and shows a dialog with
 * their notes. On confirmation it downloads an apk and opens it, or opens the link in the main
 * activity. Silent checks are throttled, honour a version the user chose to skip, and stay quiet
 * on failure. Each successful check also saves a version name to code map, in memory and in
 * default preferences, and getCachedAppVersionInfos reloads it lazily.
 */
package com.pridalin.zdllq.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.model.AppVersionInfo;
import com.lanvevel.task.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AppVersionUpdater {

	public final static int VERSION_CODE_3_1_9 = 79;

	/**
	 * Memory copy of the name-to-code map. It stays null until a check saves it or preferences are
	 * loaded.
	 */
	private static Map<String, Integer> versionNameCodeMap;

	private static final String SP_NAME = "app_new_version_name_code_info";

	// 检查app版本更新
	public static void checkUpdate(final Activity activity,
			final boolean silent) {

		final int nowVersion = MyApp.getVersionCode();// 当前版本
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int selectVersionCodeNow = nowVersion;
		// Silent calls return at once within six hours (21,600,000 ms) of the last successful
		// check.
		if (silent) {
			long lastCheck = sp.getLong("lastCheckUpdateApp", 0);
			if (System.currentTimeMillis() - lastCheck < 6 * 60 * 60 * 1000) {
				return;
			}
			// For 30 days after a skip, the query threshold rises to the skipped code. For
			// example, with 80 installed and 83 skipped, only codes above 83 are queried. After
			// that the installed code is used again.
			if (System.currentTimeMillis()
					- sp.getLong("ignoreNewVersionTime", 0) < TimeUnit.DAYS
						.toMillis(30)) {
				selectVersionCodeNow = Math.max(nowVersion,
						sp.getInt("ignoreNewVersion", nowVersion));
			}
		}

		// The activity is passed to the query only for non-silent checks.
		FrontiaStorageHelper
				.findData(
						new FrontiaQuery().equals("FType", "appcfg")
								.equals("type", "version")
								.greaterThan("code",
										Integer.valueOf(selectVersionCodeNow)),
						silent ? null : activity,
						new FrontiaStorageListener.DataInfoListener() {
							@Override
							public void onSuccess(List<FrontiaData> dataInfo) {
								// The throttle timestamp is written only on success, so a failed
								// check is retried on the next silent call.
								sp.edit()
										.putLong("lastCheckUpdateApp",
												System.currentTimeMillis())
										.apply();
								ArrayList<AppVersionInfo> lists = new ArrayList<AppVersionInfo>();
								for (FrontiaData data : dataInfo) {
									AppVersionInfo info = new AppVersionInfo();
									// Each field is read in its own try, so a missing or wrongly
									// typed value leaves only that field unset. Records without a
									// name are dropped.
									try {
										info.setVersionCode((Integer) data
												.get("code"));
									} catch (Exception e) {
									}
									try {
										info.setVersionName((String) data
												.get("name"));
									} catch (Exception e) {
									}
									try {
										info.setVersionInfo((String) data
												.get("info"));
									} catch (Exception e) {
									}
									try {
										info.setVersionDate((String) data
												.get("date"));
									} catch (Exception e) {
									}
									try {
										info.setVersionDownUrl((String) data
												.get("url"));
									} catch (Exception e) {
									}
									if (info.getVersionName() != null) {
										lists.add(info);
									}
								}
								// The code below treats index 0 as the newest version and stops
								// listing notes at the first entry not above the installed code.
								// It therefore relies on this sort putting higher codes first.
								Collections.sort(lists);
								// One code per name. A repeated name keeps the code of the entry
								// that comes last in sorted order.
								HashMap<String, Integer> versionNameCodeMap = new HashMap<String, Integer>();
								for (AppVersionInfo info : lists) {
									versionNameCodeMap.put(
											info.getVersionName(),
											info.getVersionCode());

								}
								saveAppVersionInfosToCache(versionNameCodeMap);

								// An empty result, or a newest code not above the installed one,
								// shows the already-newest toast, and only for manual checks.
								if (lists.size() > 0
										&& lists.get(0).getVersionCode() > nowVersion) {

									final AppVersionInfo newestInfo = lists
											.get(0);

									StringBuilder sb = new StringBuilder();
									sb.append(
											activity.getString(R.string.Commons_FindNewVersionMessage))
											.append("\n")
											.append("当前版本:")
											.append(MyApp.getVersionName())
											.append("(")
											.append(nowVersion)
											.append(")\n")
											.append("最新版本:")
											.append(newestInfo.getVersionName())
											.append("(")
											.append(newestInfo
													.getVersionCode())
											.append(")\n")
											.append("\n---------更新记录---------\n\n");

									for (AppVersionInfo info : lists) {
										if (info.getVersionCode() > nowVersion) {
											sb.append(info.toString());
										} else {
											break;
										}
									}

									BasicDialogBuilder dialogBuilder = new BasicDialogBuilder(
											activity)
											.setTitle(
													R.string.Commons_FindNewVersionTitle)
											.setMessage(sb)
											.setNegativeButton(null)
											.setPositiveButton(
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Accepting clears the skipped code, so later silent
															// checks fall back to the installed code.
															sp.edit()
																	.remove("ignoreNewVersion")
																	.apply();
															final String downUrl = newestInfo
																	.getDownUrl();
															if (!TextUtils
																	.isEmpty(downUrl)) {
																// Links ending in .apk are downloaded and the file
																// is opened when done. Any other link is passed to
																// MainActivityZDLLQ as intent data.
																if (downUrl
																		.endsWith(".apk")) {

																	new DownloadTask(
																			activity,
																			downUrl) {
																		@Override
																		protected void onPostExecuteSuc(
																				File result) {
																			activity.startActivity(OpenFileUtil
																					.getOpenIntent(result
																							.getPath()));
																		}
																	}
																			.setProgressDialog()
																			.execute();

																} else {
																	activity.startActivity(new Intent(
																			activity,
																			MainActivityZDLLQ.class)
																			.setData(Uri
																					.parse(downUrl)));
																}
															}

														}
													});
									// Only silent checks offer the skip button. It records the
									// newest code and the current time for the 30-day window.
									if (silent) {
										dialogBuilder
												.setNeutralButton(
														R.string.Commons_NotUpdateVersion,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																sp.edit()
																		.putInt("ignoreNewVersion",
																				newestInfo
																						.getVersionCode())
																		.putLong("ignoreNewVersionTime",
																				System.currentTimeMillis())
																		.apply();

															}

														});
									}
									Dialog dialog = dialogBuilder.create();
									dialog.setCanceledOnTouchOutside(false);
									dialog.show();

								} else if (!silent) {
									Toast.makeText(activity,
											R.string.Commons_AlreadyNewestVersion, Toast.LENGTH_SHORT)
											.show();
								}

							}

							@Override
							public void onFailure(int errCode, String errMsg) {
								// Silent checks fail without any message.
								if (!silent) {
									Toast.makeText(activity,
											R.string.Commons_NetError, Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
	}// 检查app版本更新 结束

	/**
	 * Replaces the memory copy and stores the map as a JSON object string under SP_NAME.
	 */
	private static void saveAppVersionInfosToCache(Map<String, Integer> map) {
		versionNameCodeMap = map;
		PreferenceManager.getDefaultSharedPreferences(MyApp.getContext())
				.edit()
				.putString(SP_NAME, new JSONObject(map).toString())
				.apply();
	}

	/**
	 * Loads from preferences only once; after that the memory map is returned even when empty.
	 * Unparsable JSON leaves the map empty, and optInt stores a non-integer value as 0.
	 */
	public static Map<String, Integer> getCachedAppVersionInfos() {
		if (versionNameCodeMap == null) {
			String jsonString = PreferenceManager
					.getDefaultSharedPreferences(MyApp.getContext())
					.getString(SP_NAME, null);
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			if (jsonString != null) {
				try {
					JSONObject json = new JSONObject(
							jsonString);
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						map.put(key, json.optInt(key));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			versionNameCodeMap = map;
		}
		return versionNameCodeMap;
	}

}
