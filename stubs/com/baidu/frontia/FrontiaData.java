// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaData: one stored document, a set
// of key/value pairs kept with their org.json types.
package com.baidu.frontia;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontiaData extends FrontiaObject {

    private final JSONObject json = new JSONObject();

    /** Stores the value as given (String, Integer, Long, JSONObject, ...); null removes the key. */
    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void putAll(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public void putAll(JSONObject values) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, values.opt(key));
        }
    }

    /** The value as stored, or null when the key is absent. */
    public Object get(String key) {
        return json.opt(key);
    }

    public JSONObject toJSON() {
        return json;
    }
}
