/*
 * Deletes a stored file with an HTTP DELETE on the URL that MyApp builds from the remote path,
 * instead of a posted RequestBody. The response still passes the suc check in ApiTask, but its
 * payload is ignored. Both callbacks report the remote path rather than the result.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.MyApp;

import org.apache.http.client.methods.HttpDelete;

public class FrontiaDeleteFileTask extends ApiTask<Boolean> {
	protected FrontiaDeleteFileTask(Context context, FrontiaFile file, FrontiaStorageListener.FileOperationListener listener) {
		super(context);
		this.listener = listener;
		remotePath = file.getRemotePath();
		String url = MyApp.getFileApiUrl(remotePath);
		setRequest(new HttpDelete(url));
	}

	FrontiaStorageListener.FileOperationListener listener;
	String remotePath;

	@Override
	protected void onPostExecuteSuc(Boolean result) {
		if (listener != null) {
			listener.onSuccess(remotePath);
		}
	}

	@Override
	protected Boolean convertFromObject(Object obj) throws Exception {
		return true;
	}

	@Override
	protected void onPostExecuteFail(int httpCode, String msg) {
		if (listener != null) {
			listener.onFailure(remotePath, httpCode, msg);
		}
	}
}
