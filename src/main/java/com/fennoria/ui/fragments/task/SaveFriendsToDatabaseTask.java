/*
 * Writes a list of users into the user table on a background thread, after a 300 ms pause, inside
 * one non-exclusive transaction that stamps every row with the same time. The Stats access
 * counters are bumped on entry and again on close, so they stay paired even when no writable
 * database is available.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;

import java.util.List;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;

import twitter4j.User;

public class SaveFriendsToDatabaseTask extends DialogAsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final List<User> mUsers;

    public SaveFriendsToDatabaseTask(Context context, List<User> users) {
        mContext = context;
        mUsers = users;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 若干待ち時間を入れる
        SystemClock.sleep(300);
        // add to user table
        saveUserInfo();
        return null;
    }

    private void saveUserInfo() {
        long startTime = System.currentTimeMillis();
        ++Stats.sDBAccessingCount;

        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db == null) {
            // The open counter was incremented before the database was fetched, so this branch
            // still records a close to keep the two counts balanced.
            Stats.incClosedDBAccessCount();
            return;
        }
        SQLiteUtil.beginTransactionNonExclusive(db);
        int addedCountUser = 0;
        try {
            long now = System.currentTimeMillis();
            for (User user : mUsers) {
                MyDatabaseUtil.addUserInfoForUpdate(db, user, now);
                addedCountUser++;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            Stats.incClosedDBAccessCount();
        }
        DebugLog.logDebugElapsed( "SaveFriendsToDatabaseTask.saveUserInfo: saved, inserted=["
                + addedCountUser + "records] elapsed[{elapsed}ms]", startTime);
    }
}
