/*
 * Wraps AsyncTask so that a subclass only computes a result in doInBackground and handles success
 * in onPostExecuteSuc. execute shows the optional progress dialog and starts the task on the
 * shared thread pool. onPostExecute dismisses the dialog and routes by whether the result is null.
 * The setters return this, so they chain before execute.
 */
package com.lanvevel.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;

/**
 * A background task with a result: a non-null result is a success and goes to
 * {@link #onPostExecuteSuc}, a null result is a failure and goes to {@link #onPostExecuteFail},
 * which shows a fail toast unless {@link #setToast(boolean) setToast(false)} (and only when the
 * task has a context). An optional progress dialog shows while the task runs; cancelling it
 * cancels the task through {@link #performCancel(boolean)}, and then neither callback runs.
 * <p>
 * Start it with {@link #execute()}; the context may be null for a task without any UI.
 */
public abstract class ResultAsyncTask<T> extends AsyncTask<Void, Object, T> {

    protected Context context;

    /**
     * Package-private, so DownloadTask can write progress messages into it.
     */
    ProgressDialog pd;

    /**
     * On by default. setToast(false) silences only the fail toast; the fail callback still runs.
     */
    private boolean isToast = true;

    public ResultAsyncTask(Context context) {
        this.context = context;
    }

    public ResultAsyncTask<T> setToast(boolean isToast) {
        this.isToast = isToast;
        return this;
    }

    /**
     * Shows pd (may be null: no dialog) while the task runs and dismisses it at the end. Its
     * cancel listener is replaced: cancelling the dialog cancels the task.
     */
    public ResultAsyncTask<T> setProgressDialog(ProgressDialog pd) {
        this.pd = pd;
        if (pd != null) {
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Passes true, so a running doInBackground may be interrupted.
                    performCancel(true);
                }
            });
        }
        return this;
    }

    /** A default "please wait" dialog; the context must be an Activity. */
    public ResultAsyncTask<T> setProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.Commons_PleaseWait));
        dialog.setCanceledOnTouchOutside(false);
        return setProgressDialog(dialog);
    }

    /** Shows the dialog (call from the UI thread when there is one) and starts the task. */
    public void execute() {
        // A call to execute() selects this method, not AsyncTask's final execute(Params...),
        // because Java matches methods without varargs first.
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
        executeOnExecutor();
    }

    /** Starts the task; by default in parallel on the shared thread pool. */
    protected void executeOnExecutor() {
        // Passes an empty Void array, since doInBackground takes no parameters. Unlike
        // AsyncTask.execute's serial default, this lets tasks run side by side.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /** Cancels the task; runs when the progress dialog is cancelled. */
    protected boolean performCancel(boolean canInterrupt) {
        return cancel(canInterrupt);
    }

    @Override
    protected void onPostExecute(T result) {
        // Dismissed before either callback runs.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (result != null) {
            onPostExecuteSuc(result);
        } else {
            // result is always null on this branch.
            onPostExecuteFail(result);
        }
    }

    /** Called on the UI thread with a non-null result. */
    protected abstract void onPostExecuteSuc(T result);

    /** Called on the UI thread when the result is null; shows the fail toast. */
    protected void onPostExecuteFail(T result) {
        // Without a context there is no toast, which suits tasks without UI.
        if (isToast && context != null) {
            Toast.makeText(context, getFailToast(), Toast.LENGTH_SHORT).show();
        }
    }

    protected String getFailToast() {
        return resString(R.string.Commons_DoFail);
    }

    /** A string from the task's context, or from the application when the task has none. */
    String resString(int resId) {
        // Falls back to the application context, so fail strings resolve even for a task created
        // with a null context.
        return (context != null ? context : MyApp.getContext()).getString(resId);
    }
}
