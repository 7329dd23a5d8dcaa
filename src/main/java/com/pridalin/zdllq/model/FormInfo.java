/*
 * Holds one HTML form ready to submit: its target url, method, button label, index and named
 * inputs. The string constructor parses a JSON object and resolves a relative url against baseUrl
 * through a jsoup element's absUrl. The other constructor adopts a prebuilt input list as is.
 * getAllVisiableInputs casts every pair to InputInfo, so it expects each list entry to be one.
 * canBeUse reports whether a usable url came out of this.
 */
package com.pridalin.zdllq.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.pridalin.zdllq.window.ZDWebCoreHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class FormInfo {

	String baseUrl;
	/**
	 * Stays -1 when the JSON gives no index.
	 */
	int index = -1;
	String url;
	String method;
	String btnStr;
	ArrayList<NameValuePair> inputs = new ArrayList<NameValuePair>();

	public FormInfo(String str) {
		try {
			JSONObject safejson = new JSONObject(str);
			index = safejson.optInt("index", -1);
			btnStr = safejson.optString("btnStr", null);
			baseUrl = safejson.optString("baseUrl", null);

			url = safejson.optString("url", null);
			if (!ZDWebCoreHelper.isRightUrlStart(url)) {
				// resolve a relative url against baseUrl
				Element link = new Element(
						Tag.valueOf("a"), baseUrl);
				link.attr("href", url);
				// jsoup returns an empty string when the url cannot be made absolute, for example
				// when baseUrl is null, which makes canBeUse return false.
				url = link.absUrl("href");
			}

			method = safejson.optString("method", null);

			JSONArray inputsarray = safejson.optJSONArray("inputs");
			if (inputsarray != null) {
				int size = inputsarray.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = inputsarray.getJSONObject(i);

					String name = obj.optString("name", null);
					// Entries with a missing or empty name are dropped, so index positions in the
					// JSON array are not kept.
					if (!TextUtils.isEmpty(name)) {
						inputs.add(new InputInfo(name, obj.optString(
								"value", null), obj.optBoolean("isHidden")));
					}
				}
			}
		} catch (Exception e) {
			// Any parse failure keeps the fields read so far and leaves the rest at their
			// defaults.
			e.printStackTrace();
		}
	}

	public FormInfo(String url, String method,
			ArrayList<NameValuePair> inputsCache) {
		this.url = url;
		this.method = method;
		inputs = inputsCache;
	}

	public boolean canBeUse() {
		return !TextUtils.isEmpty(url);
	}

	public ArrayList<NameValuePair> getAllInputs() {
		return inputs;
	}

	public ArrayList<NameValuePair> getAllVisiableInputs() {
		ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
		for (NameValuePair pair : inputs) {
			InputInfo inputinfo = (InputInfo) pair;
			if (!inputinfo.isHidden) {
				result.add(pair);
			}
		}
		return result;
	}

	public int getIndex() {
		return index;
	}

	public String getBtnStr() {
		return btnStr;
	}

	@SuppressLint("DefaultLocale")
	public boolean isPostMethod() {
		// The comparison ignores case: "POST" or "Post" give true, while a null or any other
		// method gives false.
		return method != null && method.toLowerCase().equals("post");
	}

	public String getUrl() {
		return url;
	}

	public class InputInfo implements NameValuePair {
		public InputInfo(String name, String value, boolean isHidden) {
			super();
			this.name = name;
			this.value = value;
			this.isHidden = isHidden;
		}

		boolean isHidden = false;

		String name, value;

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

	}
}
