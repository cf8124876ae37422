/*
 * Loads the cached trends JSON for a TrendListFragment's tab in the background and decides on the
 * UI thread whether to show it or to reload from the network. The cache file's modification time
 * becomes the fragment's last load time. A missing cache, data older than 15 minutes or a failed
 * parse each schedule doReload through the fragment's handler after 100 ms.
 */
package com.fennoria.ui.fragments.task;

import com.fennoria.ui.fragments.TrendListFragment;

import java.io.File;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;

import twitter4j.Trends;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class TrendCacheFileLoadTask extends DialogAsyncTask<String, Void, String> {

    private final TrendListFragment mTrendListFragment;

    public TrendCacheFileLoadTask(TrendListFragment mTrendListFragment) {
        super();
        this.mTrendListFragment = mTrendListFragment;
    }

    @Override
    protected final String doInBackground(String... params) {
        String cacheName = null;
        if (mTrendListFragment.getPaneInfo() == null) {
            return null;
        }
        // The class's simple name serves as the tab id; when delayForTabLoad returns false, no
        // cache is read.
        String tabId = getClass().getSimpleName();
        if (!mTrendListFragment.delayForTabLoad(tabId)) {
            return null;
        }
        String cacheFilename = mTrendListFragment.getCacheFilename();
        if (cacheFilename != null){
            cacheName = mTrendListFragment.loadTabAccountCacheFile(cacheFilename);
        }
        if (cacheName == null) {
            return null;
        }
        File cacheFile = mTrendListFragment.getTabAccountCacheFile(cacheFilename);
        // The load time comes from the file's modification time, not the current time, so the age
        // check measures how old the cached data is.
        mTrendListFragment.mLastLoadedTime = cacheFile.lastModified();
        DebugLog.logDebug(" LastLoadedTime updated[" + mTrendListFragment.mLastLoadedTime + "] (TrendCacheFileLoadTask)");

        return cacheName;
    }

    @Override
    protected final void onPostExecute(String result) {
        // 経過時間チェック
        long elapsedSec = (System.currentTimeMillis() - mTrendListFragment.mLastLoadedTime) / 1000;
        DebugLog.logDebug("TrendCacheFileLoadTask: elapsed[" + elapsedSec + "sec]");
        // The limit is 900 s. A file written 16 minutes ago gives an elapsedSec of 960 and
        // triggers a reload, while one written 10 minutes ago gives 600 and is used.
        if (result == null || elapsedSec > 60 * 15) {        // キャッシュ期限は15分
            // nullの場合もそのまま次へ
            DebugLog.logDebug("TrendCacheFileLoadTask: done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする");
            // The reload is posted to the fragment's handler with a 100 ms delay rather than
            // called directly from onPostExecute.
            mTrendListFragment.mHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    mTrendListFragment.doReload();
                }
            }, 100);
            return;
        }
        DebugLog.logDebug("TrendCacheFileLoadTask: done : キャッシュファイルを採用する");
        try {
            // A parse failure is logged and schedules doReload 100 ms later.
            Trends trendsResult = TwitterObjectFactory.createTrends(result);
            mTrendListFragment.reflectTrendsToList(trendsResult);
        } catch (TwitterException ex) {
            DebugLog.logErrorWithException(ex);
            mTrendListFragment.mHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    mTrendListFragment.doReload();
                }
            }, 100);
        }
    }
}
