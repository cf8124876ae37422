/*
 * Opens a tweet in the official app from a timeline fragment, asking for confirmation first. If
 * the app is not installed, it only shows an install prompt. Otherwise a confirm dialog appears
 * until the user answers Yes once, which is stored as a boolean preference; after that, the tweet
 * opens directly. For a retweet, the original tweet is opened.
 */
package com.fennoria.usecase;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import jp.quasatro.util.DebugLog;
import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.Status;
import twitter4j.User;

public class OpenOfficialAppUseCase {

    /**
     * The fragment's activity supplies the context for the dialogs, the preferences and the app
     * launch.
     */
    private final TimelineFragment timelineFragment;

    public OpenOfficialAppUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    protected void openTwitterApp(Status status) {
        // For a retweet, the URL is built from the original tweet and its author.
        if (status.isRetweet()) {
            status = status.getRetweetedStatus();
        }
        User user = status.getUser();
        String url = Twitter4JUtil.makeStatusUrl(status, user);

        // Nothing opens when no URL can be built.
        if (url != null) {
            TPUtil.openOfficialTwitterApp(timelineFragment.getActivity(), url);
        }
    }

    public void openTwitterAppWithConfirm(Status status) {
        final FragmentActivity activity = timelineFragment.getActivity();

        // Start time for logging how long the installed-app check takes.
        final long t2 = System.currentTimeMillis();
        final boolean isInstalled = TPUtil.isOfficialTwitterAppInstalled(activity);
        if (isInstalled) {
            DebugLog.logDebugElapsed("setupDelayed2: 公式アプリチェック[インストール済], [{elapsed}ms]", t2);
        } else {
            DebugLog.logDebugElapsed("setupDelayed2: 公式アプリチェック[未インストール], [{elapsed}ms]", t2);
        }

        if (!isInstalled) {
            // 公式アプリ未インストールなら確認ダイアログを出して抜ける
            TPUtil.confirmTwitterAppInstall(activity);
        } else {
            final SharedPreferences pref = TPConfig.getSharedPreferences(activity);
            // The same key is written literally in the Yes handler, so both strings must change
            // together.
            String confirmedKey = "ShowFavoritedUsersByTwitterAppConfirmed";
            boolean isConfirmed = pref.getBoolean(confirmedKey, false);

            // Answering No leaves the flag false, so the dialog appears again next time.
            if (!isConfirmed) {
                // 未確認なら確認ダイアログを出す
                AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
                builder.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title);
                builder.setMessage(R.string.show_favorited_users_by_twitter_app_run_message);
                builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("CommitPrefEdits")
                    public void onClick(DialogInterface dialog, int which) {
                        // 公式アプリを使う
                        openTwitterApp(status);

                        // The flag is saved only after Yes, once the app has been opened; commit
                        // writes it synchronously.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("ShowFavoritedUsersByTwitterAppConfirmed", true);
                        editor.commit();
                    }
                });
                builder.setNegativeButton(R.string.common_no, null);
                builder.show();
            } else {
                openTwitterApp(status);
            }
        }
    }
}
