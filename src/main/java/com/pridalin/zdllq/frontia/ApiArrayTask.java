/*
 * Adapts ApiTask for calls whose obj payload is a JSON array: convertFromObject casts the payload
 * and hands it to the subclass's convertFromJSONArray.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import org.json.JSONArray;

/** 接口调用后取jsonarray的，android用 */
public abstract class ApiArrayTask<T> extends ApiTask<T> {

	protected ApiArrayTask(Context context) {
		super(context);
	}

	@Override
	protected T convertFromObject(Object obj) throws Exception {
		return convertFromJSONArray((JSONArray) obj);
	}

	protected abstract T convertFromJSONArray(JSONArray json) throws Exception;
}
