/*
 * Loads a pane's Twitter lists in the background and shows them in a ListsTimelineFragment. The
 * background step picks the request by pane type (the user's own lists or their subscriptions),
 * and uses the signed-in user when the pane has no screen name. If a result arrives while the
 * fragment's job is still running, it saves the raw JSON to the pane's cache file and records the
 * rate-limit status. The post-execute step drops the result if the fragment is gone, the account
 * changed or this task is no longer current. Otherwise it stamps the load time and, only while the
 * activity is in the foreground, clears the shown rows and rebuilds them.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.UserList;

public class UserListsLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>, ListsTimelineFragment> {

    public UserListsLoadTask(ListsTimelineFragment fragment) {
        super(fragment);
    }

    /**
     * Runs off the UI thread and returns the lists only when a result arrived and the fragment's
     * current job is still running; in every other case it returns null.
     */
    @Override
    protected ResponseList<UserList> doInBackgroundWithInstanceFragment(Twitter twitter, ListsTimelineFragment fragment, String... strings) throws TwitterException {
        try {
            ResponseList<UserList> listList = null;

            // The analytics event is sent before the request, so it is logged even when the
            // request fails.
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

            PaneInfo paneInfo = fragment.getPaneInfo();

            String screenName = paneInfo.getParam("SCREEN_NAME");
            if (screenName == null) {
                // 設定が見つからない場合は自分を対象とする
                screenName = twitter.getScreenName();
            }


            FragmentActivity activity = fragment.getActivity();

            // Start time of the request, handed with the endpoint name to
            // setLastTwitterRequestProfile after the call returns.
            long requestStartTime = System.currentTimeMillis();

            switch (paneInfo.type) {
                case LISTS:
                    DebugLog.logDebug("getUserLists[" + screenName + "]");
                    listList = twitter.getUserLists(screenName);
                    fragment.setLastTwitterRequestProfile("getUserLists", requestStartTime);
                    break;
                case LISTS_SUBSCRIPTIONS:
                    DebugLog.logDebug("getUserListSubscriptions[" + screenName + "]");
                    // A cursor of -1 is the Twitter API's starting cursor, and there is a single
                    // call, so only the first page of subscriptions is fetched.
                    listList = twitter.getUserListSubscriptions(screenName, -1L);
                    fragment.setLastTwitterRequestProfile("getUserListSubscriptions", requestStartTime);
                    break;
                // Any other pane type makes no request and ends in the null-result branch.
                default:
                    listList = null;
                    break;
            }

            // check result
            if (listList == null) {
                DebugLog.logInfo("result is null");
            } else if (!fragment.isCurrentJobRunning()) {
                DebugLog.logInfo("task canceled");
            } else {
                // not canceled

                // save cache (RawJSONの文字列での保存)
                String cacheFilename = paneInfo.getCacheFilename();
                // With no cache file name the pane is not cached, but the rate limit is still
                // recorded and the lists returned.
                if (cacheFilename != null) {
                    DebugLog.logDebug("UserListsLoadTask save: 保存 result[" + listList.size() + "]");
                    fragment.dumpTabAccountCacheFile(activity, cacheFilename, TwitterObjectFactory.getRawJSON(listList));
                }

                // 残りAPI回数の保存
                fragment.setLastRateLimitStatus(listList.getRateLimitStatus());
                return listList;
            }
        }catch(TwitterException e){
            // 残りAPI回数の保存
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }

        // Reached for a null result or a stopped job; onPostExecute then receives null.
        return null;
    }

    /**
     * Runs on the UI thread with the background result, which is null after a failure, a stopped
     * job or an unknown pane type.
     */
    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<UserList> userLists, Context context, ListsTimelineFragment fragment) {
        DebugLog.logDebug("UserListsLoadTask.onPostExecute");

        // The dead-fragment and account check runs first, so a stale task returns before
        // unsetCurrentTask is ever called.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (!fragment.unsetCurrentTask(this)) {
            return;
        }

        // Only a successful load moves the last-loaded time; a failure leaves the old value.
        if (userLists != null) {
            fragment.mLastLoadedTime = System.currentTimeMillis();
            DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (FriendLoadTask)");
        }

        FennoRiaBase fennoRiaBase = fragment.getFennoRiaActivity();

        // In the background nothing is shown, and the displayed rows keep their old contents.
        if (fennoRiaBase == null || !fennoRiaBase.mIsForeground) {
            DebugLog.logWarn("バックグラウンドなので終了する");

        } else {

            if (userLists == null) {
                // show error
                showCommonTwitterErrorMessageToast();
            }

            // The refresh spinner is stopped on both success and failure.
            fragment.setSwipeRefreshLayoutRefreshing(false);

            // 表示済みデータクリアと再読み込み
            fragment.mStatusList.clear();
            fragment.mLoadedIdSet.clear();

            fragment.reflectNewUserListDataToList(userLists);

            fennoRiaBase.onFennoRiaPageLoaded();

            // アナリティクス
            TPUtil.dispatchGATracker();
        }
    }
}
