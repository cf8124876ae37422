/*
 * Flips whether the logged-in account receives retweets from the profile's user, then reads the
 * friendship back and applies it. The background step needs both a PaneInfo and a current
 * Relationship. It sends updateFriendship with the inverted retweet flag, re-reads the
 * relationship, saves it to the cache file, and updates and persists the no-retweets id list. The
 * main-thread step shows a confirmation toast, stores the new relationship, and re-renders while
 * the activity is in the foreground.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.NoRetweetsIdsManager;

import jp.quasatro.util.DebugLog;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public class RetweetTurnOnOffTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment> {

	public RetweetTurnOnOffTask(ProfileFragment fragment) {
		super(fragment);
	}

    @Override
    protected Relationship doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment fragment, String... params) throws TwitterException {
        Relationship result = null;
        PaneInfo paneInfo = fragment.getPaneInfo();
        if (paneInfo == null) {
            DebugLog.logDebug("RetweetTurnOnOffTask.doInBackground: mPaneInfo is null");
        } else if (fragment.getRelationship() == null) {
            DebugLog.logDebug("RetweetTurnOnOffTask.doInBackground: mRelationship is null");
        } else {
            FragmentActivity activity = fragment.getActivity();

            String screenName = paneInfo.getParam("SCREEN_NAME");

            long t = System.currentTimeMillis();
            // Device notifications are sent unchanged and the retweet flag is inverted. For
            // example, isSourceWantRetweets true sends false, so that user's retweets are hidden.
            twitter.updateFriendship(screenName,
                    fragment.getRelationship().isSourceNotificationsEnabled(),
                    !fragment.getRelationship().isSourceWantRetweets());

            // 即読み出し
            SystemClock.sleep(100);
            result = twitter.showFriendship(twitter.getScreenName(), screenName);
            fragment.setLastTwitterRequestProfile("updateFriendship, showFriendship", t);

            // 保存先
            String filename = fragment.getRelationshipCacheFilename(paneInfo);
            if (filename != null) {
                // ファイルに保存
                String jsonText = TwitterObjectFactory.getRawJSON(result);
                fragment.dumpTabAccountCacheFile(activity, filename, jsonText);

                DebugLog.traceWithCaller("saved[" + filename + "], wantRetweets[" + result.isSourceWantRetweets() + "]");
            }

            // IDリストの更新
            NoRetweetsIdsManager idsManager = App.getNoRetweetsIdsManager(fragment.getTabAccountUserId());
            // The id list follows the re-read flag, not the requested one. Wanting retweets
            // removes the target id, and not wanting them adds it.
            if (result.isSourceWantRetweets()) {
                // RT希望ON、ブラックリストから外す
                idsManager.remove(result.getTargetUserId());
            } else {
                // RT希望OFF、ブラックリストに入れる
                idsManager.add(result.getTargetUserId());
            }
            // saveBlocking persists the list while still on the worker thread, before the result
            // is delivered.
            idsManager.saveBlocking(fragment.getActivity(), fragment.getTabAccountUserId());
        }

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(Relationship result, Context context, ProfileFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        try {
            if (result == null) {
                Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
                String userName = fragment.getPaneInfo().getParam("SCREEN_NAME");
                // The message is chosen from the relationship held before setRelationship below,
                // which is the state before the toggle. If retweets were previously wanted, they
                // were just hidden, so hide_retweet_done is shown.
                String message = fragment.getActivity().getString(fragment.getRelationship().isSourceWantRetweets()
                        ? R.string.hide_retweet_done
                        : R.string.show_retweet_done, userName);
                Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();

                // The new relationship replaces the old one only after the toast text has been
                // built from the old one.
                fragment.setRelationship(result);

                FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();

                // バックグランドなら終了する
                if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
                    DebugLog.logWarn("バックグランドなので終了する");
                    return;
                }

                // 再描画指示
                fragment.doRender();
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        } catch (NullPointerException e) {
            // 描画中のNPEはログのみ出力して終了する
            DebugLog.logErrorWithException(e);
        }
    }
}
