/*
 * Runs a storage cleanup as a background task behind a confirmation dialog. The static helper asks
 * the user and, on OK, starts the task in parallel. The background step deletes every row of the
 * SQLite raw_data table, calls RawDataUtil to prune Realm raw data, vacuums SQLite and then
 * compacts the Realm file. It publishes progress 1 through 5 to a horizontal progress dialog whose
 * maximum is 5. It returns a text report of file sizes before and after, which onPostExecute shows
 * in a message dialog.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.DataManagementActivity;
import com.fennoria.R;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.realm.MyRawDataRealm;

import java.io.File;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;

/**
 * The result type is the report text; null means the writable database could not be obtained.
 */
public class VacuumDBTask extends DialogAsyncTask<Void, Integer, String> {
    /**
     * Held for the task's whole lifetime, both for database work in the background and for the
     * dialogs; onPostExecute finishes it when it is a DataManagementActivity.
     */
    private final Context mContext;

    public VacuumDBTask(Context context) {
        mContext = context;
    }

    public static void showVacuumDBTaskConfirmDialog(final Activity activity) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(R.string.config_vacuum_db);
        builder.setMessage(R.string.config_vacuum_db_confirm_message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity becomes the task's context, so the result dialog's OK can finish it
                // when it is a DataManagementActivity.
                new VacuumDBTask(activity).parallelExecute(new Void[0]);
            }
        });
        // The negative button has no listener, so cancelling starts no task.
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.create().show();
    }

    @Override
    protected String doInBackground(final Void... jobContractor) {

        long start = System.currentTimeMillis();

        String result = "";

        // With no database there is nothing to clean, so null is returned and onPostExecute shows
        // no result dialog.
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db == null) {
            return null;
        }

        // File size in bytes, read before any deletion so the report can compare it with the size
        // after vacuum.
        long beforeSize = new File(db.getPath()).length();

        {
            ///////////////////////////////////////////////////////////////////     1
            publishProgress(1);
            ///////////////////////////////////////////////////////////////////

            // SQLite の raw_data 削除
            int size = db.delete("raw_data", null, null);
            DebugLog.logDebugElapsed("CacheDeleteTask: SQLite raw_data deleted [" + size + "] [{elapsed}ms]", start);

            ///////////////////////////////////////////////////////////////////     2
            publishProgress(2);
            ///////////////////////////////////////////////////////////////////

            // Realm の raw_data 削除（結果はデバッグ時のみ表示する）
            String removeResult = RawDataUtil.doRemoveOldAndNotRelatedRawData(mContext, db);
            // The Realm prune summary goes into the report only when debugging is enabled;
            // otherwise the report starts with "Cleared".
            if (DebugFlags.debugEnabled) {
                result = removeResult + "\n";
            }
            DebugLog.logDebugElapsed("CacheDeleteTask: Realm raw_data deleted [{elapsed}ms]", start);

            ///////////////////////////////////////////////////////////////////     3
            publishProgress(3);
            ///////////////////////////////////////////////////////////////////

            // vacuum
            SQLiteUtil.doVacuum(db);
            DebugLog.logDebugElapsed("CacheDeleteTask: vacuum done [{elapsed}ms]", start);

            result += "Cleared";
        }

        // Measured after the vacuum step so the figure includes its effect.
        long afterSizeSQL = new File(db.getPath()).length();
        result += "\n\n";
        result += "SQLite DB Size: " + (beforeSize / 1024) + "KB -> " + (afterSizeSQL / 1024) + "KB\n";
        // Integer percentage, truncated toward zero: 4096000 bytes before and 3072000 after gives
        // 1024000 * 100.0 / 4096000 = 25, reported as "4000KB -> 3000KB" and "(25% reduced)".
        result += "(" + (int)(((beforeSize - afterSizeSQL) * 100.0 / beforeSize)) + "% reduced)\n";

        ///////////////////////////////////////////////////////////////////     4
        publishProgress(4);
        ///////////////////////////////////////////////////////////////////

        long beforeSizeRealm = MyRawDataRealm.getRealmFileSize(mContext);
        // Realm is measured just before and just after compaction, so this figure covers the
        // compaction only and not the earlier Realm prune.
        MyRawDataRealm.compactRealmFile(mContext);
        long afterSizeRealm = MyRawDataRealm.getRealmFileSize(mContext);
        result += "Realm DB Size: " + (beforeSizeRealm / 1024) + "KB -> " + (afterSizeRealm / 1024) + "KB\n";
        result += "(" + (int)(((beforeSizeRealm - afterSizeRealm) * 100.0 / beforeSizeRealm)) + "% reduced)\n";

        ///////////////////////////////////////////////////////////////////     5
        publishProgress(5);
        ///////////////////////////////////////////////////////////////////

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The base-class close helper runs first, whether or not a result dialog follows.
        myCloseProgressDialog();

        if (result != null) {
            // 結果の通知
            AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(mContext);
            dlg.setMessage(result);
            // OK closes the screen only when the task was started from DataManagementActivity;
            // other contexts keep their screen.
            dlg.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // データ管理画面の場合は閉じる
                    if (mContext instanceof DataManagementActivity) {
                        ((Activity) mContext).finish();
                    }
                }
            });
            dlg.show();
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // The progress dialog is created at most once per task; its maximum of 5 matches the last
        // publishProgress step, so the bar is full when the report is ready.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Cleaning...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(5);
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 0) {
            // Steps are 1-based, so step 1 shows one fifth filled just before the SQLite deletion
            // starts.
            mDialog.setProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }
}
