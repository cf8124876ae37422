/*
 * Asks the user to confirm, then runs a task built on DeleteAllTabRecordsTaskBase.
 * showResetTabDataTaskConfirmDialog starts the task only when OK is pressed. When the task
 * finishes, onPostExecute shows a "Cleared" toast and closes the screen if the context is a
 * DataManagementActivity.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.DataManagementActivity;
import com.fennoria.R;
import com.fennoria.util.DeleteAllTabRecordsTaskBase;

import jp.quasatro.ui.AlertDialogWrapper;

public class ResetTabDataTask extends DeleteAllTabRecordsTaskBase {
    public static void showResetTabDataTaskConfirmDialog(final Activity activity) {
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(activity);
        dialog.setTitle(R.string.config_reset_tab_data);
        dialog.setMessage(R.string.config_reset_tab_data_confirm_message);
        dialog.setPositiveButton(R.string.common_ok, (DialogInterface dialogInterface, int which) -> {
            new ResetTabDataTask(activity).parallelExecute();
        });
        // Cancel has no listener, so it only closes the dialog and the task is never created.
        dialog.setNegativeButton(R.string.common_cancel, null);
        dialog.create().show();
    }

    public ResetTabDataTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(Void result) {
        // super runs first, so the base class's completion step happens before the toast and the
        // finish.
        super.onPostExecute(result);
        Toast.makeText(mContext, "Cleared", Toast.LENGTH_SHORT).show();
        // Any other context keeps its screen open and only sees the toast.
        if (mContext instanceof DataManagementActivity) {
            ((DataManagementActivity) mContext).finish();
        }
    }
}
