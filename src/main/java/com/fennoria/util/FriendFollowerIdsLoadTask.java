/*
 * Loads the friend and follower ID sets of one account into a shared FriendFollowerIdsManager on a
 * background thread, then reports the outcome through the listener. doInBackground waits 1.5
 * seconds and tries the per-account cache files first. Only when a file is missing, stale, deleted
 * by a forced reload or unreadable does it fetch from the API and write both files back.
 * loadFromAPI and loadLocalCacheFile clear and refill the manager's two sets directly, so those
 * sets are the state the task shares with the manager. The static sRunning flag is set after the
 * delay and reset after the listener has run.
 */
package com.fennoria.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.debug.Stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class FriendFollowerIdsLoadTask extends MyTwitterAsyncTask<Void, Void, Boolean> {
    private final long mAccountId;
    /**
     * When true, an existing cache file is deleted instead of read, so the run always goes to the
     * API and then rewrites the cache.
     */
    private final boolean mForceReload;
    /**
     * Target whose mFriendsIds and mFollowersIds sets this task clears and fills.
     */
    private FriendFollowerIdsManager mFriendFollowerIdsManager;
    private final FriendFollowerIdsManager.OnLoadedListener mOnLoadedListener;

    protected FriendFollowerIdsLoadTask(FriendFollowerIdsManager friendFollowerIdsManager, Context context, long accountId, boolean forceReload, FriendFollowerIdsManager.OnLoadedListener onLoadedListener) {
        super(context);
        mFriendFollowerIdsManager = friendFollowerIdsManager;
        mAccountId = accountId;
        mForceReload = forceReload;
        mOnLoadedListener = onLoadedListener;
    }

    /**
     * Returns true on a cache hit or a successful fetch, and null when the API path fails;
     * onPostExecuteWithContext turns null into false.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        
        // 少し待ってから開始する
        SystemClock.sleep(1500);
        
        // Set only after the sleep, so during the first 1.5 seconds a task already started is not
        // visible through this flag.
        sRunning = true;

        //--------------------------ローカルのキャッシュファイルから読み込んでみる

        if (loadFromLocalCacheFile()) {
            // A cache hit returns here, so the API is not called and the files are not rewritten.
            return true;
        }

        if (!loadFromAPI()) {
            // Null rather than false marks the API failure for onPostExecuteWithContext.
            return null;
        }

        //--------------------------取得できたのでローカルに保存

        saveToLocalCacheFile();

        // The save result is ignored; a failed write only means the next run goes to the API
        // again.
        return true;
    }

    /**
     * Reads the own profile for the two counts, refuses when their sum is over the manager's
     * limit, then pages through the friend IDs and the follower IDs into the manager's sets.
     */
    private boolean loadFromAPI() {

        // All three elapsed-time logs measure from this one start, so each figure is cumulative.
        final long startMs = System.currentTimeMillis();

        //--------------------------自分のプロファイル情報を取得してフレンド・フォロワー数を求める

        Twitter twitter = AccountUtil.getTwitterInstance(mContextRef.get());
        if (twitter == null) {
            // Returns before any set is cleared, so previously loaded IDs stay in place.
            return false;
        }

        int totalFriendCount = 0;
        int totalFollowerCount = 0;
        try {
            User myself = twitter.showUser(mAccountId);

            DebugLog.logDebugElapsed("FriendFollowerIdsLoadTask.loadFromAPI: profile loaded[{elapsed}ms]", startMs);
            totalFriendCount = myself.getFriendsCount();
            totalFollowerCount = myself.getFollowersCount();

            // Example: 40,000 friends plus 35,000 followers is 75,000, which is over 70,000, so
            // the method returns false with the sets untouched and no cache is written.
            if ((totalFriendCount + totalFollowerCount) > FriendFollowerIdsManager.FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX) {
                DebugLog.logWarn("FriendFollowerIdsLoadTask.loadFromAPI: \u30d5\u30a9\u30ed\u30fc\u30fb\u30d5\u30a9\u30ed\u30ef\u30fc\u6570\u306e\u5408\u8a08\u304c\u4e0a\u9650\u3092\u8d85\u3048\u3066\u3044\u308b\u306e\u3067\u53d6\u5f97\u3057\u307e\u305b\u3093 follow[" + totalFriendCount + "], follower[" + totalFollowerCount + ", max[" + FriendFollowerIdsManager.FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX + "]");
                return false;
            }

            //--------------------------フレンド一覧を取得する

            {
                // Cleared before paging so that IDs from an earlier load do not survive the
                // reload.
                mFriendFollowerIdsManager.mFriendsIds.clear();

                // A cursor of -1 asks the API for the first page.
                long nextCursor = -1;
                // 最大15ページまで取得する
                for (int i = 0; i < 15; i++) {
                    // 指定したidのユーザーがフォローしているユーザーのIDを取得する
                    IDs ids = twitter.getFriendsIDs(mAccountId, nextCursor);
                    for (long id : ids.getIDs()) {
                        mFriendFollowerIdsManager.mFriendsIds.add(id);
                    }

                    nextCursor = ids.getNextCursor();
                    // A cursor of 0 means there are no more pages. Independently of that, the loop
                    // stops after 15 pages, so a longer list is cut off at that point.
                    if (nextCursor <= 0) {
                        break;  // 次項目はなし
                    }
                }
                DebugLog.logDebugElapsed("FriendFollowerIdsLoadTask.loadFromAPI: friends ids loaded[{elapsed}ms]", startMs);
            }

            //--------------------------フォロワー一覧を取得する

            {
                mFriendFollowerIdsManager.mFollowersIds.clear();

                // Same paging scheme as the friends block: start at cursor -1, stop at a
                // non-positive cursor or after 15 pages.
                long nextCursor = -1;
                // 最大15ページまで取得する
                for (int i = 0; i < 15; i++) {
                    // 指定したidのユーザーをフォローしているユーザーのIDを取得する
                    IDs ids = twitter.getFollowersIDs(mAccountId, nextCursor);
                    for (long id : ids.getIDs()) {
                        mFriendFollowerIdsManager.mFollowersIds.add(id);
                    }

                    nextCursor = ids.getNextCursor();
                    if (nextCursor <= 0) {
                        break;  // 次項目はなし
                    }
                }
                DebugLog.logDebugElapsed("FriendFollowerIdsLoadTask.loadFromAPI: followers ids loaded[{elapsed}ms]", startMs);
            }
            return true;
        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
            return false;
        }
    }

    /**
     * Both files must load. Because && short-circuits, the followers file is not read, and not
     * deleted by the force or age checks, when the friends file fails.
     */
    private boolean loadFromLocalCacheFile() {
        // フレンド
        return loadLocalCacheFile(true, "friends_" + mAccountId + ".dat")
                && loadLocalCacheFile(false, "followers_" + mAccountId + ".dat");
    }

    /**
     * Replaces one set with the contents of a cache file made of consecutive 8-byte longs as
     * written by DataOutputStream, with no header. A file that is missing, forced away, too old or
     * unreadable makes this return false.
     */
    private boolean loadLocalCacheFile(boolean isFriends, String filename) {

        final long startMs = System.currentTimeMillis();

        File file = TPUtil.getAccountCacheFile(mContextRef.get(), mAccountId, filename);
        if (file == null || (!file.exists())) {
            DebugLog.logDebug("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: file not found[" + filename + "]");
            return false;
        }

        if (mForceReload) {
            // 強制リロードモードなので消して終わる
            DebugLog.logDebug("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: \u5f37\u5236\u30ea\u30ed\u30fc\u30c9\u30e2\u30fc\u30c9\u306a\u306e\u3067\u524a\u9664\u3059\u308b[" + filename + "]");
            file.delete();
            return false;
        }

        // 単位（秒）
        // - 数日程度
        long elapsedTime = (System.currentTimeMillis() - file.lastModified()) / 1000;
        // The age is in seconds, and 2 * 24 * 3600 is 172,800, or two days. Example: a file
        // modified 50 hours ago is 180,000 seconds old, so it is deleted and the API is used.
        if (elapsedTime > (2 * 24 * 3600)) {
            DebugLog.logDebug("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: \u30ad\u30e3\u30c3\u30b7\u30e5\u30d5\u30a1\u30a4\u30eb\u304c\u6570\u65e5\u7d4c\u904e\u3057\u3066\u3044\u308b\u306e\u3067\u524a\u9664\u3059\u308b[" + filename + "] elapsed[" + elapsedTime + "s]");
            file.delete();
            return false;
        }

        DebugLog.logDebug("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: cache file [" + filename + "] elapsed[" + elapsedTime + "s]");

        DataInputStream dis = null;
        try {
            // Incremented before the stream is opened; the finally block pairs it with
            // incClosedLocalAccessingFiles even when opening throws.
            Stats.sLocalAccessingFiles++;
            dis = new DataInputStream(new FileInputStream(file));
            int count = 0;
            if (isFriends) {
                // フレンドの読み込み
                mFriendFollowerIdsManager.mFriendsIds.clear();
                // Reads until no bytes remain. A length that is not a multiple of 8 makes readLong
                // throw, which the catch below turns into false after part of the set has been
                // filled.
                while (dis.available() > 0) {
                    mFriendFollowerIdsManager.mFriendsIds.add(dis.readLong());
                    count++;
                }
            } else {
                // フォロワーの読み込み
                mFriendFollowerIdsManager.mFollowersIds.clear();
                while (dis.available() > 0) {
                    mFriendFollowerIdsManager.mFollowersIds.add(dis.readLong());
                    count++;
                }
            }
            DebugLog.logDebugElapsed("FriendFollowerIdsLoadTask.loadFromLocalCacheFile: " + (isFriends ? "friends" : "followers") + " cache file loaded " + count + " ids [{elapsed}ms]", startMs);

        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            return false;
        } finally {
            if (dis != null) {
                IoUtil.closeQuietly(dis);
            }
            Stats.incClosedLocalAccessingFiles();
        }

        return true;
    }

    /**
     * Writes friends, then followers. The followers file is not written when the friends write
     * fails.
     */
    private boolean saveToLocalCacheFile() {
        // フレンド
        return saveLocalCacheFile(true, "friends_" + mAccountId + ".dat")
            && saveLocalCacheFile(false, "followers_" + mAccountId + ".dat");
    }

    /**
     * Writes one set as consecutive longs, the format that loadLocalCacheFile reads back. Returns
     * false when no file location is available or a write fails.
     */
    private boolean saveLocalCacheFile(boolean isFriends, String filename) {

        final long startMs = System.currentTimeMillis();

        DebugLog.logDebug("FriendFollowerIdsLoadTask.saveLocalCacheFile: file[" + filename + "]");

        File file = TPUtil.getAccountCacheFile(mContextRef.get(), mAccountId, filename);
        if (file == null) {
            DebugLog.logDebug("FriendFollowerIdsLoadTask.saveLocalCacheFile: cannot save[" + filename + "]");
            return false;
        }
        
        if (file.exists()) {
            // Deleted first so the new contents are written to a fresh file.
            file.delete();
        }
        // Creates the account's cache directory if needed, since FileOutputStream does not create
        // parent directories.
        file.getParentFile().mkdirs();

        DataOutputStream dos = null;
        try {
            Stats.sLocalAccessingFiles++;
            dos = new DataOutputStream(new FileOutputStream(file));
            int count = 0;
            if (isFriends) {
                // フレンドの保存
                for (Long id : mFriendFollowerIdsManager.mFriendsIds) {
                    dos.writeLong(id);
                }
                count = mFriendFollowerIdsManager.mFriendsIds.size();
            } else {
                // フォロワーの保存
                for (Long id : mFriendFollowerIdsManager.mFollowersIds) {
                    dos.writeLong(id);
                }
                count = mFriendFollowerIdsManager.mFollowersIds.size();
            }
            DebugLog.logDebugElapsed("FriendFollowerIdsLoadTask.saveLocalCacheFile: " + (isFriends ? "friends" : "followers") + " cache file saved " + count + " ids [{elapsed}ms]", startMs);

            IoUtil.closeQuietly(dos);
            // Set to null after the normal close so that the finally block does not close it a
            // second time.
            dos = null;
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            if (dos != null) {
                IoUtil.closeQuietly(dos);
                dos = null;
            }
            // The partial file is removed because loadLocalCacheFile would otherwise accept a
            // truncated file whose length is a multiple of 8 as a valid cache.
            file.delete();
            return false;
        } finally {
            if (dos != null) {
                IoUtil.closeQuietly(dos);
            }
            Stats.incClosedLocalAccessingFiles();
        }
        return true;
    }

    /**
     * Shared by every task instance. It is true from just after the start delay until the listener
     * of that task has been called.
     */
    public static boolean sRunning = false;
    @Override
    protected void onPostExecuteWithContext(Boolean result, Context context) {
        // Null comes only from a failed API path; the listener always receives a plain boolean.
        if (result == null) {
            result = false; // API取得失敗
        }
        mOnLoadedListener.onLoaded(result);

        sRunning = false;
    }
}
