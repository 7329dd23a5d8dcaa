/*
 * Base for background jobs that report a Boolean. Subclasses supply doInBackground, and callers
 * chain the setters and then call execute(), which shows the optional progress dialog and starts
 * the task. When the task ends, onPostExecute closes the dialog. For success or failure it then
 * runs the matching Runnable, or shows a toast when no Runnable is set and toasts are on.
 */
package com.pridalin.zdllq.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.pridalin.zdllq.R;

public abstract class ResultTaskOld extends AsyncTask<Void, Object, Boolean> {
	private Context context;
	private String sucToast;
	private String failToast;

	private ProgressDialog pd;
	private Runnable onSucRun;
	private Runnable onFailRun;

	private boolean isSucToast = true;
	private boolean isFailToast = true;
	private boolean isDismissPd = true;

	public ResultTaskOld(Context context) {
		this.context = context;
	}

	private String getSucToast() {
		return sucToast == null ? context.getString(R.string.Commons_DoSuccess)
				: sucToast;
	}

	private String getFailToast() {
		return failToast == null ? context.getString(R.string.Commons_DoFail)
				: failToast;
	}

	public ResultTaskOld setProgressDialog(ProgressDialog pd) {
		this.pd = pd;
		return this;
	}

	public ResultTaskOld setProgressDialogDefault() {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.Commons_PleaseWait));
		// Cancelling the dialog interrupts the task; AsyncTask then calls onCancelled instead of
		// onPostExecute, so no toast or Runnable follows.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ResultTaskOld.this.cancel(true);
			}
		});
		return setProgressDialog(pd);
	}

	public ResultTaskOld setOnSuccessRunnable(Runnable run) {
		this.onSucRun = run;
		return this;
	}

	public ResultTaskOld setOnFailRunnable(Runnable run) {
		this.onFailRun = run;
		return this;
	}

	public ResultTaskOld setToast(boolean isToast) {
		return setToast(isToast, isToast);
	}

	public ResultTaskOld setToast(boolean isSucToast, boolean isFailToast) {
		this.isSucToast = isSucToast;
		this.isFailToast = isFailToast;
		return this;
	}

	public ResultTaskOld setToast(String toast) {
		return setToast(toast, toast);
	}

	public ResultTaskOld setToast(String sucToast, String failToast) {
		this.sucToast = sucToast;
		this.failToast = failToast;
		return this;
	}

	/**
	 * Passing false leaves the dialog showing after onPostExecute has run.
	 */
	public ResultTaskOld setDismissPd(boolean isDismissPd) {
		this.isDismissPd = isDismissPd;
		return this;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (pd != null && isDismissPd) {
			pd.dismiss();
		}
		// A null result counts as failure. A Runnable that is set replaces the toast rather than
		// adding to it.
		if (result == null || !result) {
			if (onFailRun != null || isFailToast) {
				if (onFailRun == null && isFailToast) {
					Toast.makeText(context, getFailToast(), Toast.LENGTH_SHORT)
							.show();
				}
				if (onFailRun != null) {
					onFailRun.run();
				}
			}
		} else {
			if (onSucRun != null || isSucToast) {
				if (onSucRun == null && isSucToast) {
					Toast.makeText(context, getSucToast(), Toast.LENGTH_SHORT)
							.show();
				}
				if (onSucRun != null) {
					onSucRun.run();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public void execute() {
		// The dialog is shown on the calling thread before the background work starts.
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		// Same executor choice as in NetTimeHelper: the thread pool from Honeycomb on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.execute(new Void[0]);
		} else {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}
}
