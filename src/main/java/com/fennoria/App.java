/*
 * Application class holding process-wide static state: LRU caches of statuses, users and direct
 * messages, per-account friend/follower and no-retweet managers created on demand, reply and DM
 * bookkeeping fields, and a shared typeface. Loading the class sets twitter4j HTTP system
 * properties. onCreate then sets logging and storage names, sets up Fabric, Realm and DeployGate,
 * records the locale and memory class, and logs startup timings from sStartedAt. onTerminate
 * closes the log stream and stops user stream sync.
 */
package com.fennoria;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.widget.TextView;

import com.deploygate.sdk.DeployGate;
import com.deploygate.sdk.DeployGateCallback;
import com.fennoria.util.FriendFollowerIdsManager;
import com.fennoria.util.NoRetweetsIdsManager;
import com.fennoria.util.PerfLogManager;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.LogConfig;
import jp.quasatro.util.StorageDirs;

import twitter4j.Status;
import twitter4j.User;
import twitter4j.DirectMessage;

public class App extends AppDRBase {

    static {
        System.setProperty("twitter4j.http.useSSL", "true");

        // Failed HTTP requests get one retry, five seconds later.
        System.setProperty("twitter4j.http.retryCount", "1");
        System.setProperty("twitter4j.http.retryIntervalSecs", "5");
    }

    //
    // static variables
    //

    public static Locale sDefaultLocale;

    /**
     * Set when the class loads. onCreate measures the time since then and resets it, so later
     * startup logs measure from onCreate.
     */
    public static long sStartedAt = System.currentTimeMillis();

    /** ステータスキャッシュ */
    private static final int STATUS_CACHE_SIZE = 500;
    /**
     * None of these caches overrides sizeOf, so each limit counts entries: up to 500 statuses here
     * before the least recently used one is evicted.
     */
    public static final LruCache<Long, Status> sStatusCache
                = new LruCache<>(STATUS_CACHE_SIZE);

    /** ユーザ情報キャッシュ */
    private static final int USER_CACHE_SIZE = 5;
    public static final LruCache<Long, User> sUserCacheByUserId
                = new LruCache<>(USER_CACHE_SIZE);

    /** ユーザ情報キャッシュ */
    private static final int USER_SCREEN_NAME_CACHE_SIZE = 10;
    public static final LruCache<String, User> sUserCacheByScreenName
                = new LruCache<>(USER_SCREEN_NAME_CACHE_SIZE);

    /** DM用ステータスキャッシュ */
    private static final int DM_CACHE_SIZE = 100;
    public static final LruCache<Long, DirectMessage> sDMCache
                = new LruCache<>(DM_CACHE_SIZE);

    // DMの送信者と受信者 (Twitter4JUtil.loadDMUsers)
    public static final LruCache<Long, User> sDMUserCache = new LruCache<>(200);

    /** ステータスID(ミュート)キャッシュ */
    private static final int MUTE_CACHE_SIZE = 100;
    public static final LruCache<Long, Boolean> sMuteStatusIdCache
                = new LruCache<>(MUTE_CACHE_SIZE);


    /** アカウントごとのFriend/Follower ID管理クラス。アカウントIDから検索する。 */
    public static final LongSparseArray<FriendFollowerIdsManager> sFriendFollowerIdsManagersForAccountId
            = new LongSparseArray<>(5);

    /** アカウントごとのnoRTs指定ID管理クラス */
    public static final LongSparseArray<NoRetweetsIdsManager> sNoRetweetsIdsManagersForAccountId
            = new LongSparseArray<>(5);

    /**
     * アカウントID指定でFriendFollowerIdsManagerを取得（自動生成）
     * @param accountId アカウントID
     * @return  FriendFollowerIdsManagerを返す
     */
    public static FriendFollowerIdsManager getFriendFollowerIdsManagers(long accountId) {
        // Creates a manager when the array holds none for this account id, and passes it to put().
        FriendFollowerIdsManager manager = sFriendFollowerIdsManagersForAccountId.get(accountId);
        if (manager == null) {
            manager = new FriendFollowerIdsManager();
            sFriendFollowerIdsManagersForAccountId.put(accountId, manager);
        }
        return manager;
    }

    /**
     * アカウントID指定でNoRetweetsIdsManagerを取得（自動生成）
     * @param accountId アカウントID
     * @return  NoRetweetsIdsManagerを返す
     */
    public static NoRetweetsIdsManager getNoRetweetsIdsManager(long accountId) {
        NoRetweetsIdsManager manager = sNoRetweetsIdsManagersForAccountId.get(accountId);
        if (manager == null) {
            manager = new NoRetweetsIdsManager();
            sNoRetweetsIdsManagersForAccountId.put(accountId, manager);
        }
        return manager;
    }

