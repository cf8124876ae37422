/*
 * Launches TweetComposeActivity for the pane's account in one of three forms: blank, prefilled
 * with a body with both cursor extras at 0, or started for a result with a body that begins with
 * "@screenName ".
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.fragments.TimelineFragment;

public class ComposeTweetUseCase {
    private final TimelineFragment f;

    public ComposeTweetUseCase(TimelineFragment f) {
        this.f = f;
    }

    public void composeTweet() {
        // ツイートの作成
        final Intent intent = TweetComposeActivity.createIntent(f.getActivity(), f.mPaneInfo.getAccountId());
        f.startActivity(intent);
    }

    public void composeTweet(String body) {
        // ツイートの作成(ボディ指定)
        final Intent intent = TweetComposeActivity.createIntent(f.getActivity(), f.mPaneInfo.getAccountId());
        intent.putExtra("BODY", body);
        intent.putExtra("INIT_CURSOR_START", 0);
        intent.putExtra("INIT_CURSOR_END", 0);
        f.startActivity(intent);
    }

    public void sendTweet(String screenName) {
        // @screenName 宛てのツイートを作成
        final Intent intent = TweetComposeActivity.createIntent(f.getActivity(), f.mPaneInfo.getAccountId());
        // Example: screenName "alice" gives the body "@alice " with a trailing space; the activity
        // then starts with request code 101, followed by doCancelTask.
        intent.putExtra("BODY", "@" + screenName + " ");
        f.startActivityForResult(intent, 101);
        f.doCancelTask();
    }
}
