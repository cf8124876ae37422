/*
 * Searches Twitter users for a fixed query and page number and hands the list to a
 * SearchUserTimelineFragment. The background step records analytics, request timing and rate-limit
 * state. It returns null when the response is missing or the fragment's current job has stopped.
 * The UI step drops stale results, updates the load time and exits early when the activity is gone
 * or in the background. Otherwise it shows an error toast for null, stops the refresh indicator
 * and passes the result, query and page to the fragment.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.SearchUserTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Twitterのユーザー検索タスク.
 *
 * */
public class SearchUserTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>, SearchUserTimelineFragment> {
    private final String mQuery;
    private final int mPage;

    public SearchUserTask(SearchUserTimelineFragment fragment, String query, int page) {
        super(fragment);
        this.mQuery = query;
        this.mPage = page;
    }

    @Override
    protected ResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, SearchUserTimelineFragment fragment, String... params) throws TwitterException {
        try {
            ResponseList<User> result = null;
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneInfo().type);

            long startTime = System.currentTimeMillis();
            ResponseList<User> twitterResponse = twitter.searchUsers(mQuery, mPage);
            fragment.setLastTwitterRequestProfile("searchUsers", startTime);

            if (twitterResponse == null) {
                DebugLog.logInfo("result is null");
            } else if (!fragment.isCurrentJobRunning()) {
                DebugLog.logInfo("task canceled");
            } else {
                fragment.setLastRateLimitStatus(twitterResponse.getRateLimitStatus());
                result = twitterResponse;
            }
            return result;

        } catch (TwitterException e) {
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<User> result, Context context, SearchUserTimelineFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (!fragment.unsetCurrentTask(this)) return;

        if (result != null) {
            fragment.mLastLoadedTime = System.currentTimeMillis();
            DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (SearchUserTask)");
        }

        FennoRiaBase fennoRiaBase = fragment.getFennoRiaActivity();
        // This return comes before the refresh indicator is cleared and before the data is passed
        // on, so an activity in the background gets neither.
        if (fennoRiaBase == null || !fennoRiaBase.mIsForeground) {
            // バックグラウンド
            DebugLog.logWarn("バックグラウンドなので終了する");
            return;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        }
        fragment.setSwipeRefreshLayoutRefreshing(false);
        // Called even for a null result; the fragment receives the query and page number alongside
        // the list.
        fragment.reflectNewUserDataToList(result, mQuery, mPage);
        fennoRiaBase.onFennoRiaPageLoaded();
        TPUtil.dispatchGATracker();
    }
}
