/*
 * Checks in the background whether the tab account may send a direct message to a given screen
 * name, and runs a caller-supplied action only if it may. onPreExecute opens a progress dialog.
 * doInBackground then asks the server for the friendship between the account and the target.
 * onPostExecute closes the dialog and either runs the action or shows a failure or cannot-send
 * toast.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DirectMessageSendableCheckTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, TimelineFragment> {
	final String mScreenName;
	private final Runnable mAfterLogic;

	public DirectMessageSendableCheckTask(TimelineFragment fragmentToWeakReference, String screenName, Runnable afterLogic) {
		super(fragmentToWeakReference);
		mScreenName = screenName;
		mAfterLogic = afterLogic;
	}

	@Override
	protected Relationship doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment fragment, String... params) throws TwitterException {
		// No request is made when the name is missing or is the account's own name. The null
		// result then leads to the generic failure toast.
		if (mScreenName == null || mScreenName.equals(fragment.getTabAccountScreenName())) {
			// ScreenNameなし or 自分
			DebugLog.logDebug("no screenname (may be me?)");
			return null;
		}

		try {
			// サーバ側の状態をチェック
			long start = System.currentTimeMillis();
			// The source is the authenticated account's own screen name, so canSourceDm on the
			// result tells whether that account may message the target.
			Relationship dest = twitter.showFriendship(twitter.getScreenName(), mScreenName);
			fragment.setLastTwitterRequestProfile("showFriendship", start, false);
			return dest;
		} catch (TwitterException e) {
			// The rate-limit status is stored before the exception is rethrown, so the fragment
			// keeps it even when the call fails.
			fragment.setLastRateLimitStatus(e.getRateLimitStatus());
			throw e;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(Relationship result, Context context, TimelineFragment fragment) {
		// The dialog is closed before the liveness check, so it does not stay open when the
		// fragment is dead or the account changed.
		myCloseProgressDialog();

		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		try {
			if (result == null) {
				// 失敗
				Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();

			} else {
				// 送信可否をチェック
				if (result.canSourceDm()) {
					// 送信可能
					mAfterLogic.run();

				} else {
					// 送信不可
					Toast.makeText(context, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show();
				}

				// Only a non-null result reaches this point, so a failure does not send the
				// page-loaded notification.
				FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
				if (fennoRiaActivity != null) {
					fennoRiaActivity.onFennoRiaPageLoaded();
				}
			}
		} catch (NullPointerException e) {
			// Any NullPointerException in the UI steps is logged and swallowed, so the callback
			// does not crash.
			DebugLog.logErrorWithException(e);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		myShowProgressDialog(mContextRef.get(), "Loading...");
	}

}
