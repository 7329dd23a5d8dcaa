/*
 * Takes a screenshot of an activity window or of one view and lets the user save it as a PNG.
 * shoot captures the bitmap in the task's onPreExecute. A dialog then asks for the folder and file
 * name and confirms any overwrite, and saveAndPrompt writes the file and offers to view or share
 * it. The static isShooting flag makes a second shoot call show a wait toast until the first
 * task's onPostExecute clears it.
 */
package com.pridalin.zdllq.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.views.AbsoluteFileContainView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShotScreen {
	/**
	 * Shared by all callers: set by shoot, cleared in the task's onPostExecute.
	 */
	private static boolean isShooting = false;

	// 截取当前屏幕 需要activity已经加载完毕
	private static Bitmap takeScreenShot(Activity activity) {
		// 首先保存到bitmap
		View view = activity.getWindow().getDecorView();
		// 获取窗口的状态栏高度
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		// 允许当前窗口保存缓存信息
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// 去掉状态栏
		Bitmap bitmap = view.getDrawingCache();// 全屏
		// The crop starts below the status bar. E.g. display height 1280 and top 50 give 1230 rows
		// from y = 50. A crop past the cache bounds throws, which onPreExecute turns into false.
		Bitmap shot = Bitmap.createBitmap(bitmap, 0, statusBarHeight, activity
				.getWindowManager().getDefaultDisplay().getWidth(), activity
				.getWindowManager().getDefaultDisplay().getHeight()
				- statusBarHeight);
		// 销毁缓存信息
		view.destroyDrawingCache();
		return shot;
	}

	/**
	 * 根据具体的view进行截图
	 */
	private static Bitmap takeScreenShot(View view) {
		// 允许当前view保存缓存信息
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		// The cached bitmap is taken into shot before destroyDrawingCache releases the cache.
		Bitmap shot = Bitmap.createBitmap(bitmap);
		// 销毁缓存信息
		view.destroyDrawingCache();
		return shot;
	}

	// 保存到路径中
	public static boolean savePic(Bitmap bitmap, File file) {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			if (null != fos) {
				// PNG is lossless, so the quality of 100 has no effect. result becomes true only
				// once compress, flush and close all return without throwing.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e1) {
					result = false;
				}
		}
		return result;
	}

	public static void shoot(Activity activity) {
		shoot(activity, null);
	}

	public static void shoot(final Activity activity, final View view) {
		if (isShooting) {
			Toast.makeText(activity, R.string.Commons_PleaseWait, Toast.LENGTH_SHORT)
					.show();
		} else {
			isShooting = true;
			ResultTaskOld task = new ResultTaskOld(activity) {
				Bitmap screenBitmap;
				boolean isShot;

				// Views are drawn on the UI thread only, so the capture runs there before the task.
				@Override
				protected void onPreExecute() {
					try {
						// With no view given, the whole window below the status bar is captured.
						if (view == null) {
							screenBitmap = takeScreenShot(activity);
						} else {
							screenBitmap = takeScreenShot(view);
						}

						isShot = true;
					} catch (Exception e) {
						e.printStackTrace();
						isShot = false;
					}
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// The capture already happened in onPreExecute; the background step only hands
					// its outcome on.
					return isShot;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The base class closes the wait dialog and shows its success or failure toast
					// first; then the flag is cleared so the next shot may start.
					super.onPostExecute(result);
					isShooting = false;
					if (result) {
						// The save dialog opens only after a successful capture; a failure leaves
						// just the base class toast.
						promptPathToSave(activity, screenBitmap);
					}
				}

			};
			task.setProgressDialogDefault().execute();
		}

	}

	private static void promptPathToSave(final Activity activity,
			final Bitmap screenBitmap) {
		// dialog_save supplies a folder view under android.R.id.content, a name field under
		// android.R.id.input and a suffix label under android.R.id.text2.
		final View contentView = View.inflate(activity, R.layout.dialog_save, null);

		AbsoluteFileContainView aview = (AbsoluteFileContainView) contentView
				.findViewById(android.R.id.content);
		if (aview != null) {
			// The default folder is a subfolder of the app folder, named after the localised menu
			// title.
			File shotDir = new File(MyApp.getAppDir(),
					activity.getString(R.string.Menu_ShotScreen));
			shotDir.mkdirs();
			aview.setFile(shotDir);
		}

		final TextView tv = (TextView) contentView.findViewById(android.R.id.input);
		// The name field starts with the current time, as formatted by MyUtils.
		tv.setText(MyUtils.formatFileNameTime(System.currentTimeMillis()));

		((TextView) contentView.findViewById(android.R.id.text2)).setText(".png");

		new BasicDialogBuilder(activity).setTitle(R.string.Commons_Save)
				.setView(contentView)
				.setNegativeButton(R.string.Commons_Cancel, null)
				.setPositiveButton(R.string.Commons_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String fileName = tv.getText().toString();
								// A blank name is refused with a failure toast, and nothing is
								// saved.
								if (fileName.trim().length() == 0) {
									Toast.makeText(activity, R.string.Commons_DoFail,
											Toast.LENGTH_SHORT).show();
								} else {
									AbsoluteFileContainView aview = (AbsoluteFileContainView) contentView
											.findViewById(android.R.id.content);
									// The .png suffix is added only when missing: "shot1" becomes
									// ".../shot1.png", while "a.png" stays as it is.
									String path = aview.getFileAbsolutePath()
											+ File.separator + fileName;
									if (!path.endsWith(".png")) {
										path += ".png";
									}

									final File file = new File(path);
									// An existing file is replaced only after the user confirms in
									// a second dialog.
									if (file.exists()) {
										// 文件存在是否覆盖
										new BasicDialogBuilder(activity)
												.setTitle(
														R.string.Commons_Prompt)
												.setMessage(
														R.string.Commons_FileExist_AreYouSureToWrite)
												.setNegativeButton(null)
												.setPositiveButton(
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																saveAndPrompt(activity,
																		screenBitmap, file);

															}
														}).create().show();

									} else {
										saveAndPrompt(activity, screenBitmap, file);
									}

								}
							}
						}).create().show();
	}

	/** The bitmap is recycled only once it is saved; a failed save is told, not the success. */
	private static void saveAndPrompt(Activity activity, Bitmap screenBitmap, File file) {
		if (savePic(screenBitmap, file)) {
			screenBitmap.recycle();
			promptShootSuc(activity, file);
		} else {
			Toast.makeText(activity, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
		}
	}

	private static void promptShootSuc(final Activity activity, final File file) {
		new BasicDialogBuilder(activity)
				.setTitle(R.string.Commons_Prompt)
				.setMessage(R.string.Commons_ShootScreenSuc)
				.setNeutralButton(R.string.Commons_Look,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent();
								// The view action asks an installed image viewer to open the saved
								// file.
								i.setDataAndType(Uri.fromFile(file), "image/*");
								i.setAction(Intent.ACTION_VIEW);
								activity.startActivity(i);
							}
						}).setNegativeButton(null)
				.setPositiveButton(R.string.Commons_Share,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Share hands the file to MyUtils with the generic image MIME
								// type.
								MyUtils.shareFileToFriends(activity, file, "image/*");
							}
						}).create().show();
	}
}
