/*
 * Runs one HTTP request off the main thread and turns the response text into a result of type T
 * through a subclass hook. doInBackground calls loadData, which executes the stored request
 * through FAXHttpUtil and records its status code, then passes the body to instanceObject.
 * Cancelling aborts the request before the parent cancel runs.
 */
package com.lanvevel.task;

import android.content.Context;

import com.lanvevel.http.FAXHttpUtil;
import com.lanvevel.http.StringResponse;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpAsyncTask<T> extends ResultAsyncTask<T> {

    /**
     * Leaves request null, so loadData yields null until setRequest supplies one.
     */
    protected HttpAsyncTask(Context context) {
        super(context);
    }

    public HttpAsyncTask(Context context,String url){
        super(context);
        request = new HttpGet(url);
    }

    public HttpAsyncTask(Context context, HttpRequestBase request){
        super(context);
        this.request = request;
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    HttpRequestBase request;

    @Override
    protected T doInBackground(Void... params) {
        T result = null;
        // Any load or parse exception is swallowed, so the task returns null instead of failing.
        try {
            String data = loadData();
            result = instanceObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected boolean performCancel(boolean canInterrupt) {
        // Aborting the request stops its execution on the background thread, and a failure while
        // aborting must not skip the parent cancel.
        try {
            if(request != null){
                request.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.performCancel(canInterrupt);
    }

    protected String loadData() {
        String result = null;
        // Reset first so a code from an earlier run is not reported; it stays -1 when there is no
        // request or no response.
        lastRequestCode = -1;
        if(request != null){
            StringResponse response = FAXHttpUtil.execute(request);
            if(response != null){
                lastRequestCode = response.getCode();
                result = response.getContent();
            }
        }
        return result;
    }

    protected abstract T instanceObject(String dataStr) throws Exception;

    /**
     * Status code of the latest loadData call, or -1 when none was received.
     */
    protected int lastRequestCode = -1;
}
