/*
 * Helps a browser window turn typed text into loadable URLs, repair parsed URIs, load HTML
 * templates from app assets, and convert cookies between header strings and cookie objects.
 * getFixedUrl is the central normalizer: getFixedURIForRequest and getUrlFormCookieDomain both
 * pass their input through it. Two JavaScript sources collect a form's or anchor's fields and hand
 * them as JSON to a page-side `window.local_obj` bridge. The home page HTML is read once and then
 * kept in a static field.
 */
package com.pridalin.zdllq.window;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.pridalin.zdllq.MyApp;
import okhttp3.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

@SuppressLint("DefaultLocale")
public class ZDWebCoreHelper {

	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String FILE = "file:///";
	public static final String FILE_ASSET = "file:///android_asset/";
	public static final String JAVASCRIPT = "javascript:";
	public static final String ABOUT_ = "about";
	public static final String ABOUT_START = "about:start";
	
	/**
	 * Filled by getHomeHtml on its first call. It stays null if the asset read fails, so the read
	 * is retried on the next call.
	 */
	static String home;
	
	/**
	 * Climbs from the clicked button to its enclosing FORM and records the form's index among all
	 * forms, the button value, the page URL, the action and the method. It keeps only named
	 * inputs, except that an image input adds fixed x/y fields. The result is whatever
	 * `local_obj.form` returns, and any script error returns true.
	 */
	public static final String GetFormSource = "function dealform(submitBtn) {\n"
			+ "    try {\n"
			+ "        var form = submitBtn.parentNode;\n"
			+ "        while (form.tagName !== 'FORM') {\n"
			+ "            form = form.parentNode;\n"
			+ "        }\n"
			+ "        var forminfo = {};\n"
			+ "        var allForms = document.querySelectorAll('form');\n"
			+ "        for (var i = 0; i < allForms.length; i++) {\n"
			+ "            if (form === allForms[i]) {\n"
			+ "                forminfo.index = i;\n"
			+ "                break;\n"
			+ "            }\n"
			+ "        }\n"
			+ "        var btnStr = submitBtn.value;\n"
			+ "        forminfo.btnStr = btnStr;\n"
			+ "        forminfo.baseUrl = document.URL;\n"
			+ "        forminfo.url = form.action;\n"
			+ "        if (typeof forminfo.url !== 'string') forminfo.url = form.getAttribute('action');\n"
			+ "        forminfo.method = form.getAttribute('method');\n"
			+ "        forminfo.inputs = [];\n"
			+ "        var inputs = form.querySelectorAll('input,select,textarea');\n"
			+ "        for (var i = 0; i < inputs.length; i++) {\n"
			+ "            var input = inputs[i];\n"
			+ "            var type = input.getAttribute('type');\n"
			+ "            var name = input.getAttribute('name');\n"
			+ "            var values = input.value;\n"
			+ "            if (type == 'submit' && name) {\n"
			+ "                forminfo.inputs.push({'name': name, 'value': values, 'isHidden': true});\n"
			+ "            } else if(type == 'image') {\n"
			+ "                forminfo.inputs.push({'name': 'x', 'value': '11', 'isHidden': true});\n"
			+ "                forminfo.inputs.push({'name': 'y', 'value': '6', 'isHidden': true});\n"
			+ "            } else if (name) {\n"
			+ "                forminfo.inputs.push({'name': name, 'value': values, 'isHidden': type == 'hidden'});\n"
			+ "            }\n"
			+ "        }\n"
			+ "        return window.local_obj.form(JSON.stringify(forminfo));\n"
			+ "    } catch (e) {\n"
			+ "        return true;\n"
			+ "    }\n"
			+ "}";
	
