/*
 * Fills a lists timeline from its on-disk cache. In the background, after delayForTabLoad, it
 * reads the pane's cache file and sets f.mLastLoadedTime to the file's modification time. It then
 * parses the file as a JSON array of strings, each holding one UserList. On the main thread a null
 * result schedules a single refresh after 100 ms. Otherwise the lists go to
 * addNewUserListDataToList, the adapter is notified and onFennoRiaPageLoaded runs.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.UserList;

/**
 * リスト一覧のキャッシュ読み込みタスク
 */
public class ListsCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, List<UserList>, ListsTimelineFragment> {

    private final PaneInfo mPaneInfo;

    public ListsCacheFileLoadTask(ListsTimelineFragment f, Context context, PaneInfo pi) {
        super(f);
        mPaneInfo = pi;
    }

    @Override
    protected List<UserList> doInBackgroundFragment(ListsTimelineFragment f, String... params) {
        ArrayList<UserList> statuses = null;

        // Missing pane info or activity leaves the result null, which leads to the refresh path.
        if (mPaneInfo != null && f.getFennoRiaActivity() != null) {
            // キャッシュ読み込みまでの遅延
            if (!f.delayForTabLoad(this.getClass().getSimpleName())) {
                // Returns null when delayForTabLoad reports false. If onPostExecute then runs,
                // that null also schedules a refresh.
                return null;
            }

            String fileName = mPaneInfo.getCacheFilename();
            if (fileName != null) {

                // 読み込み
                String result = f.loadTabAccountCacheFile(fileName);
                if (result != null) {
                    // 先にキャッシュファイルのタイムスタンプで最終読み込み日時を更新しておく
                    f.mLastLoadedTime = f.getTabAccountCacheFile(fileName).lastModified();
                    DebugLog.logDebug(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (ListsCacheFileLoadTask)");


                    // 戻り値を準備
                    statuses = new ArrayList<>();
                    try {
                        // JSONArrayからUserList生成
                        final JSONArray json = new JSONArray(result);

                        long elapsed = System.currentTimeMillis();
                        int size = json.length();
                        for (int i = 0; i < size; i++) {
                            // Each array element is itself a JSON string that is parsed into one
                            // UserList.
                            String str = json.getString(i);
                            try {
                                // A bad element is skipped and the rest are kept. Example: 10
                                // elements with 1 bad gives 9 lists.
                                statuses.add(TwitterObjectFactory.createUserList(str));
                            } catch (TwitterException e) {
                                DebugLog.logInfoWithException(e.getMessage(), e);
                                // skip
                            }
                        }
                        DebugLog.logDebugElapsed("ListsCacheFileLoadTask, TwitterObjectFactory: {elapsed}ms ["
                                + size + "items]", elapsed);

                    } catch (JSONException e) {
                        DebugLog.logInfoWithException(e.getMessage(), e);
                        // A malformed array discards everything, so onPostExecute falls back to a
                        // refresh.
                        statuses = null;
                    }
                }
            }
        }
        return statuses;
    }

    /**
     * 非同期処理の終了後に呼び出されます.
     */
    @Override
    protected void onPostExecuteWithContextFragment(final List<UserList> result, Context activity, final ListsTimelineFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // The value is in seconds. Example: 90000 ms since the cache file's modification time
        // gives 90. It is only logged.
        long elapsedMs = (System.currentTimeMillis() - f.mLastLoadedTime) / 1000;
        if (result != null) {
            DebugLog.logDebug("ListsCacheFileLoadTask: elapsed[" + elapsedMs + "sec]");
        }

        // Only null triggers the refresh. An empty, non-null list goes to the else branch and adds
        // nothing.
        if (result == null) {
            // 読み込み失敗ならそのまま自動更新に任せる
            DebugLog.logDebug("ListsCacheFileLoadTask: done : キャッシュファイルがないので自動ロードする");

            // 一回だけのリフレッシュをスケジュール
            f.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The refresh indicator is shown before onRefresh starts the reload.
                    f.setSwipeRefreshLayoutRefreshing(true);
                    f.onRefresh();
                }
            }, 100L);
        } else {

            f.addNewUserListDataToList(result, 0);

            if (f.mAdapter != null) {
                f.mAdapter.notifyDataSetChanged();
            }

            final FennoRiaBase tpa = f.getFennoRiaActivity();
            if (tpa != null) {
                tpa.onFennoRiaPageLoaded();
            }
        }
    }
}
