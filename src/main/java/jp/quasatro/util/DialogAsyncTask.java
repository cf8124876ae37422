/*
 * Base AsyncTask that keeps at most one progress dialog in mDialog: subclasses open it with
 * myShowProgressDialog and dismiss it with myCloseProgressDialog, and parallelExecute starts the
 * task on the shared thread pool where the API level allows it, falling back to plain execute
 * otherwise.
 */
package jp.quasatro.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

/**
 * 進捗ダイアログ付き AsyncTask 基底クラス
 */
public abstract class DialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Dialog currently shown by this task, or null; while it is non-null further show calls do
     * nothing until myCloseProgressDialog clears it.
     */
    protected ProgressDialog mDialog;

    protected boolean myCloseProgressDialog() {
        boolean bRet = false;

        if (mDialog != null) {
            AndroidUtil.safeDismiss(mDialog);
            mDialog = null;
            bRet = true;
        }

        return bRet;
    }

    /**
     * Shows a cancelable dialog; the result is false when context is null, a dialog is already
     * open, or none could be created.
     */
    protected boolean myShowProgressDialog(Context context, String message) {
        return myShowProgressDialog(context, message, true);
    }

    protected boolean myShowProgressDialog(Context context, String message, boolean isCancelable) {
        boolean bRet = false;

        if (context != null && mDialog == null) {
            mDialog = AndroidUtil.showProgressDialog(context, message, isCancelable);
            if (mDialog != null) {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * From HONEYCOMB_MR2 up, THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
     * instead of queuing behind them. Any exception from starting, such as executing the same task
     * twice, is logged and null is returned instead of the task.
     */
    public AsyncTask<Params, Progress, Result> parallelExecute(Params... args) {

        AsyncTask<Params, Progress, Result> task = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                task = super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        } else {
            try {
                task = super.execute(args);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }

        }
        return task;
    }
}
