/*
 * Static entry points for storing records and files. Each operation has overloads that fill in
 * defaults and, when an Activity is given, first show a progress dialog. All of them end in one
 * private *Main method, which takes the dialog's context (null when there is no dialog), builds
 * the matching task, attaches the dialog with setProgressDialog and starts the task. Results reach
 * only the caller's listener. The upload and download overloads that take an Activity also turn
 * byte progress into the dialog's text.
 */
package com.pridalin.zdllq.frontia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.baidu.frontia.api.FrontiaStorageListener.DataInfoListener;
import com.baidu.frontia.api.FrontiaStorageListener.DataInsertListener;
import com.baidu.frontia.api.FrontiaStorageListener.DataOperationListener;
import com.baidu.frontia.api.FrontiaStorageListener.FileOperationListener;
import com.baidu.frontia.api.FrontiaStorageListener.FileProgressListener;
import com.baidu.frontia.api.FrontiaStorageListener.FileTransferListener;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;

/**
 * 数据和文件存取的入口，可选显示进度对话框
 * 
 */
public class FrontiaStorageHelper {

	/**
	 * Public error code; isFatalErrorCode treats this code, and only this one, as fatal.
	 */
	public static final int Error_Invalid_Access_Token = 1105;
	/**
	 * Defaults forwarded by the overloads that take no retry count or delay.
	 */
	private static final int defaultRetryCount = 1;
	private static final int defaultRetryDelay = 500;

	public static void insertData(FrontiaData data, DataInsertListener listener) {
		// No Activity means no dialog, so pd is null and the task is built with a null Context.
		insertDataMain(data, defaultRetryCount, defaultRetryDelay, null, listener);
	}

	public static void insertData(FrontiaData data, Activity showProgressActivity, DataInsertListener listener) {
		// Delegates to the overload that builds the dialog, passing the default retry count.
		insertData(data, defaultRetryCount, showProgressActivity, listener);
	}

	public static void insertData(FrontiaData data, int retrycount, DataInsertListener listener) {
		insertDataMain(data, retrycount, defaultRetryDelay, null, listener);
	}

