/*
 * Fetches only the newest mention in the background and hands it to the activity's
 * checkReplyTopStatusId. The post step drops the result when the fragment is dead, the account
 * changed, or the activity is missing or not in the foreground. Otherwise it reports the page as
 * loaded, even when the mentions timeline came back empty.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Reply 最新1件チェック用の task
 */
public class NewReplyTopDataLoadTask
        extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Status>, TimelineFragment> {
    public NewReplyTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
    }

    @Override
	protected ResponseList<twitter4j.Status> doInBackgroundWithInstanceFragment(
            Twitter twitter,
            TimelineFragment fragment,
            String... params)
            throws TwitterException {
		try {
			DebugLog.logDebug("NewReplyTopDataLoadTask, start");

			Paging paging = new Paging();
			// Only result.get(0) is used afterwards, so one mention per request is enough.
			paging.setCount(1);

			long startTime = System.currentTimeMillis();
			ResponseList<twitter4j.Status> result = twitter.getMentionsTimeline(paging);

			fragment.setLastTwitterRequestProfile("getMentionsTimeline", startTime, false);
			if (result == null) {
				DebugLog.logInfo("result is null");
                return null;
			}

			return result;
		} catch (TwitterException te) {
            // Keeps the rate limit status carried by the failure on the fragment before
            // rethrowing.
            fragment.setLastRateLimitStatus(te.getRateLimitStatus());
			throw te;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(
            ResponseList<twitter4j.Status> result,
            Context context,
            TimelineFragment fragment) {
        // A dead fragment or changed account ends here, before the activity is looked up or
        // notified.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        final FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
		// Results are dropped while the activity is in the background. In that case
		// onFennoRiaPageLoaded is not called either.
		if (fennoRiaActivity == null || fennoRiaActivity.mIsForeground == false) {
			DebugLog.logWarn("バックグラウンドなので終了する");
			return;
        }

		DebugLog.logDebug("NewReplyTopDataLoadTask size[" + (result == null ? "-" : result.size()) + "]");

		// 取得した最上位データの ID をチェックする
		if (result != null && result.size() > 0) {
			twitter4j.Status newTopItem = result.get(0);
			fennoRiaActivity.checkReplyTopStatusId(newTopItem.getId(), newTopItem);
		}
		
		fennoRiaActivity.onFennoRiaPageLoaded();
	}

}