	/**
	 * A postfield whose value starts with '$' takes its value from the page input of that name,
	 * with wrapping parentheses stripped. For example, "$(user)" becomes "(user)", then "user".
	 * The `go` href is resolved to an absolute URL by assigning it to a temporary `a` element, and
	 * errors are reported through `local_obj.alert`.
	 */
	public static final String GetAnchorSource = "function dealanchor(anchor) {\n"
			+ "    function getInputValue(inputName) {\n"
			+ "        while (inputName.substr(0, 1) == '(') {\n"
			+ "            inputName = inputName.substring(1, inputName.length - 1);\n"
			+ "        }\n"
			+ "        var element = document.querySelector('input[name=' + inputName + '],select[name=' + inputName + '],textarea[name=' + inputName + ']');\n"
			+ "        return element && element.value || '';\n"
			+ "    }\n"
			+ "    try {\n"
			+ "        var forminfo = {};\n"
			+ "        var anchors = document.querySelectorAll('anchor');\n"
			+ "        for (var i = 0; i < anchors.length; i++) {\n"
			+ "            if (anchors[i] == anchor) {\n"
			+ "                forminfo.index = i;\n"
			+ "                break;\n"
			+ "            }\n"
			+ "        }\n"
			+ "        forminfo.btnStr = anchor.innerText;\n"
			+ "        forminfo.baseUrl = document.URL;\n"
			+ "        var go = anchor.querySelector('go');\n"
			+ "        var convertA = document.createElement('a');\n"
			+ "        convertA.href = go.getAttribute('href');\n"
			+ "        forminfo.url = convertA.href;\n"
			+ "        forminfo.method = go.getAttribute('method');\n"
			+ "        forminfo.inputs = [];\n"
			+ "        var postfields = anchor.querySelectorAll('postfield');\n"
			+ "        for (var i = 0; i < postfields.length; i++) {\n"
			+ "            var postf = postfields[i];\n"
			+ "            var name = postf.getAttribute('name');\n"
			+ "            if (name == '' || name == null) continue;\n"
			+ "            var value = postf.getAttribute('value');\n"
			+ "            var isHidden = true;\n"
			+ "            if (value.substr(0, 1) == '$') {\n"
			+ "                isHidden = false;\n"
			+ "                value = getInputValue(value.substr(1));\n"
			+ "            }\n"
			+ "            forminfo.inputs.push({'name': name, 'value': value, 'isHidden': isHidden});\n"
			+ "        }\n"
			+ "        window.local_obj.anchorForm(JSON.stringify(forminfo));\n"
			+ "    } catch (e) {\n"
			+ "        window.local_obj.alert('error', '' + e);\n"
			+ "    }\n"
			+ "}";
	
	/**
	 * The scripts go inline: an http page can't load a file:/// script.
	 */
	public static final String GetFormInfoJs = "<script>" + GetFormSource + "</script>";
	public static final String GetAnchorInfoJs = "<script>" + GetAnchorSource + "</script>";
	
	public static String getShoudDownloadHtml(String type, String url) {
		// The asset template's format specifiers receive type and then url, in that order. A
		// missing asset yields a null format string, which String.format rejects with
		// NullPointerException.
		return String.format(getHtmlFileInAssets("shoulddownload.html"), type, url);
	}
	
	public static String getHomeHtml() {
		if (ZDWebCoreHelper.home == null) {
			ZDWebCoreHelper.home = getHtmlFileInAssets("home.html");
		}
		return ZDWebCoreHelper.home;
	}
	
