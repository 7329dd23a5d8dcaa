/*
 * A DBObject that can be created already holding one key, whose value is first turned into a
 * JSON-ready form by DBObject.wrapObject.
 */
package com.pridalin.zdllq.frontia;

/**
 * 用键值创建的DBObject
 * 
 */
public class BasicDBObject extends DBObject {

	public BasicDBObject() {
		super();
	}

	/**
	 * 用指定的键值创建DBObject
	 * 
	 * @param key 键
	 * @param val 可以为类型boolean, byte, char, double, float, int, long, short, String, null,
	 *            JSONArray/JSONObject，其他如
	 *            arr[]/Collection/Map将转换成json对象，其他java
	 *            package对象只转换成json string，其余对象不放入
	 */
	public BasicDBObject(String key, Object val) {
		super();
		putOpt(key, wrapObject(val));
	}
}
