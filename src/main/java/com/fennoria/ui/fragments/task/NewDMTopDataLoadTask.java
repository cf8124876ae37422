/*
 * Fetches only the newest direct message in the background, loads the users for that result
 * through Twitter4JUtil.loadDMUsers, and hands the top message to the activity's checkDMTopDataId.
 * The post step drops the result when the fragment is dead, the account changed, or the activity
 * is missing or not in the foreground. Otherwise it reports the page as loaded, even when no
 * message came back.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.Twitter4JUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * DM最新1件チェック用の task
 */
public class NewDMTopDataLoadTask
        extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<DirectMessage>, TimelineFragment> {

	public NewDMTopDataLoadTask(TimelineFragment fragment) {
        super(fragment);
	}

    @Override
	protected ResponseList<DirectMessage> doInBackgroundWithInstanceFragment(
            Twitter twitter,
            TimelineFragment fragment,
            String... params)
            throws TwitterException {
		try {
			DebugLog.logDebug("NewDMTopDataLoadTask, start");

			Paging paging = new Paging();
			// Only the first item is read after the request, so a page of one message is enough.
			paging.setCount(1);

            long startTime = System.currentTimeMillis();
			ResponseList<DirectMessage> result;
			result = twitter.getDirectMessages(paging);
			Twitter4JUtil.loadDMUsers(twitter, result);

            fragment.setLastTwitterRequestProfile("getDirectMessages", startTime, false);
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
            ResponseList<DirectMessage> result,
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

		DebugLog.logDebug("NewDMTopDataLoadTask size[" + (result == null ? "-" : result.size()) + "]");

		// 取得した最上位データの ID をチェックする
		if (result != null && result.size() > 0) {
			DirectMessage newTopItem = result.get(0);
			fennoRiaActivity.checkDMTopDataId(newTopItem.getId(), newTopItem);
		}
		fennoRiaActivity.onFennoRiaPageLoaded();
	}

}
