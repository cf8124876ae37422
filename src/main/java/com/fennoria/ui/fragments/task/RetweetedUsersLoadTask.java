/*
 * Loads the retweets of one status for a TimelineFragment and turns them into list rows and
 * per-user pages. The background step logs an analytics event, calls getRetweets, saves the raw
 * status data, and records the rate-limit status, including the one from a failed request before
 * rethrowing. The main-thread step drops results for a dead fragment or a superseded task and
 * stops the refresh indicator. It then either reports an error and clears the loading state, or
 * reflects the retweets into the list and adds pages through the activity.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRiaBase;
import com.fennoria.db.RawDataUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.usecase.TwitterLoadUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class RetweetedUsersLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Status>, TimelineFragment> {
    /**
     * Id of the status whose retweets are requested through getRetweets.
     */
    final long mTargetStatusId;

    public RetweetedUsersLoadTask(TimelineFragment fragment, long targetStatusId) {
        super(fragment);
        mTargetStatusId = targetStatusId;
    }

    /**
     * Gathers dump info for every returned status through TwitterLoadUtil and writes it with
     * RawDataUtil. The time spent gathering is logged.
     */
    private void saveToDatabase(Context context, ResponseList<twitter4j.Status> retweets) {
        long start = System.currentTimeMillis();

        // ステータス取得時の JSON ダンプ(PROF)
        ArrayList dumpInfoList = new ArrayList<>();
        TwitterLoadUtil.INSTANCE.gatherStatusDumpInfo(retweets, dumpInfoList);
        DebugLog.traceElapsed("dumpInfo gathered ["+dumpInfoList.size()+"] elapsed[{elapsed}ms]", start);

        RawDataUtil.saveRawData(context, dumpInfoList);
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment fragment, String... params) throws TwitterException {


        ResponseList<twitter4j.Status> result = null;
        // A missing PaneInfo returns null before any request, so onPostExecute shows the error
        // toast.
        if (fragment.getPaneInfo() == null) {
            return null;
        } else {
            try {
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

                // 実行
                long t = System.currentTimeMillis();
                result = twitter.getRetweets(mTargetStatusId);
                fragment.setLastTwitterRequestProfile("getRetweets", t);

                if (result == null) {
                    DebugLog.logInfo("result is null");
                } else {
                    // ステータス取得時の JSON ダンプ(PROF)
                    saveToDatabase(fragment.getActivity(), result);

                    // RateLimitStatus の保存
                    fragment.setLastRateLimitStatus(result.getRateLimitStatus());
                }
            } catch (TwitterException e) {
                // Twitter例外から RateLimitStatus を保存する
                fragment.setLastRateLimitStatus(e.getRateLimitStatus());
                // The exception is rethrown after the rate limit from the failed request is kept,
                // so the failure still leaves this method as an exception.
                throw e;
            }

            return result;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<twitter4j.Status> result, Context context, TimelineFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // A false return means another task has replaced this one, so neither the refresh
        // indicator nor the list is touched.
        if (!fragment.unsetCurrentTask(this)) {
            return;
        }

        if (result != null) {
            // The last-loaded time advances only on success, so a failed load does not count as a
            // refresh.
            fragment.mLastLoadedTime = System.currentTimeMillis();   // 更新日時
            DebugLog.logDebug(" LastLoadedTime updated["+ fragment.mLastLoadedTime+"] (RetweetedUsersLoadTask)");
        }

        // The refresh indicator is stopped on both success and failure.
        fragment.setSwipeRefreshLayoutRefreshing(false);

        if (result == null) {
            showCommonTwitterErrorMessageToast();

            // ロード中状態を解除する
            fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);
            return;
        }

        // 一覧反映
        fragment.reflectRetweetedUsersToList(result);

        // 該当ユーザ複数ページの作成
        FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();

        // Without the activity, the list still receives the retweets, but no pages are added and
        // no page-loaded notification is sent.
        if (fennoRiaActivity != null) {
            fennoRiaActivity.addPagesForRetweetedUsers(result);

            // ロード完了ページを通知
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
    }
}