	/**
	 * Copies the asset in 2048-byte chunks and decodes the bytes with the platform default
	 * charset. It returns null after an IOException, and try-with-resources closes the stream on
	 * every path.
	 */
	public static String getHtmlFileInAssets(String name) {
		try (InputStream in = MyApp.getContext().getAssets().open(name)) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] data = new byte[2048];
			int count = -1;
			while ((count = in.read(data, 0, 2048)) != -1) {
				outStream.write(data, 0, count);
			}
			return new String(outStream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null or blank input becomes ZDWindow.HomeUrl. The scheme check is case-insensitive, but the
	 * original casing is kept.
	 */
	public static String getFixedUrl(String openUrl) {
		if (openUrl == null
				|| (openUrl = openUrl.trim()).length() == 0) {
			openUrl = ZDWindow.HomeUrl;
		} else {
			final String openUrlLowCase = openUrl.toLowerCase();
			if (!openUrlLowCase.startsWith(ABOUT_)
					&& !openUrlLowCase.startsWith(FILE)
					&& !openUrlLowCase.startsWith(HTTP)
					&& !openUrlLowCase.startsWith(HTTPS)
					&& !openUrlLowCase.startsWith(JAVASCRIPT)) {
				openUrl = HTTP + openUrl;
			}
			try {
				openUrl = URI.create(openUrl).toString();
			} catch (Exception e) {
				try {
					openUrl = HttpUrl.parse(openUrl).uri().toString();
				} catch (Exception e1) {
				}
			}
		}
		return openUrl;
	}

	public static URI getFixedURIForRequest(String url) {
		String urlForRequest = getFixedUrl(url);
		// strip the fragment before building the request URI
		int hashIndex = urlForRequest.indexOf("#");
		if (hashIndex >= 0) {
			urlForRequest = urlForRequest.substring(0, hashIndex);
		}
		return URI.create(urlForRequest);
	}
	
	public static boolean isJsUrl(String url) {
		if (url == null) {
			return false;
		}
		// Matching is case-insensitive and does not trim, so leading spaces make it false.
		url = url.toLowerCase();
		return url.startsWith(JAVASCRIPT);
	}

	public static boolean isRightUrlStart(String url) {
		if (url != null
				&& (url = url.trim()).length() != 0) {
			url = url.toLowerCase();
			if (url.startsWith(ABOUT_)
					|| url.startsWith(FILE)
					|| url.startsWith(HTTP)
					|| url.startsWith(HTTPS)
					|| url.startsWith("www.")
					|| url.startsWith("wap.")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles URIs that java.net.URI parsed with an authority but no host, such as a host
	 * containing an underscore. It returns the same instance, with its fields set only when each
	 * part was found.
	 */
	public static URI fixUriAuthority(URI uri) {
		if (uri != null) {
			if (uri.getAuthority() != null && uri.getHost() == null) {
				String userInfo = null, host = null;
				int port = -1;
				String aut = uri.getAuthority();
				int index, index2;
				index = aut.indexOf('@');
				// Example authority "user@my_host:8080" gives userInfo "user", leaving
				// "my_host:8080".
				if (index != -1) {
					userInfo = aut.substring(0, index);
					aut = aut.substring(index + 1);
				}
				index = aut.lastIndexOf(':');
				index2 = aut.indexOf(']');
				// The last colon must come after any ']', so an IPv6 literal like "[::1]" is not
				// split at its inner colons. When there is no bracket, index2 is -1.
				if (index != -1 && index2 < index) {
					host = aut.substring(0, index);
					// A trailing colon with nothing after it, or a non-numeric port, leaves port
					// at -1, so the port field is not written.
					if (index < aut.length() - 1)
						try {
							port = Integer.parseInt(aut.substring(index + 1));
							if (port < 0)
								port = -1;
						} catch (NumberFormatException nfe) { }
				} else {
					host = aut;
				}
				// java.net.URI is immutable, so the parsed parts are written via reflection
				try {
					if (userInfo != null) {
						Field f = uri.getClass().getDeclaredField("userInfo");
						f.setAccessible(true);
						f.set(uri, userInfo);
					}
					if (host != null) {
						Field f = uri.getClass().getDeclaredField("host");
						f.setAccessible(true);
						f.set(uri, host);
					}
					if (port != -1) {
						Field f = uri.getClass().getDeclaredField("port");
						f.setAccessible(true);
						f.set(uri, port);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return uri;
	}
	
	public static String getUrlFormCookieDomain(String domain) {
		if (domain.startsWith(".")) {
			domain = "www" + domain;
		}
		return getFixedUrl(domain);
	}
	
	/**
	 * Parses a header-style string such as "a=1; b=2" into one cookie per pair. Every cookie gets
	 * the host and path of fullUrl, not any domain or path attribute in the string. Null arguments
	 * give an empty list.
	 */
	public static List<BasicClientCookie> parseCookie(String fullUrl, String coookerStr){
		List<BasicClientCookie> list = new ArrayList<BasicClientCookie>();  
		if (fullUrl == null || coookerStr == null) {
			return list;
		}
		String cookerArray[] = coookerStr.split(";");
		for (String cooker : cookerArray) {
			String nameValue[] = cooker.split("=", 2);
			// A pair without '=' is skipped; the value keeps any '=' it holds (base64 padding).
			if (nameValue.length != 2) {
				continue;
			}
			try {
				// Both the name and the value are trimmed to drop the space that follows each ';'.
				BasicClientCookie bcc = new BasicClientCookie(nameValue[0].trim(), nameValue[1].trim());  
				Uri uri = Uri.parse(fullUrl);
				bcc.setDomain(uri.getHost());   
				bcc.setPath(uri.getPath());
				list.add(bcc);
			} catch (Exception e) {
				// A fullUrl that fails to parse or to supply a host skips only this pair.
				continue;
			}
		}
		return list;
	}

	/**
	 * Returns the domain and a "name=value; path=...; domain=..." string in a two-element array.
	 * It returns null when the cookie has no domain.
	 */
	public static String[] parseCookie(Cookie ck) {
		StringBuilder builder = new StringBuilder();
		String domain = ck.getDomain();
		if (domain == null) {
			return null;
		}
		builder.append(ck.getName()).append("=").append(ck.getValue()).append("; ");
		// A missing path defaults to "/", so the cookie covers the whole domain.
		builder.append("path=").append(ck.getPath() == null ? "/" : ck.getPath()).append("; ");
		builder.append("domain=").append(domain);
		String[] ret = new String[2];
		ret[0] = domain;
		ret[1] = builder.toString();
		return ret;
	}

}
