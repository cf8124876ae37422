/*
 * Background task that wipes stored records. It deletes the Realm file, then clears raw_data in
 * one SQLite database, then clears tab_record and account_tab_info in a second database, giving
 * each database its own transaction. Progress steps from 1 to 10 in a horizontal dialog that
 * cannot be cancelled; onPreExecute opens the dialog and onPostExecute closes it. The access
 * counter goes up on entry and the closed count goes up in finally, so the two stay paired even on
 * an early return.
 */
package com.fennoria.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.debug.Stats;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

public abstract class DeleteAllTabRecordsTaskBase extends DialogAsyncTask<Void, Integer, Void> {

    protected final Context mContext;
    /**
     * Number of steps doInBackground reports; the dialog's max starts here, and each update resets
     * it from the second progress value.
     */
    private static final int PROGRESS_MAX = 10;

    public DeleteAllTabRecordsTaskBase(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = mContext;
        // A single start time is used, so each elapsed log is the total time since the task began,
        // not the time for that step.
        long start_ms = System.currentTimeMillis();

        try {
            Stats.sDBAccessingCount++;

            publishProgress(1, PROGRESS_MAX);
            MyRawDataRealm.deleteRealmFile(context);
            DebugLog.logInfoElapsed("realm, deleteRealm: [{elapsed}ms]", start_ms);

            publishProgress(2, PROGRESS_MAX);
            SQLiteDatabase db = MyRawDataSQLite.getWritableDatabaseWithRetry(context);
            // If this database cannot be opened, the task returns with the Realm file already gone
            // and both SQLite databases untouched.
            if (db == null) {
                return null;
            }
            SQLiteUtil.beginTransactionNonExclusive(db);

            try {
                int count = db.delete("raw_data", null, null);
                DebugLog.infoWithCaller("deleted raw_data[" + count + "]");
                publishProgress(3, PROGRESS_MAX);
                // Marking success before endTransaction commits the delete; if delete throws,
                // endTransaction in finally rolls it back.
                db.setTransactionSuccessful();
                publishProgress(4, PROGRESS_MAX);

            } finally {
                db.endTransaction();
            }

            DebugLog.logInfoElapsed("delete raw_data db: [{elapsed}ms]", start_ms);

            publishProgress(5, PROGRESS_MAX);
            // The second database uses a separate transaction, so a failure here does not undo the
            // raw_data delete that was already committed.
            db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
            if (db == null) {
                return null;
            }
            SQLiteUtil.beginTransactionNonExclusive(db);

            try {
                publishProgress(6, PROGRESS_MAX);
                int count = db.delete("tab_record", null, null);
                DebugLog.infoWithCaller("deleted tab_record[" + count + "]");
                publishProgress(7, PROGRESS_MAX);
                count = db.delete("account_tab_info", null, null);
                DebugLog.infoWithCaller("deleted account_tab_info[" + count + "]");
                publishProgress(8, PROGRESS_MAX);
                db.setTransactionSuccessful();
                publishProgress(9, PROGRESS_MAX);

            } finally {
                db.endTransaction();
            }

            publishProgress(10, PROGRESS_MAX);

            DebugLog.logInfoElapsed("realm, deleted [{elapsed}ms]", start_ms);

        } catch (OutOfMemoryError e) {
            DebugLog.logErrorWithException(e);
            return null;

        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        myCloseProgressDialog();

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // A dialog already set on mDialog is reused as is; only a new one is configured and shown.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Updating...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(PROGRESS_MAX);
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }
        super.onPreExecute();
    }

    // progress: [current, max]
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Expects [current, max]; for example, (3, 10) shows 3 of 10. Arrays shorter than two are
        // ignored.
        if (progress.length >= 2) {
            mDialog.setMax(progress[1]);
            mDialog.setProgress(progress[0]);
        }
        super.onProgressUpdate(progress);
    }
}
