/*
 * Builds the JSON envelope of an API request: a command name, a parameters object, and the app's
 * version name and code taken from MyApp. The parameters object is held both in the field and
 * inside the body, so putParameter calls add to the JSON that toString later serializes.
 * setParameters replaces both references together. The putParameter overloads return this so that
 * calls can be chained.
 */
package com.pridalin.zdllq.frontia;

import com.pridalin.zdllq.MyApp;

import json.JSONObjectFixed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBody {

    JSONObjectFixed body = new JSONObjectFixed();

    JSONObject parameters;

    /**
     * The same parameters instance is placed in the body, so keys added to it later appear in the
     * serialized output.
     */
    public RequestBody(String cmd, JSONObject parameters) {
        this.parameters = parameters;
        body.put("cmd", cmd);
        body.put("parameters", parameters);
        body.put("appVersion", MyApp.getVersionName());
        body.put("appVersionCode", MyApp.getVersionCode());
    }

    public RequestBody(String cmd) {
        this(cmd, new JSONObject());
    }

    /**
     * Both references must change together; if only the field changed, later putParameter calls
     * would write to an object the body no longer holds.
     */
    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
        body.put("parameters", this.parameters);
    }

    public RequestBody putParameter(String key, boolean value) {
        try {
            // Any exception from put, such as JSONException for a null key, is printed and the key
            // is skipped; this is still returned, so chained calls continue.
            parameters.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestBody putParameter(String key, double value) {
        try {
            // org.json's put(double) throws JSONException for NaN or infinite values, so such a
            // value is printed and left out.
            parameters.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestBody putParameter(String key, int value) {
        try {
            parameters.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestBody putParameter(String key, long value) {
        try {
            parameters.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public RequestBody putParameter(String key, JSONObject value) {
        try {
            parameters.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Unlike the other overloads, this replaces the whole parameters object instead of adding one
     * key.
     */
    public RequestBody putParameter(JSONObject parameters) {
        setParameters(parameters);
        return this;
    }

    public RequestBody putParameter(String key, JSONArray value) {
        try {
            parameters.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
    
    @Override
    public String toString() {
        return body.toString();
    }

    /**
     * Unlike toString(), this lets a JSONException reach the caller.
     */
    public String toString(int indentSpaces) throws JSONException {
        return body.toString(indentSpaces);
    }
    
}
