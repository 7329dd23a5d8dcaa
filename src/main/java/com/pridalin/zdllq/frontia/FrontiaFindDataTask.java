/*
 * Runs a findData call built from a FrontiaQuery and returns each matching record as a
 * FrontiaData, delivered to the listener when one is set.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FrontiaFindDataTask extends ApiArrayTask<List<FrontiaData>> {
	FrontiaStorageListener.DataInfoListener listener;

	public FrontiaFindDataTask(Context context, FrontiaQuery query, FrontiaStorageListener.DataInfoListener listener) {
		super(context);
		this.listener = listener;
		RequestBody body = new RequestBody("findData");
		int size = query.getLimit();
		int skip = query.getSkip();
		body.putParameter("query", query.toJSONObject());
		// Only query is always sent. sort goes in only when non-empty, and size and skip only when
		// positive, so a query with limit 0 and skip 0 sends query and at most sort.
		if (query.getSort().length() > 0)
			body.putParameter("sort", query.getSort());
		if (size > 0)
			body.putParameter("size", size);
		if (skip > 0)
			body.putParameter("skip", skip);
		setRequestBody(body);
	}

	@Override
	protected void onPostExecuteSuc(List<FrontiaData> result) {
		if (listener != null) {
			listener.onSuccess(result);
		}
	}

	@Override
	protected void onPostExecuteFail(int httpCode, String msg) {
		if (listener != null) {
			// lastRequestCode holds the same value that ApiTask passes here as httpCode.
			listener.onFailure(lastRequestCode, msg);
		}
	}

	@Override
	protected List<FrontiaData> convertFromJSONArray(JSONArray arr) throws Exception {
		List<FrontiaData> datas = new ArrayList<FrontiaData>();
		int len = arr.length();
		for (int i = 0; i < len; i++) {
			FrontiaData data = new FrontiaData();
			// Each element must be a JSON object or getJSONObject throws out of this method; an
			// empty array gives an empty list.
			data.putAll(arr.getJSONObject(i));
			datas.add(data);
		}
		return datas;
	}
}
