/*
 * Sends an insertData call with the record's JSON. The payload is ignored, so onSuccess takes no
 * argument, and failures pass lastRequestCode, the same code ApiTask supplies as httpCode.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.api.FrontiaStorageListener;

public class FrontiaInsertDataTask extends ApiIgnoreResultTask {

	public FrontiaInsertDataTask(Context context, FrontiaData data, FrontiaStorageListener.DataInsertListener listener) {
		super(context);
		this.listener = listener;
		RequestBody body = new RequestBody("insertData", data.toJSON());
		setRequestBody(body);
	}

	FrontiaStorageListener.DataInsertListener listener;

	@Override
	protected void onPostExecuteSuc(Object result) {
		if (listener != null) {
			listener.onSuccess();
		}
	}

	@Override
	protected void onPostExecuteFail(int httpCode, String msg) {
		if (listener != null) {
			listener.onFailure(lastRequestCode, msg);
		}
	}
}
