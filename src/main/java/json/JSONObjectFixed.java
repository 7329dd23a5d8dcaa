/*
 * Extends JSONObject so that put methods return this subclass for chaining and never throw, and
 * getters return null, false or 0 instead of throwing for missing or mistyped keys. The
 * no-argument constructor swaps the internal map for a LinkedHashMap by reflection so keys iterate
 * in insertion order; the string constructor keeps the parent's map. optInteger adds a way to tell
 * an absent value from 0.
 */
package json;

import com.pridalin.zdllq.utils.ReflectionUtil;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectFixed extends JSONObject {
	public JSONObjectFixed() {
		super();

		//用LinkedHashMap替换内部的map，保持键的插入顺序
		ReflectionUtil.setDeclaredFiled(this, new LinkedHashMap(), "nameValuePairs");
	}

	/**
	 * No map swap here, so key order after parsing follows the parent's map rather than insertion
	 * order.
	 */
	public JSONObjectFixed(String json) throws JSONException {
		super(json);
	}

	@Override
	public JSONObjectFixed put(String name, boolean value) {
		try {
			// The cast holds because JSONObject.put returns the same object; on an exception such
			// as a NaN double the object is returned unchanged, so the failed key is silently left
			// out.
			return (JSONObjectFixed) super.put(name, value);//******返回this，方便链式赋值****
		} catch (Exception e) {
			return this;
		}
	}

	@Override
	public JSONObjectFixed put(String name, double value) {
		try {
			return (JSONObjectFixed) super.put(name, value);
		} catch (Exception e) {
			return this;
		}
	}

	@Override
	public JSONObjectFixed put(String name, int value) {
		try {
			return (JSONObjectFixed) super.put(name, value);
		} catch (Exception e) {
			return this;
		}
	}

	@Override
	public JSONObjectFixed put(String name, long value) {
		try {
			return (JSONObjectFixed) super.put(name, value);
		} catch (Exception e) {
			return this;
		}
	}

	@Override
	public JSONObjectFixed put(String name, Object value) {
		try {
			return (JSONObjectFixed) super.put(name, value);
		} catch (Exception e) {
			return this;
		}
	}

	@Override
	public JSONObjectFixed putOpt(String name, Object value) {
		try {
			return (JSONObjectFixed) super.putOpt(name, value);
		} catch (Exception e) {
			return this;
		}
	}

	// get***********

	@Override
	public Object get(String name) {
		try {
			// Null here stands for a missing key, while a JSON null value comes back as whatever
			// the parent returns for it.
			return super.get(name);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean getBoolean(String name) {
		try {
			return super.getBoolean(name);
		} catch (Exception e) {
		}
		// Missing keys and unconvertible values both give false, so callers cannot tell them apart
		// from a stored false; the numeric getters below behave the same with 0.
		return false;
	}

	@Override
	public double getDouble(String name) {
		try {
			return super.getDouble(name);
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public int getInt(String name) {
		try {
			return super.getInt(name);
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public long getLong(String name) {
		try {
			return super.getLong(name);
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getString(String name) {
		try {
			return super.getString(name);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public JSONArray getJSONArray(String name) {
		try {
			return super.getJSONArray(name);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public JSONObject getJSONObject(String name) {
		try {
			return super.getJSONObject(name);
		} catch (Exception e) {
		}
		return null;
	}

	// optional***********


	public Integer optInteger(String name) {
		// isNull is true for a missing key or a JSON null, giving null; otherwise optInt is used,
		// so {"a":"x"} yields 0 while {} yields null.
		if(isNull(name))
			return null;
		else
			return optInt(name);
	}
}
