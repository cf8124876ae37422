/*
 * Holds in memory the ids of accounts whose retweets are muted for one account, and persists them
 * as a flat file of 8-byte longs in that account's cache directory. load starts
 * NoRetweetsIdsLoadTask, which fills mIds directly; save writes the file on a background task
 * after a short wait, and saveBlocking writes it on the calling thread. The one set is shared by
 * the UI-side queries and the background tasks.
 */
package com.fennoria.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.debug.Stats;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import jp.quasatro.util.IoUtil;
import jp.quasatro.util.DebugLog;

/**
 * リツイートなし設定のIDカタログ.
 */
public class NoRetweetsIdsManager {

    /**
     * Package-private, so the load task can clear and refill it.
     */
    final HashSet<Long> mIds = new HashSet<>();

    static final String LOCAL_FILE_PREFIX = "no_retweets_ids_";

    public void clear() {
        mIds.clear();
    }

    public boolean isMuting(long id) {
        return mIds.contains(id);
    }

    /**
     * Returns the live set, so a caller's changes affect isMuting and the next save.
     */
    public HashSet<Long> getRawHash() {
        return mIds;
    }

    public void add(long id) {
        mIds.add(id);
    }

    public void remove(long id) {
        mIds.remove(id);
    }

    public interface OnLoadedListener {
        void onLoaded(boolean succeeded);
    }

    public void save(Context context, long accountId) {
        NoRetweetsIdsSaveTask task = new NoRetweetsIdsSaveTask(context, accountId);
        task.parallelExecute();
    }

    // 呼び出し元スレッドで同期的に保存する
    public void saveBlocking(Context context, long accountId) {
        // Same filename rule as the load and save tasks, so all three address one file per
        // account.
        String filename = LOCAL_FILE_PREFIX + accountId + ".dat";
        saveLocalCacheFile(filename, context, accountId);
    }

    public void load(Context context, long accountId, boolean forceReload, OnLoadedListener onLoadedListener) {
        NoRetweetsIdsLoadTask task = new NoRetweetsIdsLoadTask(this, context, accountId, forceReload, onLoadedListener);
        task.parallelExecute();
    }

    /**
     * An inner class, so its doInBackground writes the enclosing manager's set as it stands when
     * the wait ends.
     */
    class NoRetweetsIdsSaveTask extends MyTwitterAsyncTask<Void, Void, Boolean> {
        private final long mAccountId;

        protected NoRetweetsIdsSaveTask(Context context, long accountId) {
            super(context);
            mAccountId = accountId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Twitterユーザがある程度切り替わる時間を見ておく
            SystemClock.sleep(300);

            String filename = LOCAL_FILE_PREFIX + mAccountId + ".dat";
            return saveLocalCacheFile(filename, mContextRef.get(), mAccountId);
        }

        @Override
        protected void onPostExecuteWithContext(Boolean result, Context context) {
            // do nothing
        }
    }

    public boolean isLoaded() {
        // An empty set reads as not loaded, including after a successful load that returned no
        // ids.
        return mIds.size() > 0;
    }

    boolean saveLocalCacheFile(String filename, Context context, long accountId) {

        final long start = System.currentTimeMillis();

        DebugLog.logDebug("NoRetweetsIdsLoadTask.saveLocalCacheFile: file[" + filename + "]");

        File cacheFile = TPUtil.getAccountCacheFile(context, accountId, filename);
        if (cacheFile == null) {
            DebugLog.logDebug("NoRetweetsIdsLoadTask.saveLocalCacheFile: cannot save[" + filename + "]");
            return false;
        }
        // The old file is removed first, so if writing then fails, the file may be missing or hold
        // only some ids.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        // Creates the account's cache directory on the first save.
        cacheFile.getParentFile().mkdirs();

        DataOutputStream out = null;
        try {
            Stats.sLocalAccessingFiles++;

            out = new DataOutputStream(new FileOutputStream(cacheFile));
            // Written in set iteration order; the order carries no meaning, because the loader
            // rebuilds a set.
            for (Long value : mIds) {
                out.writeLong(value);
            }
            DebugLog.logDebugElapsed("NoRetweetsIdsLoadTask.saveLocalCacheFile: cache file saved "+mIds.size()+" ids [{elapsed}ms]", start);
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            return false;
        } finally {
            if (out != null) {
                IoUtil.closeQuietly(out);
            }
            Stats.incClosedLocalAccessingFiles();
        }

        return true;
    }
}