	public static void insertData(FrontiaData data, int retrycount, Activity showProgressActivity, DataInsertListener listener) {
		ProgressDialog pd = null;
		// The dialog is shown before the task starts, using the shared please-wait text. Touches
		// outside it are ignored, but it stays cancellable as ProgressDialog is by default.
		if (showProgressActivity != null) {
			pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		insertDataMain(data, retrycount, defaultRetryDelay, pd, listener);
	}

	private static void insertDataMain(final FrontiaData data, final int retrycount, final int retrydelay, final ProgressDialog pd, final DataInsertListener listener) {

		// The task's Context comes from the dialog: it is the Activity's context when one was
		// given and null otherwise.
		Context ctx = pd == null ? null : pd.getContext();
		// The dialog, possibly null, is attached before execute() so the task holds it from the
		// start.
		new FrontiaInsertDataTask(ctx, data, listener).setProgressDialog(pd).execute();
	}

	public static void updateData(FrontiaQuery query, FrontiaData data, DataOperationListener listener) {
		// updateData has no overload that takes only a retry count; passing a null Activity to the
		// fuller overload gives the same effect.
		updateDataMain(query, data, defaultRetryCount, defaultRetryDelay, null, listener);
	}

	public static void updateData(FrontiaQuery query, FrontiaData data, Activity showProgressActivity, DataOperationListener listener) {
		updateData(query, data, defaultRetryCount, showProgressActivity, listener);
	}

	public static void updateData(FrontiaQuery query, FrontiaData data, int retrycount, Activity showProgressActivity, DataOperationListener listener) {
		ProgressDialog pd = null;

		// Same dialog setup as insertData: the dialog is visible before the task exists.
		if (showProgressActivity != null) {
			pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		updateDataMain(query, data, retrycount, defaultRetryDelay, pd, listener);
	}

	private static void updateDataMain(final FrontiaQuery query, final FrontiaData data, final int retrycount, final int retrydelay, final ProgressDialog pd,
			final DataOperationListener listener) {

		Context ctx = pd == null ? null : pd.getContext();
		// Same pattern as insertDataMain, but the task is built from both the query and the new
		// data.
		new FrontiaUpdateDataTask(ctx, query, data, listener).setProgressDialog(pd).execute();
	}

	public static void findData(FrontiaQuery query, DataInfoListener listener) {
		// A lookup with no dialog; the list of records arrives only through the listener.
		findDataMain(query, defaultRetryCount, defaultRetryDelay, null, listener);
	}

	public static void findData(FrontiaQuery query, Activity showProgressActivity, DataInfoListener listener) {
		findData(query, defaultRetryCount, showProgressActivity, listener);
	}

	public static void findData(FrontiaQuery query, int retrycount, Activity showProgressActivity, DataInfoListener listener) {

		ProgressDialog pd = null;
		if (showProgressActivity != null) {
			pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		findDataMain(query, retrycount, defaultRetryDelay, pd, listener);
	}

	private static void findDataMain(final FrontiaQuery query, final int retrycount, final int retrydelay, final ProgressDialog pd, final DataInfoListener listener) {

		Context ctx = pd == null ? null : pd.getContext();
		// FrontiaFindDataTask sends the query's limit and skip only when they are positive.
		new FrontiaFindDataTask(ctx, query, listener).setProgressDialog(pd).execute();
	}

	public static void deleteData(FrontiaQuery query, DataOperationListener listener) {
		// Deletes records matching the query; the listener receives the Integer parsed from the
		// payload.
		deleteDataMain(query, defaultRetryCount, defaultRetryDelay, null, listener);
	}

	public static void deleteData(FrontiaQuery query, Activity showProgressActivity, DataOperationListener listener) {
		deleteData(query, defaultRetryCount, showProgressActivity, listener);
	}

	public static void deleteData(FrontiaQuery query, int retrycount, Activity showProgressActivity, DataOperationListener listener) {

		ProgressDialog pd = null;
		if (showProgressActivity != null) {
			pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		deleteDataMain(query, retrycount, defaultRetryDelay, pd, listener);
	}

	private static void deleteDataMain(final FrontiaQuery query, final int retrycount, final int retrydelay, final ProgressDialog pd, final DataOperationListener listener) {
		Context ctx = pd == null ? null : pd.getContext();
		// Same pattern as the other data operations, with FrontiaDeleteDataTask.
		new FrontiaDeleteDataTask(ctx, query, listener).setProgressDialog(pd).execute();
	}

	/** uploadFile */
	public static void uploadFile(FrontiaFile file, int retrycount, FileProgressListener progressListener, FileTransferListener transferListener) {
		// With no Activity no dialog exists, and progress goes only to the caller's
		// progressListener.
		uploadFileMain(file, retrycount, defaultRetryDelay, null, progressListener, transferListener);
	}

	public static void uploadFile(FrontiaFile file, FileProgressListener progressListener, FileTransferListener transferListener) {
		uploadFileMain(file, defaultRetryCount, defaultRetryDelay, null, progressListener, transferListener);
	}

	public static void uploadFile(final FrontiaFile file, Activity showProgressActivity, FileTransferListener transferListener) {
		ProgressDialog pd = null;

		// With a dialog, the caller gets no progress callbacks: the only progress listener is the
		// one below, which rewrites the dialog's text. Without an Activity both stay null.
		FileProgressListener progressListener = null;
		if (showProgressActivity != null) {
			pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			// Cancelling the dialog, for example with the back key, asks Frontia storage to stop
			// this file's upload; any exception from that call is swallowed.
			pd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						Frontia.getStorage().stopUploading(file);
					} catch (Exception e) {
					}
				}
			});
			pd.show();
			// A final copy of pd is needed because pd is assigned twice and an anonymous class can
			// only capture final locals.
			final ProgressDialog p = pd;
			progressListener = new FrontiaStorageListener.FileProgressListener() {
				@Override
				public void onProgress(String source, long bytes, long total) {
					// Example: 1536 of 10240 bytes shows as sizeToString(1536) + "/" +
					// sizeToString(10240); the units come from MyUtils.
					p.setMessage(MyUtils.sizeToString(bytes) + "/" + MyUtils.sizeToString(total));
				}
			};
		}

		// This overload always uses the default retry count.
		uploadFileMain(file, defaultRetryCount, defaultRetryDelay, pd, progressListener, transferListener);
	}

	private static void uploadFileMain(final FrontiaFile file, final int retrycount, final int retrydelay, final ProgressDialog pd, final FileProgressListener progressListener,
			final FileTransferListener listener) {
		Context ctx = pd == null ? null : pd.getContext();
		// The upload task gets the file, both listeners and the dialog's context, or null when
		// there is no dialog.
		new FrontiaUploadFileTask(ctx, file, progressListener, listener).setProgressDialog(pd).execute();
	}

