/*
 * Runs one HTTP call and unwraps the response envelope. setRequestBody, or a subclass's own
 * setRequest, fixes the request. instanceObject parses the body through ApiResponseWrap and hands
 * the payload to convertFromObject. A failure reaches onPostExecuteFail(int, String) with
 * lastRequestCode and a message. The error field carries the server's msg from instanceObject to
 * that failure path.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;
import android.os.Build;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.lanvevel.task.HttpAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * android用
 * 
 */
public abstract class ApiTask<T> extends HttpAsyncTask<T> {

	public void setRequestBody(RequestBody req) {
		try {
			// Every call posts its RequestBody text as a UTF-8 string entity; if building the
			// request throws, the trace is printed and no request is set.
			HttpPost http = new HttpPost("http://api.example/api");
			http.setEntity(new StringEntity(req.toString(), "UTF-8"));
			setRequest(http);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected ApiTask(Context context) {
		super(context);
		// Turns the base task's toast off; failures are reported through onPostExecuteFail(int,
		// String) instead.
		setToast(false);
	}

	protected abstract T convertFromObject(Object obj) throws Exception;

	protected abstract void onPostExecuteFail(int httpCode, String msg);

	private String error;

	private String getError() {
		if (error == null) {
			// With no server msg, a non-negative lastRequestCode gives the service-error text and
			// a negative one gives the network-error text.
			return lastRequestCode >= 0 ? MyApp.getResString(R.string.Commons_ServiceError) : MyApp
					.getResString(R.string.Commons_NetError);
		} else {
			return error;
		}
	}

	@Override
	protected T instanceObject(String str) throws Exception {
		T result = null;
		ApiResponseWrap wrap = new ApiResponseWrap(str);
		// When suc is false the result stays null, and the server's msg, possibly null, is kept
		// for getError.
		if (!wrap.isSuc()) {
			error = wrap.getMsg();
		} else {
			result = convertFromObject(wrap.getData());
		}
		return result;
	}

	/** 请求失败 */
	@Override
	protected void onPostExecuteFail(T result) {
		super.onPostExecuteFail(result);
		onPostExecuteFail(lastRequestCode, getError());
	}

	/** 所有任务共用的5线程的线程池 */
	private static final Executor EXECUTOR = Executors.newFixedThreadPool(5);

	@Override
	protected void executeOnExecutor() {
		// 仅在HONEYCOMB及以上用5线程的线程池执行,以下版本直接执行
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API level 11 and up, every ApiTask shares the same five-thread pool.
			super.executeOnExecutor(EXECUTOR, new Void[0]);
		} else {
			execute(new Void[0]);
		}
	}
}
