/*
 * Runs in the background shortly after a timeline tab is shown and decides whether old tab and
 * user records should be pruned, but deletes nothing itself. It counts tab_record rows for the tab
 * whose data id is below the fragment's last list item id and, if there are any, starts
 * DeleteOldTabRecordsTask. It then takes an updated_at cutoff from user_info and starts
 * DeleteOldUserInfoTask when enough never-mentioned users lie below it. The static sRunning flag
 * is raised once work begins and lowered in onPostExecute, so other code can tell that a check is
 * in progress.
 */
package com.fennoria.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

public class AutoCheckToDeleteOldTabRecordsTask extends DialogAsyncTask<Void, Void, Void> {

    private final WeakReference<TimelineFragment> mFragmentRef;
    private final FennoRiaBase mTp;
    private final String mTabKey;
    /**
     * Shared by all instances; it is set only after the fragment is confirmed alive, so an early
     * return never raises it.
     */
    public static boolean sRunning = false;

    public AutoCheckToDeleteOldTabRecordsTask(TimelineFragment fragment, FennoRiaBase tp, String tabKey) {
        mTp = tp;
        mTabKey = tabKey;
        mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // 少し待ってから処理する
        SystemClock.sleep(500);

        // The fragment is held weakly; if it was collected during the wait, there is nothing to
        // compare against and the task ends.
        if (mFragmentRef.get() == null) {
            return null;
        }
        sRunning = true;

        TimelineFragment fragment = mFragmentRef.get();

        long start = System.currentTimeMillis();
        try {
            // Paired with incClosedDBAccessCount in the finally block, so the counters stay
            // balanced even when a query or the rethrow below fails.
            Stats.sDBAccessingCount++;
            SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(mTp);
            long tabId = fragment.getTabIdOrCreate(mTp);
            long lastDataId = fragment.getLastListViewItemDataId();

            // 現在表示中のデータ以降のDBレコードを消す
            int not_load_count = SQLiteUtil.getIntVal(
                    db,
                    "SELECT count(rid) FROM tab_record WHERE tabid=? AND did < ?",
                    new String[]{String.valueOf(tabId), String.valueOf(lastDataId)},
                    0);
            DebugLog.logDebug("未ロードデータ件数: " + not_load_count + " (last id=" + lastDataId + ")");
            if (not_load_count > 0) {
                new DeleteOldTabRecordsTask(fragment, not_load_count, tabId).parallelExecute();
            }
            DebugLog.traceElapsed("checked not-loaded records[" + not_load_count + "][" + mTabKey + "] elapsed[{elapsed}ms]", start);

            try {
                // かなり古いユーザ情報を消す
                long checkUserId = SQLiteUtil.getLongVal(db, "SELECT updated_at FROM user_info ORDER BY updated_at DESC LIMIT 1 OFFSET ?", new String[]{"1000"}, 0);
                int not_deleted_user_count = SQLiteUtil.getIntVal(
                        db,
                        "SELECT count(user_id) FROM user_info WHERE updated_at < ? AND last_mentioned_at=0",
                        new String[]{String.valueOf(checkUserId)},
                        0);
                // More than ten candidates are required: 11 starts a delete task, while 10 does
                // not.
                if (not_deleted_user_count > 10) {
                    new DeleteOldUserInfoTask(fragment, checkUserId).parallelExecute();
                }
                DebugLog.traceElapsed("checked not deleted user_info records[" + not_deleted_user_count + "][" + checkUserId + "] elapsed[{elapsed}ms]", start);
            } catch (SQLiteException e) {
                // Only the missing-table case is handled, by recreating the table on a writable
                // database and skipping the user check this time; any other SQLite error
                // propagates.
                if (e.getMessage().contains("no such table: user_info")) {
                    // user_info テーブルが無いので作り直し
                    DebugLog.logInfo("force re-create 'user_info' table");
                    SQLiteDatabase wdb = MyDatabaseUtil.getWritableDatabaseWithRetry(mTp);
                    MyDatabaseUtil.DatabaseHelper.createUserInfo(wdb);
                } else {
                    throw e;
                }
            }
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        sRunning = false;
    }
}
