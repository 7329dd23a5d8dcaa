/*
 * Runs one HTTP request per call and returns the answer as text. execute builds a fresh client
 * with connect and read timeouts, points the URL at the configured server base through
 * MyApp.serverUrl, and always shuts the client down. reqForGet and reqForPost build a GET or a
 * form POST on top of execute and keep only a 2xx body.
 */
package com.lanvevel.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import com.pridalin.zdllq.MyApp;

import java.util.List;

/**
 * Blocking HTTP helpers (call them off the UI thread). Text is read in the charset the answer
 * declares, UTF-8 otherwise.
 */
public class FAXHttpUtil {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Runs the request and returns the status and the body, whatever the status; null when no
     * answer arrived (network error, or the request was aborted).
     */
    public static StringResponse execute(HttpRequestBase request) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            // Rewritten here, so both helpers and any direct caller of execute get the same server
            // redirection.
            request.setURI(java.net.URI.create(MyApp.serverUrl(request.getURI().toString())));
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // An answer without a body gives null content, not an empty string.
            String content = entity == null ? null : EntityUtils.toString(entity, DEFAULT_CHARSET);
            return new StringResponse(response.getStatusLine().getStatusCode(), content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike and releases the connections of this one-use
            // client.
            client.getConnectionManager().shutdown();
        }
    }

    /** GETs url; returns the body of a 2xx answer, otherwise null. */
    public static String reqForGet(String url) {
        try {
            // The HttpGet constructor rejects a malformed URL with IllegalArgumentException before
            // execute is reached.
            return bodyIfOk(execute(new HttpGet(url)));
        } catch (IllegalArgumentException e) {
            // malformed url
            e.printStackTrace();
            return null;
        }
    }

    /** POSTs the pairs form-encoded (UTF-8) to url; returns the body of a 2xx answer, otherwise null. */
    public static String reqForPost(String url, List<NameValuePair> pairs) {
        try {
            HttpPost post = new HttpPost(url);
            // Building the form entity can throw, and the broad catch turns any such failure into
            // null.
            post.setEntity(new UrlEncodedFormEntity(pairs, DEFAULT_CHARSET));
            return bodyIfOk(execute(post));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String bodyIfOk(StringResponse response) {
        // 200 to 299 pass, while 304 or 404 do not. A 204 without a body still returns null, the
        // same as a failure.
        if (response == null || response.getCode() < 200 || response.getCode() >= 300) {
            return null;
        }
        return response.getContent();
    }
}
