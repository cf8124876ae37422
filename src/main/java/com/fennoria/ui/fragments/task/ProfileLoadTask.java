/*
 * Fetches one user's profile from Twitter for a ProfileFragment on a worker thread, writes the raw
 * JSON to the fragment's per-tab cache file, and hands the User back to the fragment on the main
 * thread. The background step reads the target screen name from the pane's parameters. The
 * main-thread step stores the user and renders only while the activity is in the foreground. It
 * also starts a RelationshipLoadTask when the profile belongs to someone other than the tab's
 * account.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class ProfileLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, ProfileFragment> {

    /**
     * Cache file name, passed unchanged to dumpTabAccountCacheFile together with the raw JSON of
     * the loaded user.
     */
    private final String mCacheFilename;

    public ProfileLoadTask(ProfileFragment fragment, String cacheFilename) {
        super(fragment);
        mCacheFilename = cacheFilename;
    }

    @Override
    protected User doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment fragment, String... params) throws TwitterException {
        User result = null;
        PaneInfo paneInfo = fragment.getPaneInfo();
        // A missing PaneInfo yields a null result, which onPostExecute turns into the failure
        // toast.
        if (paneInfo == null) {
            DebugLog.logDebug("ProfileLoadTask.doInBackground: mPaneInfo is null");
        } else {
            FragmentActivity activity = fragment.getActivity();

            String screenName = paneInfo.getParam("SCREEN_NAME");
            // Without a SCREEN_NAME parameter, the authenticated account's own screen name is
            // requested instead.
            if (screenName == null) {
                screenName = twitter.getScreenName();
            }

            // The start time is taken before the request so that setLastTwitterRequestProfile
            // records the call together with the moment it began.
            long t = System.currentTimeMillis();
            result = twitter.showUser(screenName);
            fragment.setLastTwitterRequestProfile("showUser", t);

            // 完全版JSONを保存する
            String jsonText = TwitterObjectFactory.getRawJSON(result);
            fragment.dumpTabAccountCacheFile(activity, mCacheFilename, jsonText);
        }
        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(User result, Context context, ProfileFragment fragment) {
        if (!fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // A false return means another task is now the fragment's current one, so this stale
            // result is dropped without a toast or a render.
            if (!fragment.unsetCurrentTask(this)) {
                return;
            }

            try {
                if (result == null) {
                    // 失敗
                    Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The user is stored before the foreground check, so the fragment keeps the fresh
                // profile even when rendering is skipped.
                fragment.setUser(result);

                FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();

                // バックグランドなら終了する
                if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
                    DebugLog.logWarn("バックグランドなので終了する");
                    return;
                }

                // 描画
                fragment.doRender();

                // 他ユーザなら関係を読み込み、ロード完了ページを通知
                String screenName = fragment.getPaneInfo().getParam("SCREEN_NAME");
                // A relationship is loaded only for another user. For the tab's own account, or
                // when there is no SCREEN_NAME, only the page-loaded callback follows.
                if (screenName != null && !screenName.equals(fragment.getTabAccountScreenName())) {
                    new RelationshipLoadTask(fragment).parallelExecute();
                } else {
                    DebugLog.logDebug("no screenname (may be me?)");
                }
                fennoRiaActivity.onFennoRiaPageLoaded();

            } catch (NullPointerException e) {
                // 描画中のNPEはログのみ出力して終了する
                DebugLog.logErrorWithException(e);
            }
        }
    }
}