	/** downloadFile */
	public static void downloadFile(FrontiaFile file, int retrycount, FileProgressListener progressListener, FileTransferListener transferListener) {
		// With no dialog, the caller's own progress and transfer listeners receive every callback.
		downloadFileMain(file, retrycount, defaultRetryDelay, null, progressListener, transferListener);
	}

	public static void downloadFile(FrontiaFile file, FileProgressListener progressListener, FileTransferListener transferListener) {
		downloadFileMain(file, defaultRetryCount, defaultRetryDelay, null, progressListener, transferListener);
	}

	public static void downloadFile(final FrontiaFile file, Activity showProgressActivity, FileTransferListener transferListener) {

		FileProgressListener progressListener = null;
		if (showProgressActivity != null) {
			// Here the dialog is a final local, so the progress listener can capture it directly.
			final ProgressDialog pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						Frontia.getStorage().stopUploading(file);
					} catch (Exception e) {
					}
				}
			});
			pd.show();
			// Progress rewrites the dialog's text in the same bytes/total form as uploadFile.
			progressListener = new FileProgressListener() {
				@Override
				public void onProgress(String source, long bytes, long total) {
					pd.setMessage(MyUtils.sizeToString(bytes) + "/" + MyUtils.sizeToString(total));
				}
			};
			downloadFileMain(file, defaultRetryCount, defaultRetryDelay, pd, progressListener, transferListener);
		} else {
			// Without an Activity this overload sends no progress listener at all, only the
			// transfer listener.
			downloadFileMain(file, defaultRetryCount, defaultRetryDelay, null, null, transferListener);
		}
	}

	private static void downloadFileMain(FrontiaFile file, final int retrycount, final int retrydelay, final ProgressDialog pd, final FileProgressListener progressListener,
			final FileTransferListener listener) {

		Context ctx = pd == null ? null : pd.getContext();
		// FrontiaDownloadFileTask writes to the file's native path and reports the remote path as
		// the source.
		new FrontiaDownloadFileTask(ctx, file, progressListener, listener).setProgressDialog(pd).execute();
	}

	/** deleteFile */
	public static void deleteFile(FrontiaFile file, FileOperationListener listener) {
		// The listener's callbacks receive the file's remote path.
		deleteFileMain(file, defaultRetryCount, defaultRetryDelay, null, listener);
	}

	public static void deleteFile(FrontiaFile file, Activity showProgressActivity, FileOperationListener listener) {
		deleteFile(file, defaultRetryCount, showProgressActivity, listener);
	}

	public static void deleteFile(FrontiaFile file, int retrycount, Activity showProgressActivity, FileOperationListener listener) {

		ProgressDialog pd = null;
		if (showProgressActivity != null) {
			pd = new ProgressDialog(showProgressActivity);
			pd.setMessage(MyApp.getContext().getString(R.string.Commons_PleaseWait));
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		// The default retry delay is always used; only the retry count can be chosen here.
		deleteFileMain(file, retrycount, defaultRetryDelay, pd, listener);
	}

	private static void deleteFileMain(FrontiaFile file, final int retrycount, final int retrydelay, final ProgressDialog pd, final FileOperationListener listener) {
		Context ctx = pd == null ? null : pd.getContext();
		// FrontiaDeleteFileTask sends an HTTP DELETE instead of a posted request body.
		new FrontiaDeleteFileTask(ctx, file, listener).setProgressDialog(pd).execute();
	}

	/**
	 * 对话框已被关闭时返回true；没有剩余重试次数时关闭对话框
	 * 
	 * @param pd 进度对话框，可为null
	 * @param retry 剩余重试次数
	 * @return 对话框是否已被关闭
	 */
	private static boolean checkProgressDismissed(ProgressDialog pd, int retry) {
		// Example: a showing dialog with retry 0 is dismissed and false is returned; with retry 2
		// it stays open and false is returned; a dialog already closed gives true whatever retry
		// is; a null dialog always gives false.
		if (pd != null) {
			if (!pd.isShowing()) {
				return true;
			} else {
				if (retry == 0) {
					pd.dismiss();
				}
			}
		}
		return false;
	}

	/** error中的不需要重连的 */
	private static boolean isFatalErrorCode(int code) {
		// Only Error_Invalid_Access_Token returns true; every other code falls to the default
		// branch and returns false.
		switch (code) {
		case Error_Invalid_Access_Token:
			return true;
		default:
			return false;
		}
	}
}
