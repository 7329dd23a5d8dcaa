/*
 * Base for calls whose payload is not needed: a missing payload is replaced by a new Object, so a
 * successful call never yields null.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

/** 接口调用后不取结果的，android用 */
public abstract class ApiIgnoreResultTask extends ApiTask<Object> {

	protected ApiIgnoreResultTask(Context context) {
		super(context);
	}

	@Override
	protected Object convertFromObject(Object obj) throws Exception {
		if (obj == null) {
			return new Object();
		} else {
			return obj;
		}
	}
}
