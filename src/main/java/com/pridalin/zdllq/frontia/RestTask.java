/*
 * Parses the raw response text with ApiResponseWrap. On success, the data goes to the subclass's
 * convertFromObject; otherwise the server message is kept and null is returned. On failure, the
 * two-argument onPostExecuteFail hook receives lastRequestCode and the text chosen by getError.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.lanvevel.task.HttpAsyncTask;

/**
 * 后台数据请求线程的基类，负责处理：
 * <li>请求参数、网络异常，
 * <li>后台的错误码
 * <li>请求结果的提取与转换
 * 
 */
public abstract class RestTask<T> extends HttpAsyncTask<T> {

	private String error;
	
	public RestTask(Context context, String url) {
		super(context, url);
		setToast(false);
	}
	
	/**
	 * The server message wins if one was kept; otherwise a non-negative lastRequestCode gives the
	 * service-error string, and a negative one gives the network-error string.
	 */
	private String getError() {
		if(error != null) {
			return error;
		} else {
			if(lastRequestCode >= 0) {
				return MyApp.getResString(R.string.Commons_ServiceError);
			} else {
				return MyApp.getResString(R.string.Commons_NetError);
			}
		}
	}

	@Override
	protected T instanceObject(String dataStr) throws Exception {
		ApiResponseWrap resp = new ApiResponseWrap(dataStr);
		if (!resp.isSuc()) {
			error = resp.getMsg();
			return null;
		} else {
			return convertFromObject(resp.getData());
		}
	}
	
	protected abstract T convertFromObject(Object object) throws Exception;

	@Override
	protected void onPostExecuteFail(T result) {
		super.onPostExecuteFail(result);
		// Runs after the inherited failure handling, so subclasses get a code and a message
		// without overriding the typed callback.
		onPostExecuteFail(lastRequestCode, getError());
	}
	
	protected void onPostExecuteFail(int errorCode, String errorMsg) {
		
	}
	
}
