/*
 * A JSON object whose values are prepared by wrapObject. JSON types and boxed primitives pass
 * through unchanged. Collections and arrays become JSONArray, with each element wrapped
 * recursively. Maps become JSONObject, other java.* objects become their toString text, and
 * anything else becomes null.
 */
package com.pridalin.zdllq.frontia;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import json.JSONObjectFixed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 值可由wrapObject包装的json对象
 * 
 */
public class DBObject extends JSONObjectFixed {

	public DBObject() {
		super();
	}

	@Override
	public Set<String> keySet() {
		// Builds a fresh HashSet from keys() on every call, so changes to the returned set never
		// change this object.
		java.util.Iterator<String> keys = keys();
		Set<String> mongodbstyleSet = new HashSet<String>();
		while (keys.hasNext())
			mongodbstyleSet.add(keys.next());
		return mongodbstyleSet;
	}

	/**
	 * @param obj
	 *            类型为可JSONArray/JSONObject的json对象，其他如
	 *            arr[]/Collection/Map将转换成json对象，其他对象如java
	 *            package对象只转换成json string，其余对象或转换出错时返回null
	 * @return 包装后的对象
	 */
	public static Object wrapObject(Object obj) {

		// Java null becomes the NULL sentinel, and a value that already equals NULL is returned
		// unchanged.
		if (obj == null)
			return NULL;
		if (obj instanceof JSONArray)
			return obj;
		if (obj instanceof JSONObject)
			return obj;
		if (obj.equals(NULL)) {
			return obj;
		}
		try {
			// Containers are checked before scalars, so a List of Integers becomes a JSONArray
			// whose elements are each wrapped in turn.
			if (obj instanceof Collection)
				return new JSONArray(wrapCollection((Collection) obj));
			if (obj.getClass().isArray())
				return new JSONArray(wrapArray(obj));
			if (obj instanceof Map)
				return new JSONObject((Map) obj);

			if (obj instanceof Boolean)
				return obj;
			if (obj instanceof Byte)
				return obj;
			if (obj instanceof Character)
				return obj;
			if (obj instanceof Double)
				return obj;
			if (obj instanceof Float)
				return obj;
			if (obj instanceof Integer)
				return obj;
			if (obj instanceof Long)
				return obj;
			if (obj instanceof Short)
				return obj;
			if (obj instanceof String)
				return obj;
			// Example: a java.util.Date ends up as its toString text, while a class from any other
			// package falls through to null. A class with no package makes getPackage() return
			// null, the call throws, and the catch also yields null.
			String pkgname = obj.getClass().getPackage().getName();
			if (pkgname.startsWith("java.")) {
				return obj.toString();
			}
		} catch (Exception exception) {
		}
		return null;
	}

	private static List wrapArray(Object array) {
		List list = new ArrayList();
		// Reflection reads any array, boxing primitive elements: int[]{1, 2} becomes a list of
		// Integer 1 and 2 before each element is wrapped.
		for (int i = 0; i < Array.getLength(array); i++)
			list.add(Array.get(array, i));
		return wrapCollection(list);
	}

	private static List wrapCollection(Collection collection) {
		ArrayList list = new ArrayList();
		Object obj;
		// The update clause adds the wrapped value after the body fetches it; an element
		// wrapObject cannot handle is kept as a null entry, so the list length matches the
		// collection.
		for (Iterator iterator = collection.iterator(); iterator.hasNext(); list.add(wrapObject(obj)))
			obj = iterator.next();

		return list;
	}
}