    /**
     * タイムラインデータからno-rtsなユーザのRetweetを除去する
     * @param statuses  対象のタイムライン
     * @param accountId アカウントID
     */
    public static void removeRetweetsInNoRetweetsIds(List<Status> statuses, long accountId) {

        NoRetweetsIdsManager manager = App.getNoRetweetsIdsManager(accountId);

        int removedCount = 0;
        // Removes from the caller's list in place, so the list must support remove. After a
        // removal, i steps back so the element shifted into slot i is checked next. For example,
        // with [muted RT, B], index 0 is removed, i becomes -1 and then 0, which now holds B.
        for (int i=0;i<statuses.size();++i) {
            Status status = statuses.get(i);
            // Only retweets are dropped, and original tweets by the same user stay. getUser here
            // is the account that retweeted.
            if (status.isRetweet() && manager.isMuting(status.getUser().getId())) {
                DebugLog.logDebug("removeRetweetsInNoRetweetsIds, remove by rt-muting user[@" + status.getUser().getScreenName() + "]");
                statuses.remove(i);
                ++removedCount;
                --i;    // retry
            }
        }
        DebugLog.logDebug("removeRetweetsInNoRetweetsIds, accout[" + accountId + "], result[" + statuses.size() + "], removed[" + removedCount + "]");
    }


    /**
     * リプライの先頭ステータスID
     */
    public static long sReplyTopStatusId = -1;
    /** 親ステータス読み込み日時 */
    public static long sReplyTopStatusLoadedTime = 0;

    /**
     * DMの先頭データID
     */
    public static long sDMTopDataId = -1;
    /** DM読み込み日時 */
    public static long sDMTopMessageLoadedTime = 0;

    /** 次回のDB読み込み後にリプライを強制的に再取得させるためのフラグ */
    public static boolean sForceReloadReplyAfterNextDBLoad = false;

    /** 次回のDB読み込み後にDMを強制的に再取得させるためのフラグ */
    public static boolean sForceReloadDMAfterNextDBLoad = false;

    public static PerfLogManager sPerfLogManager = new PerfLogManager();

    /**
     * Default until onCreate replaces it with ActivityManager's per-app heap limit in megabytes.
     */
    public static int sMemoryClass = 192;

    public static int sHomeCount = 0;

    /**
     * Null means setAppTypeface leaves views unchanged.
     */
    public static Typeface sTypeface = null;

    /**
     * 全キャッシュのクリア
     */
    public static void clearAllCache() {
        // Only the six LRU caches are emptied; the per-account managers and the reply/DM fields
        // keep their values.
        sStatusCache.evictAll();
        sUserCacheByUserId.evictAll();
        sUserCacheByScreenName.evictAll();
        sDMCache.evictAll();
        sDMUserCache.evictAll();
        sMuteStatusIdCache.evictAll();
    }

    /**
     * Caches the tweet, then walks its in-reply-to chain through the cache, putting each cached
     * ancestor again so the conversation stays recently used. The walk stops at the first ancestor
     * not in the cache, at an id that is not positive, or after 100 steps. For example, if C
     * replies to B and B to A, and B and A are both cached, both are refreshed and the walk ends
     * at A's own reply id.
     */
    public static void saveTweetStatuses(Status tweet) {
        sStatusCache.put(tweet.getId(), tweet);

        long lastStatusId = tweet.getInReplyToStatusId();
        int limit = 0;
        while (limit < 100 && lastStatusId > 0) {
            Status status = sStatusCache.get(lastStatusId);
            if (status == null) {
                // no cache
                break;
            }

            // cache
            sStatusCache.put(status.getId(), status);

            lastStatusId = status.getInReplyToStatusId();
            ++limit;
        }
    }

    /**
     * 設定済みの Typeface を TextView に適用する
     */
    public static void setAppTypeface(TextView view) {
        if (App.sTypeface != null) {
            view.setTypeface(App.sTypeface);
        }
    }

    //
    // The major classes's sequence numbers
    //

    public static int sActivitySequenceNumber = 0;


    @Override
    public void onCreate() {
        // log config
        LogConfig.appName = "FennoRia";
        LogConfig.logFileName = "log_classic.txt";

        // storage config
        StorageDirs.appDirName = "FennoRia";
        StorageDirs.downloadDirName = "download";

        DebugLog.setContext(this);

        //
        // Fabric
        //
        FabricCompat.setupFabric(this);

        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] fabric setup done", sStartedAt);

        // super.onCreate runs only after the log and storage names are set and Fabric is set up.
        super.onCreate();

        DebugLog.logInfo("App.onCreate");

        // install realm
        Realm.init(this);


        // elapsedFromClicked is the time from class load to this point. Resetting sStartedAt makes
        // the later elapsed logs relative to here.
        long elapsedFromClicked = System.currentTimeMillis() - sStartedAt;
        sStartedAt = System.currentTimeMillis();
        DebugLog.logInfoElapsed("startupseq[{elapsed}ms][" + elapsedFromClicked + "ms] App#onCreate() start [" + android.os.Process.myPid() + "]", sStartedAt);

        // install DeployGate
        DeployGate.install(this,
                new DeployGateCallback() {
                    @Override
                    public void onInitialized(boolean registered) {
                        DebugLog.logDebug("DeployGate initialized");
                    }

                    // Status and update notifications are ignored; only initialization is logged.
                    @Override
                    public void onStatusChanged(boolean shouldSuspend, boolean installedManually, final String installerPackageName, boolean installerVersionRequired) {
                    }

                    @Override
                    public void onUpdateAvailable(final int versionCodeToUpdate, final String name, final int sizeInBytes) {
                    }
                }, true);

        sDefaultLocale = Locale.getDefault();

        sMemoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms][" + elapsedFromClicked + "ms] App#onCreate() done", sStartedAt);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so this cleanup does not run on
        // production devices.
        super.onTerminate();
        DebugLog.logDebug("onTerminate");
        DebugLog.closeStream();

        UserStreamManager.stopSync();
    }

}
