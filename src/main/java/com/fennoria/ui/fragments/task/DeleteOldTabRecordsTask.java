/*
 * Trims a timeline tab's stored records in the background. After a fixed three-second sleep it
 * reads the did of the oldest item the fragment is showing. It then deletes this tab's tab_record
 * rows with a smaller did, and after that removes raw_data that nothing refers to anymore. The
 * static sRunning is set while the work runs and cleared in onPostExecute.
 */
package com.fennoria.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

public class DeleteOldTabRecordsTask extends DialogAsyncTask<Void, Void, Void> {
    /**
     * Shared by every instance; it is set only once the activity is known to exist, and
     * onPostExecute clears it on every run, aborted runs included.
     */
    public static boolean sRunning = false;

    private final TimelineFragment mFragment;
    private final int mTabRecordCount;
    private final long mTabId;

    public DeleteOldTabRecordsTask(TimelineFragment fragment, int tabRecordCount, long tabId) {
        mFragment = fragment;
        mTabRecordCount = tabRecordCount;
        mTabId = tabId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 最低限の3秒待機する
        SystemClock.sleep(3000);

        // With no activity there is nothing to open the database with, so the run ends without
        // setting sRunning.
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            DebugLog.logDebug("DeleteOldTabRecordsTask: abort");
        } else {
            sRunning = true;

            // 一番古いデータの did を取得する
            long targetDid = mFragment.getLastListViewItemDataId();
            // -1 means the fragment has no usable oldest item, and nothing is deleted.
            if (targetDid == -1) {
                DebugLog.logError("DeleteOldTabRecordsTask: no data or invalid id");
            } else {
                DebugLog.logDebug("DeleteOldTabRecordsTask: last data[" + targetDid + "]");


                // 古いレコードを削除する
                DebugLog.logDebug("DeleteOldTabRecordsTask: start");

                long t1 = System.currentTimeMillis();

                // A null database skips deletion, and the access counters are not touched.
                SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
                if (db != null) {
                    Stats.sDBAccessingCount++;
                    // The comparison is strict, so the oldest shown row survives: with targetDid
                    // 500 only rows of this tab with did 499 or less go, and the logged number is
                    // the deleted row count; raw_data is cleaned afterward so rows freed by that
                    // delete count as unreferenced.
                    try {
                        // 指定 tabID で現在表示中のデータより古い tab_record を削除する
                        DebugLog.logDebugElapsed(" DeleteOldTabRecordsTask: tab_record deleted ("
                                + db.delete("tab_record",
                                "tabid=? AND did < ?", new String[]{"" + mTabId, String.valueOf(targetDid)})
                                + ")  [{elapsed}ms]", t1);

                        // 未参照の raw_data を削除する
                        RawDataUtil.doRemoveOldAndNotRelatedRawData(activity, db);
                        DebugLog.logDebugElapsed(" DeleteOldTabRecordsTask: raw_data deleted [{elapsed}ms]", t1);

                        DebugLog.logDebugElapsed("DeleteOldTabRecordsTask: end [{elapsed}ms]", t1);
                    } catch (SQLiteDiskIOException e) {
                        DebugLog.logErrorWithException(e);
                    } catch (SQLiteDatabaseCorruptException e) {
                        DebugLog.logErrorWithException(e);
                    } finally {
                        Stats.incClosedDBAccessCount();
                    }
                }
            }
            }
            return null;
        }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // 完了
        sRunning = false;
    }
}
