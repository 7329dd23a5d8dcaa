/*
 * Parses a response string into the suc/msg/obj envelope and reads each of its fields leniently.
 */
package com.pridalin.zdllq.frontia;

import json.JSONObjectFixed;

import org.json.JSONException;

/**
 * 接口调用后返回对象包装<br>
 * 
 * <pre>
 * 结果格式：{
 * "msg": {错误时或成功时的提示信息},
 * "obj": {成功时的数据}，类型不定可以为string,jsonobj,jsonarr,boolean,number,,
 * "suc": booleanValue{true,false}
 * }
 * </pre>
 */
public class ApiResponseWrap extends JSONObjectFixed {

	public ApiResponseWrap(String json) throws JSONException {
		super(json);
	}

	public boolean isSuc() {
		// A missing or non-boolean suc counts as failure.
		return optBoolean("suc", false);
	}

	public String getMsg() {
		// Gives null, not an empty string, when msg is absent.
		return optString("msg", null);
	}

	public Object getData() {
		// Gives null when obj is absent.
		return opt("obj");
	}
}
