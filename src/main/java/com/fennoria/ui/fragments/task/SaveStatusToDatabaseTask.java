/*
 * Persists the result of a timeline load in two steps run back to back: first the tab membership
 * rows and the raw data for each gathered StatusDumpInfo, then the distinct users found in the
 * fetched statuses. Each step opens its own writable database and transaction. Each step pairs the
 * Stats open and close counters only when a database was obtained. The pauses before each step
 * come from execute, which the background entry calls with 300 and 200 ms, and which callers in
 * the same package can call directly to run both steps synchronously with other waits.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.debug.Stats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.User;

public class SaveStatusToDatabaseTask extends DialogAsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final ArrayList<StatusDumpInfo> mDumpInfoList;
    private final List<twitter4j.Status> mResult;
    private final String mTabKey;
    private final long mAccountId;

    public SaveStatusToDatabaseTask(Context context, ArrayList<StatusDumpInfo> dumpInfoList, List<twitter4j.Status> result, String tabKey, long accountId) {
        mContext = context;
        mDumpInfoList = dumpInfoList;
        mResult = result;
        mTabKey = tabKey;
        mAccountId = accountId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        execute(300, 200);
        return null;
    }

    /**
     * Runs on whatever thread calls it, and the two sleeps only delay the work; for example,
     * execute(0, 0) saves immediately with no pause.
     */
    protected void execute(long waitMillis1, final long waitMillis2) {
        // 若干待ち時間を入れる
        SystemClock.sleep(waitMillis1);
        saveStatusDumpInfo();
        SystemClock.sleep(waitMillis2);
        saveUserInfo();
    }

    private void saveStatusDumpInfo() {
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db == null) {
            return;
        }

        // Counted only after a database was obtained, matching the close count in the finally
        // block; a null database returns without touching either counter.
        ++Stats.sDBAccessingCount;

        // tabid 取得
        long tabid = MyDatabaseUtil.getTabIdOrCreate(db, mAccountId, mTabKey);
        if (tabid == -1) {
            // 処理は継続し、警告ログのみ残す
            DebugLog.logWarn("saveStatusDumpInfo: invalid tabid, accountId[" + mAccountId + "], tabKey[" + mTabKey + "]");
        }

        try {
            SQLiteUtil.beginTransactionNonExclusive(db);

            // Checking before inserting keeps a status from getting a second row under the same
            // tab when the same or an overlapping dump list is saved again.
            for (StatusDumpInfo info : mDumpInfoList) {
                // 未登録なら登録する
                if (!MyDatabaseUtil.hasTabRecord(db, tabid, 0, info.id)) {
                    DebugLog.logDebug("MyDatabaseUtil.hasTabRecord: insert new record: tabid[" + tabid + "], status[" + info.id + "]");
                    MyDatabaseUtil.addTabRecord(db, tabid, 0, info.id, -1, null);
                } else {
                    DebugLog.logDebug("MyDatabaseUtil.hasTabRecord: already inserted: tabid[" + tabid + "], status[" + info.id + "]");
                }
            }

            db.setTransactionSuccessful();
        } finally {
            try {
                // Failures while ending the transaction are logged rather than thrown, so the
                // close counter and the raw data save below still run.
                db.endTransaction();
            } catch (SQLiteDiskIOException e) {
                // endTransaction で SQLiteDiskIOException が発生した場合に catch する。
                DebugLog.logErrorWithException(e);
            } catch (SQLiteException e) {
                // The disk I/O case above is a subclass of this one, so it has to be listed first;
                // both branches log the same way.
                DebugLog.logErrorWithException(e);
            }

            Stats.incClosedDBAccessCount();
        }

        // Reached only when the transaction block did not throw; an exception from the insert loop
        // propagates after the finally block and skips this save.
        RawDataUtil.saveRawData(mContext, mDumpInfoList);

        DebugLog.logDebugElapsed(
                "TwitterLoadTask.saveToDatabase: saveStatusDumpInfo: saved [" + mTabKey + "]"
                        + " tabid=[" + tabid + "]"
                        + " elapsed[{elapsed}ms]", startTime);
    }

    private void saveUserInfo() {
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db == null) {
            return;
        }
        ++Stats.sDBAccessingCount;

        SQLiteUtil.beginTransactionNonExclusive(db);
        int addedCountUser = 0;
        try {
            // user record の登録
            ArrayList<User> users = new ArrayList<User>();
            // Tracks the user IDs seen so far, so that a user who posted several statuses, or who
            // both retweeted and was retweeted, is written once; a retweeted author is added
            // before the retweeter.
            Set<Long> addedUserIdSet = new HashSet<Long>();
            for (twitter4j.Status status : mResult) {
                // RT なら元発言のユーザ
                if (status.isRetweet()) {
                    User user = status.getRetweetedStatus().getUser();
                    if (user != null) {
                        if (!addedUserIdSet.contains(user.getId())) {
                            addedUserIdSet.add(user.getId());
                            users.add(user);
                        }
                    }
                }

                // その発言そのもののユーザ
                User user = status.getUser();
                if (user != null) {
                    if (!addedUserIdSet.contains(user.getId())) {
                        addedUserIdSet.add(user.getId());
                        users.add(user);
                    }
                }
            }

            // One timestamp is shared by every user row written in this transaction.
            long now = System.currentTimeMillis();
            for (User user : users) {
                MyDatabaseUtil.addUserInfoForUpdate(db, user, now);

                addedCountUser++;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            Stats.incClosedDBAccessCount();
        }
        DebugLog.logDebugElapsed("TwitterLoadTask.saveToDatabase: saveUserInfo: saved [" + mTabKey + "] inserted=["
                + addedCountUser + "records] elapsed[{elapsed}ms]", startTime);
    }
}
