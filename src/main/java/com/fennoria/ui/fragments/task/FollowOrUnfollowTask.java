/*
 * Follows or unfollows a screen name from a timeline, as chosen by the menu action passed in. In
 * the background it calls the matching friendship API and records the request timing. It also
 * writes the returned user's raw JSON to a per-screen-name profile cache file of the tab account.
 * On the UI thread it shows a done or error toast, then asks the activity to reload friend and
 * follower ids.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class FollowOrUnfollowTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, TimelineFragment> {
	private final String mScreenName;
	/**
	 * Only UNFOLLOW selects destroyFriendship; every other action value follows.
	 */
	private final MenuAction mAction;

	public FollowOrUnfollowTask(TimelineFragment mainFragmentRef, String screenName, MenuAction action) {
		super(mainFragmentRef);
		mScreenName = screenName;
		mAction = action;
	}

	@Override
	protected User doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment fragment, String... params) throws TwitterException {
		// Without pane info no request is sent, and the null result is shown as an error.
		if (fragment.getPaneInfo() == null) {
			DebugLog.logDebug("FollowOrUnfollowTask.doInBackground: mPaneInfo is null");
			return null;
		}

		FragmentActivity activity = fragment.getActivity();

		long start = System.currentTimeMillis();
		User follow;
		if (mAction == MenuAction.UNFOLLOW) {
			follow = twitter.destroyFriendship(mScreenName);
			fragment.setLastTwitterRequestProfile("destroyFriendship", start);
		} else {
			follow = twitter.createFriendship(mScreenName);
			fragment.setLastTwitterRequestProfile("createFriendship", start);
		}

		// プロフィール情報をキャッシュに保存
		if (follow != null) {
			// For example, the screen name "abc" gives "profile_abc.json", keyed by the name the
			// task was given.
			String screenNameCacheFilename = "profile_" + mScreenName + ".json";
			// getRawJSON supplies the JSON as received from the server for the returned user.
			fragment.dumpTabAccountCacheFile(activity, screenNameCacheFilename, TwitterObjectFactory.getRawJSON(follow));
		}
		return follow;
	}

	@Override
	protected void onPostExecuteWithContextFragment(User user, Context context, TimelineFragment fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		try {
			// Null means either no request was made or the call produced nothing. On success the
			// id reload is passed true to force it.
			if (user == null) {
				// 通信失敗/例外
				showCommonTwitterErrorMessageToast();

			} else {
				// 成功
				if (mAction == MenuAction.UNFOLLOW) {
					Toast.makeText(context, R.string.unfollow_done, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.follow_done, Toast.LENGTH_SHORT).show();
				}

				// followers/following キャッシュを update
				fragment.getFennoRiaActivity().loadFriendFollowerIds(true);
			}
		} catch (NullPointerException e) {
			// Any NullPointerException in the UI steps is logged and swallowed, so the callback
			// does not crash.
			DebugLog.logErrorWithException(e);
		}
	}
}
