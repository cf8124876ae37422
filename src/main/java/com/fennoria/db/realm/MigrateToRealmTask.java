/*
 * Copies every row of the SQLite raw_data table into a freshly emptied Realm store on a background
 * thread, with a horizontal progress dialog on screen while it runs. onPreExecute builds the
 * dialog. doInBackground deletes the Realm file and rewrites each row as an RORawData object
 * through MyRawDataRealm. Each publishProgress call passes (total, done) so onProgressUpdate can
 * resize and advance the bar. When the work ends, onPostExecute closes the dialog, stores the
 * migration status in the default shared preferences and runs the caller's follow-up action on the
 * UI thread.
 */
package com.fennoria.db.realm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.debug.Stats;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;

public class MigrateToRealmTask extends DialogAsyncTask<Void, Integer, Void> {

    private final Context mContext;

    /**
     * Runs on the UI thread after the status value has been put into preferences, so it can read
     * that status.
     */
    private final Runnable mAfterLogic;

    public MigrateToRealmTask(Context context, Runnable afterLogic) {
        mContext = context;
        mAfterLogic = afterLogic;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    protected Void doInBackground(Void... params) {

        final Context context = mContext;
        // Start time shared by every elapsed-time log below, so each logged figure is cumulative
        // from here, not per step.
        final long startTick = System.currentTimeMillis();

        try {
            // Paired with incClosedDBAccessCount in the finally block, so the two counters move
            // together on every exit path.
            Stats.sDBAccessingCount++;

            // delete Realm file
            MyRawDataRealm.deleteRealmFile(context);
            DebugLog.logDebugElapsed("realm, deleteRealm: [{elapsed}ms]", startTick);

            // The Realm file was deleted just above, so rows here are only ever created, never
            // matched against earlier Realm content. runWithRealmInstance opens the Realm and
            // closes it afterwards. A RealmException escaping this callback makes it return null,
            // while a RealmError is rethrown after the fallback flag is set.
            MyRawDataRealm.runWithRealmInstance(context, new MyRawDataRealm.RunnableWithRealmInstance<Void>() {
                @Override
                public Void run(Realm realm) {
                    // first transaction
                    DebugLog.traceWithCaller("beginTransaction");


                    // open old SQLite DB
                    final SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

                    // query all raw_data records
                    final Cursor cur = db.rawQuery("SELECT row_type, did, json, created_at, updated_at FROM raw_data", new String[0]);
                    // moveToFirst puts the cursor on row 0; the loop then reads one row per pass
                    // and advances with moveToNext, relying on count to stop rather than on the
                    // move result.
                    cur.moveToFirst();

                    //
                    // migrations
                    //
                    final int count = cur.getCount();
                    // The first progress report, (count, 0), replaces the dialog's placeholder
                    // maximum of 5 with the real row count before any row is copied.
                    publishProgress(count, 0);

                    try {
                        // Rows added since the last commit. Commits happen at the top of a pass
                        // once 50 rows are pending, so with 120 rows they fall before rows 50 and
                        // 100, and the final commit after the loop covers rows 100 to 119.
                        int beginRecordCount = 0;
                        for (int i = 0; i < count; ++i) {

                            // commit
                            final int maxBeginRecordCount = 50;
                            if (beginRecordCount >= maxBeginRecordCount) {
                                realm.commitTransaction();
                                beginRecordCount = 0;
                                DebugLog.traceWithCaller("commit[" + i + "/" + count + "]");
                            }

                            // get row_type
                            final int row_type = cur.getInt(0);

                            // get did
                            final long did = cur.getLong(1);

                            // get json
                            final String json = cur.getString(2);

                            // get created_at
                            final long createdAt = cur.getLong(3);

                            // get updated_at
                            final long updatedAt = cur.getLong(4);


                            // row_type, did, json をもとにRealmDBに保存
                            try {
                                // The transaction is opened lazily, both for the first row and
                                // after each batch commit has closed the previous one.
                                if (!realm.isInTransaction()) {
                                    realm.beginTransaction();
                                }
                                // createObject makes a managed object inside the open transaction;
                                // its fields, pk included, are then filled from the SQLite values.
                                final RORawData roRawData = realm.createObject(RORawData.class);
                                MyRawDataRealm.setRawDataFields(roRawData, row_type, did, json, createdAt, updatedAt);
                                ++beginRecordCount;
                            } catch (RealmException e1) {
                                // A row that fails is logged and skipped; beginRecordCount is not
                                // bumped, so it does not count toward the batch of 50.
                                DebugLog.logErrorWithException(e1);
                            }

                            // Reported after each row, so the bar shows i of count rows handled.
                            publishProgress(count, i);

                            //noinspection ConstantConditions
                            {
                                cur.moveToNext();
                            }
                        }

                        // close cursor
                        cur.close();

                        DebugLog.traceWithCaller("commit[" + count + "/" + count + "]");

                        // final commit
                        if (realm.isInTransaction()) {
                            // Skipped only when no transaction was opened since the last commit,
                            // for example with an empty table.
                            realm.commitTransaction();
                        }
                    } catch (RuntimeException e) {
                        // Any runtime failure or Error stops the copy: the cursor is closed and
                        // the uncommitted batch is rolled back, while rows from earlier committed
                        // batches stay in Realm.
                        cur.close();
                        realm.cancelTransaction();
                        DebugLog.logErrorWithException(e);
                        return null;
                    } catch (Error e) {
                        cur.close();
                        realm.cancelTransaction();
                        DebugLog.logErrorWithException(e);
                        return null;
                    }

                    publishProgress(count, count);

                    DebugLog.logDebugElapsed("realm, commit: count[" + count + "] [{elapsed}ms]", startTick);

                    // Counts what actually landed in Realm, which can be less than count when rows
                    // were skipped.
                    final long recordCount = realm.where(RORawData.class).count();
                    DebugLog.logDebugElapsed("realm, query: count[" + recordCount + "][{elapsed}ms]", startTick);

                    return null;
                }
            });


        } catch (OutOfMemoryError e) {
            // ここでOOMってもどうしようもない。
            DebugLog.logErrorWithException(e);
            // An OutOfMemoryError that escapes the Realm callback is logged here and the task ends
            // with null.
            return null;
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {

        myCloseProgressDialog();

        // 処理終了したとみなす
        final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // Written each time onPostExecute runs, whichever path doInBackground took; apply()
        // persists asynchronously, but later reads through the same preferences see the value at
        // once.
        ed.putInt(MyRawDataRealm.KEY_PREFERENCES_REALM_MIGRATION_STATUS, MyRawDataRealm.REALM_RAW_DATA_MIGRATION_STATUS_SUCCESS);
        ed.apply();

        // 終了後処理
        mAfterLogic.run();

        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {

        if (mDialog == null) {
            // ダイアログ表示
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Updating...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Placeholder maximum; the first progress update replaces it with the row count.
            mDialog.setMax(5);
            mDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog while the copy runs.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the two-value form (total, done) sent by doInBackground is applied; any other shape
        // leaves the bar as it is.
        if (values.length >= 2) {
            mDialog.setMax(values[0]);
            mDialog.setProgress(values[1]);
        }

        super.onProgressUpdate(values);
    }
}
