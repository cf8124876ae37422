/*
 * Opens the tweet compose screen prefilled either as a quote of a status or as an unofficial
 * retweet, chosen by TPConfig.quoteTweetType. The no-argument entry reads the status at the
 * fragment's current list position. Both paths first replace a retweet with the status it wraps
 * and that status's author. They then cache the status in App.sStatusCache by id, launch
 * TweetComposeActivity for the pane's account with request code 101, and call
 * fragment.doCancelTask afterwards.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.App;
import com.fennoria.TPConfig;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.Twitter4JUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.User;

public class QuoteUnofficialRTUseCase {
    private final TimelineFragment fragment;

    public QuoteUnofficialRTUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    private String getUnofficialRetweetBodyText(Status status, User user) {
        return " RT @" + user.getScreenName() + ": " +
                Twitter4JUtil.getStatusTextWithExpandedURLs(status);
    }

    public void quoteTweet(Status status, User user) {
        // 再ツイートなら元ツイートを取得する
        if (status.isRetweet()) {
            // The status and the user are both swapped for the original's.
            status = status.getRetweetedStatus();
            user = status.getUser();
        }
        // A null user ends the action with no feedback; after the retweet swap, user is the
        // original status's author.
        if (user != null) {

            // ツイートを作成
            App.sStatusCache.put(status.getId(), status);
            Intent intent = TweetComposeActivity.createIntent(fragment.getActivity(), fragment.mPaneInfo.getAccountId());
            // isDM can be true only when the status has no author but a separate user was passed
            // in. After a retweet swap, user comes from status.getUser(), so the null check above
            // makes isDM false there.
            final boolean isDM = status.getUser() == null;
            if (!isDM) {
                // ツイートへのリプライ
                intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", new long[]{status.getId()});
            } else {
                // DMへのリプライ
                App.sUserCacheByUserId.put(user.getId(), user);
                intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
            }
            // Both branches build the quoted link from the same status and user; the body stays
            // empty and the selection is 0 to 0.
            intent.putExtra("ATTACHMENT_URL", Twitter4JUtil.makeStatusUrl(status, user));
            intent.putExtra("BODY", "");
            intent.putExtra("INIT_CURSOR_START", 0);
            intent.putExtra("INIT_CURSOR_END", 0);
            fragment.startActivityForResult(intent, 101);

            // doCancelTask runs as soon as startActivityForResult returns, not when the compose
            // screen closes.
            fragment.doCancelTask();
        }
    }

    public void quoteTweetOrUnofficialRetweet() {
        DebugLog.traceWithCaller("引用ツイート");

        // 選択位置のステータスを取得する
        Status status = FragmentUtil.getActualStatusFromListData(fragment.getCurrentPositionListItem(), fragment.getActivity());
        // If there is no status at the current position, nothing happens.
        if (status == null) {
            return;
        }

        User user = status.getUser();

        // Dispatch goes through a fresh instance bound to the same fragment; the class holds no
        // other state, so the result matches calling the overload on this instance.
        new QuoteUnofficialRTUseCase(fragment).quoteTweetOrUnofficialRetweet(status, user);
    }

    public void quoteTweetOrUnofficialRetweet(Status status, User user) {
        // Any value other than exactly "QuoteTweet" selects the unofficial retweet.
        if (TPConfig.quoteTweetType.equals("QuoteTweet")) {
            quoteTweet(status, user);
        } else {
            unofficialRetweet(status, user);
        }
    }

    public void unofficialRetweet(Status status, User user) {
        // 再ツイートなら元ツイートを取得する
        if (status.isRetweet()) {
            status = status.getRetweetedStatus();
            user = status.getUser();
        }
        if (user != null) {

            String body = getUnofficialRetweetBodyText(status, user);

            // ツイートを作成
            App.sStatusCache.put(status.getId(), status);
            Intent intent = TweetComposeActivity.createIntent(fragment.getActivity(), fragment.mPaneInfo.getAccountId());
            // Unlike quoteTweet, the in-reply-to status id is set whether or not it is a DM, and
            // no attachment URL is added.
            intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
            final boolean isDM = status.getUser() == null;
            if (isDM) {
                // DMへのリプライ
                App.sUserCacheByUserId.put(user.getId(), user);
                intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
            }
            intent.putExtra("BODY", body);
            intent.putExtra("INIT_CURSOR_START", 0);
            intent.putExtra("INIT_CURSOR_END", 0);
            fragment.startActivityForResult(intent, 101);

            fragment.doCancelTask();
        }
    }
}
