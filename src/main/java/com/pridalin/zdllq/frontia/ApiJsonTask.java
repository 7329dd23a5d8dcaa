/*
 * Adapts ApiTask for calls whose obj payload is a JSON object: convertFromObject casts the
 * payload, throwing ClassCastException for any other type, and passes it to convertFromJSONObject.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import org.json.JSONObject;

/** 接口调用后取json的，android用 */
public abstract class ApiJsonTask<T> extends ApiTask<T> {

	protected ApiJsonTask(Context context) {
		super(context);
	}

	@Override
	protected T convertFromObject(Object obj) throws Exception {
		return convertFromJSONObject((JSONObject) obj);
	}

	protected abstract T convertFromJSONObject(JSONObject json) throws Exception;
}
