/*
 * Downloads a stored file from its remote path to the file's native path through DownloadTask.
 * Completion, failure and progress go to listeners that may be null, each keyed by the remote
 * path, which is kept in source.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.MyApp;
import com.lanvevel.task.DownloadTask;

import java.io.File;

public class FrontiaDownloadFileTask extends DownloadTask {
	public FrontiaDownloadFileTask(Context context, FrontiaFile file, FrontiaStorageListener.FileProgressListener progressListener, FrontiaStorageListener.FileTransferListener listener) {
		super(context, MyApp.getFileApiUrl(file.getRemotePath()), new File(file.getNativePath()));
		source = file.getRemotePath();
		this.progressListener = progressListener;
		this.listener = listener;
	}

	FrontiaStorageListener.FileTransferListener listener;
	FrontiaStorageListener.FileProgressListener progressListener;
	String source;

	@Override
	protected void onPostExecuteSuc(File file) {
		if (listener != null) {
			listener.onSuccess(source, file.getPath());
		}
	}

	@Override
	protected void onPostExecuteFail(File result) {
		super.onPostExecuteFail(result);
		if (listener != null) {
			// The failure carries -1 as the code and the base task's fail toast text as the
			// message, because this callback receives no HTTP status.
			listener.onFailure(source, -1, getFailToast());
		}
	}

	@Override
	protected void onProgressUpdate(long byteCount, long totalBytes) throws Exception {
		// The base update runs first; the listener then gets the same byte counts, with the remote
		// path as its source.
		super.onProgressUpdate(byteCount, totalBytes);
		if (progressListener != null) {
			progressListener.onProgress(source, byteCount, totalBytes);
		}
	}
}
