/*
 * Sends an "updateData" command carrying a query and the replacement data as JSON, and reports the
 * outcome to an optional listener. The constructor builds the whole request body. The response's
 * data value is parsed as an integer and passed to onSuccess. A failure passes the error code and
 * message to onFailure. With a null listener, both outcomes are dropped.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.utils.MyUtils;

public class FrontiaUpdateDataTask extends ApiTask<Integer> {

    FrontiaStorageListener.DataOperationListener listener;

    public FrontiaUpdateDataTask(Context context, FrontiaQuery query, FrontiaData data,
            FrontiaStorageListener.DataOperationListener listener) {
        super(context);
        this.listener = listener;

        // The body is complete once the constructor returns, so the query and data are read here
        // rather than when the task runs.
        RequestBody body = new RequestBody("updateData");
        body.putParameter("query", query.toJSONObject());
        body.putParameter("data", data.toJSON());
        setRequestBody(body);
    }

    @Override
    protected void onPostExecuteSuc(Integer result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    @Override
    protected Integer convertFromObject(Object object) throws Exception {
        // MyUtils.parseInt turns the response's data value into the Integer given to onSuccess;
        // any exception it throws propagates to the calling base-class code.
        return MyUtils.parseInt(object);
    }

    @Override
    protected void onPostExecuteFail(int errorCode, String errorMsg) {
        if (listener != null) {
            listener.onFailure(errorCode, errorMsg);
        }
    }

}
