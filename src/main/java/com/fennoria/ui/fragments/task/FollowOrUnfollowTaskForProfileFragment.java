/*
 * Toggles the follow state between the tab account and the user shown in a profile fragment. The
 * fragment's current relationship picks the direction: if the account follows the user it
 * unfollows, otherwise it follows. The screen name comes from the pane's SCREEN_NAME parameter,
 * and the returned user is cached under the fragment's profile cache file name. On the UI thread
 * the fragment's user is replaced and a RelationshipLoadTask is started to refresh the
 * relationship.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class FollowOrUnfollowTaskForProfileFragment extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, ProfileFragment> {

	public FollowOrUnfollowTaskForProfileFragment(ProfileFragment mainFragmentRef) {
		super(mainFragmentRef);
	}

	@Override
	protected User doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment fragment, String... params) throws TwitterException {
		PaneInfo paneInfo = fragment.getPaneInfo();
		if (paneInfo == null) {
			DebugLog.logDebug("FollowOrUnfollowTaskForProfileFragment.doInBackground: mPaneInfo is null");
			return null;
		}

		// The relationship must already be loaded, because it alone decides whether this call
		// follows or unfollows.
		if (fragment.getRelationship() == null) {
			DebugLog.logDebug("FollowOrUnfollowTaskForProfileFragment.doInBackground: mRelationship is null");
			return null;
		}

		String screenName = paneInfo.getParam("SCREEN_NAME");

		FragmentActivity activity = fragment.getActivity();

		long start = System.currentTimeMillis();
		User follow;
		if (fragment.getRelationship().isSourceFollowingTarget()) {
			follow = twitter.destroyFriendship(screenName);
			fragment.setLastTwitterRequestProfile("destroyFriendship", start);
		} else {
			follow = twitter.createFriendship(screenName);
			fragment.setLastTwitterRequestProfile("createFriendship", start);
		}

		// プロフィール情報をキャッシュに保存
		if (follow != null) {
			// A null file name means this pane has no profile cache file, so the write is skipped.
			String cacheFilename = fragment.getProfileCacheFilename(paneInfo);
			if (cacheFilename != null) {
				fragment.dumpTabAccountCacheFile(activity, cacheFilename, TwitterObjectFactory.getRawJSON(follow));
			}
		}

		return follow;
	}

	@Override
	protected void onPostExecuteWithContextFragment(User user, Context context, ProfileFragment fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		try {
			// On success the toast reads the relationship, which has not been refreshed yet and
			// still shows the state before the call. So "following" there means an unfollow was
			// just done. The refresh happens afterwards, in a separate RelationshipLoadTask.
			if (user == null) {
				// 通信失敗/例外
				Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();

			} else {
				// 成功
				if (fragment.getRelationship().isSourceFollowingTarget()) {
					Toast.makeText(fragment.getActivity(), R.string.unfollow_done, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(fragment.getActivity(), R.string.follow_done, Toast.LENGTH_SHORT).show();
				}

				// ターゲットユーザを更新
				fragment.setUser(user);

				// フォロー/フォロワー 情報を再取得
				new RelationshipLoadTask(fragment).parallelExecute();
			}
		} catch (NullPointerException e) {
			// Any NullPointerException in the UI steps is logged and swallowed, so the callback
			// does not crash.
			DebugLog.logErrorWithException(e);
		}
	}
}
