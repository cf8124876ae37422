/*
 * Deletes stale user_info rows in the background after a fixed three-second sleep. It removes rows
 * whose updated_at is below mLimitUpdatedAt and whose last_mentioned_at is 0. The fragment is held
 * weakly, and a run whose fragment has been collected or detached does nothing. The static
 * sRunning is set during the work and cleared in onPostExecute.
 */
package com.fennoria.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

/**
 * 古いユーザー情報を削除するタスク
 */
public class DeleteOldUserInfoTask extends DialogAsyncTask<Void, Void, Void> {
    public static boolean sRunning = false;
    /**
     * Weak, so a pending task never keeps the fragment in memory.
     */
    private WeakReference<TimelineFragment> mFragmentRef;
    /**
     * Cutoff compared directly with the updated_at column, so it must use that column's unit.
     */
    final long mLimitUpdatedAt;

    public DeleteOldUserInfoTask(TimelineFragment fragment, long limitUpdatedAt) {
        mFragmentRef = new WeakReference<>(fragment);
        mLimitUpdatedAt = limitUpdatedAt;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 最低限の3秒待機する
        SystemClock.sleep(3000);

        final TimelineFragment fragment = mFragmentRef.get();
        // A collected fragment skips all work, but onPostExecute still clears sRunning.
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                DebugLog.logDebug("DeleteOldUserInfoTask: abort");
            } else {
                sRunning = true;

                DebugLog.logDebug("DeleteOldUserInfoTask: start");

                // 古いレコードを削除する
                long t1 = System.currentTimeMillis();

                SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
                if (db != null) {
                    Stats.sDBAccessingCount++;
                    // There is no catch here, so any SQLite exception propagates after finally
                    // closes the access count.
                    try {
                        // 指定日時より前に更新され、メンションされていないユーザー情報を削除する
                        DebugLog.logDebugElapsed(" DeleteOldUserInfoTask: user_info deleted [" + db.delete("user_info",
                                "updated_at < ? AND last_mentioned_at=0",
                                new String[]{"" + mLimitUpdatedAt}) + "] [{elapsed}ms]", t1);
                        DebugLog.logDebugElapsed("DeleteOldUserInfoTask: end [{elapsed}ms]", t1);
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
        // Cleared on every completion, including runs that did nothing.
        sRunning = false;
    }

}
