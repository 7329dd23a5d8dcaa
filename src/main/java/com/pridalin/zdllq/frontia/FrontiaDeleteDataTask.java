/*
 * Sends a removeData call carrying the query's JSON, turns the payload into an Integer with
 * MyUtils.parseInt, and reports that value or the failure to the listener.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.utils.MyUtils;

public class FrontiaDeleteDataTask extends ApiTask<Integer> {

	public FrontiaDeleteDataTask(Context context, FrontiaQuery query, FrontiaStorageListener.DataOperationListener listener) {
		super(context);
		this.listener = listener;
		RequestBody body = new RequestBody("removeData", query.toJSONObject());
		setRequestBody(body);
	}

	/**
	 * May be null; both callbacks then do nothing.
	 */
	FrontiaStorageListener.DataOperationListener listener;

	@Override
	protected void onPostExecuteSuc(Integer result) {
		if (listener != null) {
			listener.onSuccess(result);
		}
	}

	@Override
	protected Integer convertFromObject(Object obj) throws Exception {
		return MyUtils.parseInt(obj);
	}

	@Override
	protected void onPostExecuteFail(int httpCode, String msg) {
		if (listener != null) {
			listener.onFailure(httpCode, msg);
		}
	}
}
