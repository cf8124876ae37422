/*
 * Runs a Twitter search for the query given at construction and applies the results to a
 * SearchTimelineFragment. The background step records analytics, request timing and rate-limit
 * state on the fragment. It then starts a separate lookup task for the ids of tweets whose
 * effective status carries exactly one media entity. The UI step proceeds only while the fragment
 * is alive, its account is unchanged and it still holds this task as current. It then updates the
 * load time, optionally filters retweets, merges the tweets together with the next-page query, and
 * restores the save/delete button, focus and follow-up loading.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.NewDataReflector;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Twitterの検索タイムライン更新タスク.
 *
 * */
public class SearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, QueryResult, SearchTimelineFragment> {
    /**
     * Fixed at construction and sent as is to twitter.search.
     */
    final Query mQuery;

    public SearchTask(SearchTimelineFragment fragment, Query query) {
        super(fragment);
        this.mQuery = query;
    }

    @Override
    protected QueryResult doInBackgroundWithInstanceFragment(Twitter twitter, SearchTimelineFragment fragment, String... params) throws TwitterException {
        try {
            // The analytics event is skipped when the fragment has no pane info, since the pane
            // type forms the content path.
            if (fragment.getPaneInfo() != null) {
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneInfo().type);
            }

            // The start time is taken just before the request so that setLastTwitterRequestProfile
            // records the duration of the search call.
            long startTime = System.currentTimeMillis();
            QueryResult result = twitter.search(mQuery);
            fragment.setLastTwitterRequestProfile("search", startTime);

            if (result == null) {
                DebugLog.logInfo("result is null");
            } else {
                fragment.setLastRateLimitStatus(result.getRateLimitStatus());

                // 一括lookup対象としてidを格納する
                ArrayList<Long> multiImageStatusIds = new ArrayList<>();
                for (twitter4j.Status tweet : result.getTweets()) {
                    // For a retweet the media test uses the retweeted status, but the next
                    // statement adds tweet.getId(), the id of the listed tweet itself.
                    twitter4j.Status target = tweet.isRetweet() ? tweet.getRetweetedStatus() : tweet;
                    // Only exactly one media entity qualifies; tweets with zero, two or more are
                    // not added.
                    if (target.getMediaEntities().length == 1) {
                        multiImageStatusIds.add(tweet.getId());     // RTであっても元のステータスIDを格納する
                    }
                }
                DebugLog.traceWithCaller("追加lookup対象ツイート:[" + multiImageStatusIds.size() + "]");
                // The lookup task is created only for a non-empty list and is started with
                // parallelExecute, separately from this task's own completion.
                if (multiImageStatusIds.size() > 0) {
                    // 非同期での追加読み込みを開始する
                    new LookupTweetForMultiImageTask(fragment, multiImageStatusIds).parallelExecute();
                }
            }
            return result;

        } catch (TwitterException e) {
            // Rate-limit info carried by the failure is stored before rethrowing, so the
            // fragment's quota state is updated even when the search fails.
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(QueryResult result, Context context, SearchTimelineFragment fragment) {
        // Both guards must pass before the fragment is touched. A dead fragment or a switched
        // account discards the result, and a false return from unsetCurrentTask means this task is
        // no longer the fragment's current one.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (!fragment.unsetCurrentTask(this)) return;

        if (result != null) {
            fragment.mLastLoadedTime = System.currentTimeMillis();
            DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (SearchTask)");
        }

        // A null result shows the shared error toast but still falls through to clear the refresh
        // indicator and re-enable the button.
        if (result == null) {
            showCommonTwitterErrorMessageToast();
        }

        fragment.setSwipeRefreshLayoutRefreshing(false);

        if (result != null) {
            List<twitter4j.Status> tweets = result.getTweets();
            List<twitter4j.Status> filtered;
            // Retweet filtering applies only when the pane type supports first-RT-only mode and
            // the fragment has that mode switched on; otherwise the tweets pass unchanged.
            if (PaneInfo.isFirstRTOnlyModeAvailable(fragment.getPaneType()) && fragment.mShowFirstRTOnlyMode) {
                filtered = fragment.removeNonFirstRTs(tweets);
            } else {
                filtered = tweets;
            }
            NewDataReflector reflector = new NewDataReflector(fragment);
            // nextQuery() is handed to the reflector together with the tweets, which lets the
            // following page be requested from it.
            reflector.reflectNewDataToList(filtered, null, result.nextQuery());
        }

        // ボタンのdisable解除
        View view = fragment.getView();
        // All remaining UI work, including the page-loaded callback and the analytics dispatch, is
        // skipped when the fragment has no view.
        if (view != null) {
            Button button = (Button) view.findViewById(R.id.search_save_delete_button);
            if (button != null) {
                button.setEnabled(true);
                // The button label follows whether a saved search is selected: delete when one is,
                // save otherwise.
                if (fragment.mLastSelectedSavedSearch != null) {
                    button.setText(R.string.search_delete_button);
                } else {
                    button.setText(R.string.search_save_button);
                }
            }

            FennoRiaBase fennoRiaBase = fragment.getFennoRiaActivity();
            if (fennoRiaBase != null) {
                fennoRiaBase.onFennoRiaPageLoaded();
            }

            // フォーカスを明示的にセットする
            fragment.mRecyclerView.requestFocus();

            // Reply-top loading starts only after a successful search, and only when
            // getFennoRiaType() is 0.
            if (result != null && fennoRiaBase != null && fennoRiaBase.getFennoRiaType() == 0) {
                fragment.startNewReplyTopDataLoadTaskIfTimeHasElapsed();
            }
            TPUtil.dispatchGATracker();
        }
    }
}
