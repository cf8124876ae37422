/*
 * Loads one page of users for a user-list pane: list members, list subscribers, following,
 * followers or blocks, chosen by the pane type. The background step picks the matching API call
 * with the cursor the task was built with and records timing and rate limit. It drops the page if
 * the fragment no longer has a running job. The UI step unregisters the task as the fragment's
 * current task, updates the last-load time and hands the page to the fragment's list. For the
 * account's own follow or follower pane it also saves the users to the database in a separate
 * task.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.FriendTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class FriendLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, PagableResponseList<User>, FriendTimelineFragment> {
	/**
	 * Paging cursor, passed to the API and again to reflectNewUserDataToList, so the fragment
	 * knows which page the users belong to.
	 */
	final long mCursor;

	public FriendLoadTask(FriendTimelineFragment mainFragmentRef, long cursor) {
		super(mainFragmentRef);
		mCursor = cursor;
	}

	@Override
	protected PagableResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, FriendTimelineFragment fragment, String... params) throws TwitterException {
		try {
			PaneInfo pi = fragment.getPaneInfo();
			PaneInfo.PaneType paneType = pi.type;
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + paneType);

			PagableResponseList<User> friendList;
			long start = System.currentTimeMillis();
			// List panes read the list id from the LIST_ID parameter. Long.parseLong throws
			// NumberFormatException if it is missing or not numeric.
			if (paneType == PaneInfo.PaneType.LIST_MEMBER) {
				// リストメンバ
				friendList = twitter.getUserListMembers(Long.parseLong(pi.getParam("LIST_ID")), mCursor);
				fragment.setLastTwitterRequestProfile("getUserListMembers", start);

			} else if (paneType == PaneInfo.PaneType.LIST_SUBSCRIBERS) {
				// リスト購読者
				friendList = twitter.getUserListSubscribers(Long.parseLong(pi.getParam("LIST_ID")), mCursor);
				fragment.setLastTwitterRequestProfile("getUserListSubscribers", start);

			} else {
				// フォロー/フォロワー/ブロック
				String screenName = pi.getParam("SCREEN_NAME");
				// Without a SCREEN_NAME parameter, the pane shows the tab account's own users.
				if (screenName == null) {
					screenName = fragment.getTabAccountScreenName();
				}
				// Page size comes from the configured fetch count. The blocks call below takes
				// neither the cursor nor the count.
				int tweetGetCount = TPConfig.getTweetGetCount(mContextRef.get());
				switch (paneType) {
					case FOLLOW:
						friendList = twitter.getFriendsList(screenName, mCursor, tweetGetCount);
						fragment.setLastTwitterRequestProfile("getFriendsList", start);
						break;
					case FOLLOWER:
						friendList = twitter.getFollowersList(screenName, mCursor, tweetGetCount);
						fragment.setLastTwitterRequestProfile("getFollowersList", start);
						break;
					case BLOCKS:
						friendList = twitter.getBlocksList();
						fragment.setLastTwitterRequestProfile("getBlocksList", start);
						break;
					// Any other pane type makes no request and yields null.
					default:
						friendList = null;
						break;
				}
			}

			// 結果なし、またはタスクがキャンセルされた場合は null を返す
			if (friendList == null) {
				DebugLog.logInfo("result is null");
				friendList = null;
			} else if (!fragment.isCurrentJobRunning()) {
				DebugLog.logInfo("task canceled");
				friendList = null;
			} else {
				// The rate limit is recorded here only for a kept result. Failures record it in
				// the catch block before rethrowing.
				fragment.setLastRateLimitStatus(friendList.getRateLimitStatus());
			}

			return friendList;
		} catch (TwitterException e) {
			fragment.setLastRateLimitStatus(e.getRateLimitStatus());
			throw e;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(PagableResponseList<User> result, Context context, FriendTimelineFragment fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		// Continues only if this task is still the fragment's current task; otherwise the UI is
		// left alone.
		if (!fragment.unsetCurrentTask(this)) {
			return;
		}

		// 最終ロード時刻を記録
		if (result != null) {
			// Only a non-null page moves the last-load time forward. This happens before the
			// foreground check, so it is updated even in the background.
			fragment.mLastLoadedTime = System.currentTimeMillis();
			DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (FriendLoadTask)");
		}

		// 表示更新
		FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
		// In the background the page is not shown and not saved, and no error toast appears.
		if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
			// フォアグラウンドのときだけ処理する

			if (result == null) {
				showCommonTwitterErrorMessageToast();
			}

			// すぐにスピナーを消す
			fragment.setSwipeRefreshLayoutRefreshing(false);

			// ユーザ情報を反映
			fragment.reflectNewUserDataToList(result, mCursor);
			fennoRiaActivity.onFennoRiaPageLoaded();

			// Googleアナリティクスに送信
			TPUtil.dispatchGATracker();

			// 自分のフォロー/フォロワーの場合、DBに保存しておく
			boolean shouldSaveToDatabase = true;
			// Saving needs SCREEN_NAME to equal the tab account's name. A pane without the
			// parameter is not saved.
			String screenName = fragment.getPaneInfo().getParam("SCREEN_NAME");
			if (screenName == null || !screenName.equals(fragment.getTabAccountScreenName())) {
				// 自分以外のリストデータはDBに保存しない
				shouldSaveToDatabase = false;
			}
			if (shouldSaveToDatabase) {
				switch (fragment.getPaneType()) {
					case FOLLOW:
					case FOLLOWER:
						if (result != null) {
							// The users are written by a separate SaveFriendsToDatabaseTask,
							// started on the activity.
							new SaveFriendsToDatabaseTask(fragment.getActivity(), result).parallelExecute();
						}
						break;
					default:
						break;
				}
			}
		} else {
			DebugLog.logWarn("バックグランドなので終了する");
		}
	}
}
