/*
 * Loads one tweet by id for a conversation pane and appends it to the fragment's list, then
 * continues the reply chain from that tweet's in-reply-to id. The background step needs the
 * fragment's PaneInfo, and on success it records timing and rate limit status. The post step stops
 * the swipe refresh indicator. On failure it shows an error toast and clears the loading state of
 * ONE_STATUS_LOADER rows. On success it caches the status, rebuilds the list tail around it and
 * may start a reply search.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.Twitter4JUtil;

import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * ツイート1件の読み込み
 */
public class OneStatusLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Status, ConversationTimelineFragment> {
	/**
	 * Id of the tweet fetched with showStatus, as passed in by the caller.
	 */
	final long mInReplyToStatusId;

	public OneStatusLoadTask(ConversationTimelineFragment conversationFragment, long inReplyToStatusId) {
		super(conversationFragment);
		this.mInReplyToStatusId = inReplyToStatusId;
	}

	@Override
    protected twitter4j.Status doInBackgroundWithInstanceFragment(
            Twitter twitter,
            ConversationTimelineFragment fragment,
            Void... params)
            throws TwitterException {
		// Without PaneInfo the task returns null before any request, and the post step treats that
		// as a failure.
		if (fragment.getPaneInfo() == null) {
			// 事前条件を満たしていない
			return null;
		}
		try {
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

			long startTime = System.currentTimeMillis();
			twitter4j.Status result = twitter.showStatus(mInReplyToStatusId);
			
			// set last profile
			fragment.setLastTwitterRequestProfile("showStatus", startTime);

			if (DebugFlags.debugEnabled) {
				Twitter4JUtil.dumpHttp2Info(twitter);
			}

			if (result == null) {
				DebugLog.logInfo("result is null");
                return null;
			}
			// On success the rate limit status comes from the returned status itself; on failure
			// it comes from the exception.
			fragment.setLastRateLimitStatus(result.getRateLimitStatus());
			return result;
		} catch (TwitterException te) {
            fragment.setLastRateLimitStatus(te.getRateLimitStatus());
			throw te;
		}
	}
	
	@Override
	protected void onPostExecuteWithContextFragment(
            twitter4j.Status result,
            Context context,
            ConversationTimelineFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        if (!fragment.unsetCurrentTask(this)) {
            return;
        }

		if (result != null) {
			// The loaded time moves forward only when a tweet arrived.
			fragment.mLastLoadedTime = System.currentTimeMillis();
			DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (OneStatusLoadTask)");
		}

		fragment.setSwipeRefreshLayoutRefreshing(false);

		if (result == null) {
			// 失敗
			final String errorMessage;
			// mTwitterException is read only for its message; when it is null, the common error
			// toast is shown.
			if (mTwitterException != null) {
				errorMessage = mTwitterException.getMessage();
			} else {
				errorMessage = null;
            }
            DebugLog.logWarn("error message[" + errorMessage + "]");
			
			// In a CONVERSATION pane, a message containing both "403" and "The request is
			// understood" gets the private-account toast; every other failure gets the common
			// toast.
			if (fragment.getPaneType() == PaneInfo.PaneType.CONVERSATION
					&& errorMessage != null
					&& errorMessage.contains("403") && errorMessage.contains("The request is understood")) {
				// おそらく private アカウントのツイートなのでメッセージを表示する
				DebugLog.logInfo("private のツイートっぽいのでメッセージを表示する");
				Toast.makeText(context, R.string.cannot_view_private_account_tweet, Toast.LENGTH_LONG).show();
			} else {
				// 通常の通信エラー等
				showCommonTwitterErrorMessageToast();
			}

			fragment.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER);
		} else {
			// 成功
			fragment.removeLastDummySpacerAndPager();
			// Cached under its id before it is added to the list.
			App.sStatusCache.put(result.getId(), result);
			fragment.appendStatusToList(result);
			
			// The spacer goes back after the new tweet, because the tail spacer and pager were
			// removed before appending.
			fragment.addDummySpacer();

			// Passes the parent id so the fragment adds the next tweet in the chain, or a pager
			// row for it.
			fragment.appendConversationStatusOrPager(result.getInReplyToStatusId());
			// reply 検索自動読み込みが ON の場合のみ
			if (fragment.mConversationAutoLoadCount == 0
					&& fragment.getPaneInfo().getParam("AUTO_SEARCH_REPLY_TWEETS") != null) {
				// Starts only when mConversationAutoLoadCount is 0 and the pane's
				// AUTO_SEARCH_REPLY_TWEETS parameter is non-null, whatever its value.
				fragment.startFutureReplySearchTask();
			}
		
			// ページ読み込み完了を通知する
            final FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
		}
	}
	
}
