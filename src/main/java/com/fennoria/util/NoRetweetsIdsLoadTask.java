/*
 * Loads, in the background, the set of account ids whose retweets are hidden, filling the owning
 * NoRetweetsIdsManager's set in place. A recent local cache file is tried first; failing that, the
 * ids are fetched from the API and written back to the cache. The listener gets true on either
 * success and false otherwise, and the static sRunning flag is raised for the run.
 */
package com.fennoria.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.debug.Stats;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.quasatro.util.IoUtil;
import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class NoRetweetsIdsLoadTask extends MyTwitterAsyncTask<Void, Void, Boolean> {

    private final boolean mForceReload;

    /**
     * Invoked without a null check in the result step, so it must be non-null.
     */
    private final NoRetweetsIdsManager.OnLoadedListener mOnLoadedListener;

    /**
     * Shared with the manager: this task clears and refills the manager's mIds directly.
     */
    private NoRetweetsIdsManager mNoRetweetsIdsManager;

    private final long mAccountId;

    /**
     * Static, so it is shared by all instances; set after the initial sleep and cleared in the
     * result step.
     */
    public static boolean sRunning = false;

    protected NoRetweetsIdsLoadTask(NoRetweetsIdsManager owner, Context context, long accountId, boolean forceReload, NoRetweetsIdsManager.OnLoadedListener onLoadedListener) {
        super(context);
        mNoRetweetsIdsManager = owner;
        this.mAccountId = accountId;
        this.mForceReload = forceReload;
        this.mOnLoadedListener = onLoadedListener;
    }

    private boolean loadFromAPI() {

        final long start = System.currentTimeMillis();

        Twitter twitter = AccountUtil.getTwitterInstance(mContextRef.get());
        if (twitter == null) {
            return false;
        }

        try {
            // Cleared before fetching, so a failure partway leaves the set empty or partly filled
            // rather than holding the old ids.
            mNoRetweetsIdsManager.mIds.clear();

            for (long id : twitter.getNoRetweetsFriendships().getIDs()) {
                mNoRetweetsIdsManager.mIds.add(id);
            }
            DebugLog.logDebugElapsed("NoRetweetsIdsLoadTask.loadFromAPI: "+mNoRetweetsIdsManager.mIds.size()+" ids loaded [{elapsed}ms]", start);

            return true;

        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
        }

        // Reached only after a TwitterException has been logged; the exception is not stored in
        // mTwitterException.
        return false;
    }

    private boolean loadFromLocalCacheFile() {
        // Example: account 123 maps to no_retweets_ids_123.dat, the same name that
        // saveToLocalCacheFile and the manager write.
        String filename = NoRetweetsIdsManager.LOCAL_FILE_PREFIX + mAccountId + ".dat";
        return loadLocalCacheFile(filename);
    }

    private boolean loadLocalCacheFile(String filename) {

        final long start = System.currentTimeMillis();

        File cacheFile = TPUtil.getAccountCacheFile(mContextRef.get(), mAccountId, filename);
        if (cacheFile == null || !cacheFile.exists()) {
            DebugLog.logDebug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: file not found[" + filename + "]");
            return false;
        }

        // Checked after the existence test, so a forced reload deletes an existing cache and falls
        // through to the API.
        if (mForceReload) {
            // 強制リフレッシュする場合はキャッシュ削除
            DebugLog.logDebug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: 強制リロードモードなので削除する[" + filename + "]");
            cacheFile.delete();
            return false;
        }

        long elapsedSec = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000;
        // Example: a file last modified 200000 s ago is deleted and reloaded from the API, while
        // one 100000 s old is read.
        if (elapsedSec > 172800L) {
            // キャッシュファイルが有効期間（2日）を経過した場合は削除
            DebugLog.logDebug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsedSec + "s]");
            cacheFile.delete();
            return false;
        } else {
            DebugLog.logDebug("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: cache file [" + filename + "] elapsed[" + elapsedSec + "s]");
        }

        DataInputStream in = null;
        try {
            Stats.sLocalAccessingFiles++;

            in = new DataInputStream(new FileInputStream(cacheFile));
            int count = 0;
            // Each value is an 8-byte big-endian long as written by DataOutputStream in
            // saveLocalCacheFile; reading stops once available() reports no bytes left.
            mNoRetweetsIdsManager.mIds.clear();
            while (in.available() > 0) {
                long value = in.readLong();
                mNoRetweetsIdsManager.mIds.add(value);
                count++;
            }
            DebugLog.logDebugElapsed("NoRetweetsIdsLoadTask.loadFromLocalCacheFile: cache file loaded "+count+" ids [{elapsed}ms]", start);
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            // The set may then hold only the ids read so far, but failure is reported, so
            // doInBackground moves on to the API, which clears the set again.
            return false;
        } finally {
            if (in != null) {
                IoUtil.closeQuietly(in);
            }
            Stats.incClosedLocalAccessingFiles();
        }

        return true;
    }

    private boolean saveToLocalCacheFile() {
        String filename = NoRetweetsIdsManager.LOCAL_FILE_PREFIX + mAccountId + ".dat";
        return mNoRetweetsIdsManager.saveLocalCacheFile(filename, mContextRef.get(), mAccountId);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Twitterユーザがある程度切り替わる時間を見ておく
        SystemClock.sleep(200);

        sRunning = true;

        // A usable cache skips both the extra wait and the network request.
        if (loadFromLocalCacheFile()) {
            return true;
        }

        // キャッシュがなければAPIからID一覧を取得する
        SystemClock.sleep(1500);
        if (loadFromAPI()) {
            // The save result is ignored; a fetched list counts as success even when the cache
            // could not be written.
            saveToLocalCacheFile();
            return true;
        }

        // Null rather than false; the result step maps it to false for the listener.
        return null;
    }

    @Override
    protected void onPostExecuteWithContext(Boolean result, Context context) {
        mOnLoadedListener.onLoaded((result == null ? false : result));

        sRunning = false;
    }
}
