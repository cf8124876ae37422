/*
 * Opens the tweet compose screen as a reply to a timeline status, prefilled with mentions.
 * replyAll starts from the status at the fragment's current position, or from a given status and
 * user. replyToRetweetUser replies to the given status's own author. Each path caches the status
 * in App.sStatusCache by id, launches TweetComposeActivity for the pane's account with request
 * code 101 and then calls doCancelTask.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;

import java.util.Arrays;
import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class ReplyUseCase {
    private final TimelineFragment fragment;

    public ReplyUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void replyAll() {
        DebugLog.traceWithCaller("返信");

        Status status = FragmentUtil.getActualStatusFromListData(fragment.getCurrentPositionListItem(), fragment.getActivity());
        if (status == null) {
            return;
        }

        replyAll(status, status.getUser());
    }

    public void replyAll(Status status, User user) {
        // 再ツイートなら元ツイートを取得する
        Status statusForCache = status.isRetweet() ? status.getRetweetedStatus() : status;
        // A null user ends the reply with no feedback.
        if (user == null) {
            return;
        }

        // 文字列を組み立て
        String body = "";

        // 返信先ユーザー
        String selectedMentions = "@" + user.getScreenName() + " ";
        body = selectedMentions;

        List<UserMentionEntity> mentionEntities = Arrays.asList(status.getUserMentionEntities());

        // The cursor start is recorded after the first mention, so the mentions appended below end
        // up selected in the compose screen.
        int curCursorPos = body.length();

        long userId = fragment.getTabAccountUserId();

        // 返信先ユーザー以外のメンションを追加する
        for (UserMentionEntity entity : mentionEntities) {
            String screenName = entity.getScreenName();
            // The target is skipped by exact screen-name match and the tab account's own user by
            // id, so the target is not repeated and the account does not mention itself.
            if (screenName.equals(user.getScreenName())) {
                continue;
            }
            if (entity.getId() == userId) {
                // 自分宛は対象外
                continue;
            }

            // E.g. target bob with mentions bob, carol and the own account gives "@bob @carol ",
            // cursor start 5 and end 12.
            body += "@" + screenName + " ";
        }

        App.sStatusCache.put(statusForCache.getId(), statusForCache);
        Intent intent = TweetComposeActivity.createIntent(fragment.getActivity(), fragment.mPaneInfo.getAccountId());
        // User-list panes that show profiles instead of latest tweets get no in-reply-to extras,
        // only the body and cursor extras.
        if (PaneInfo.isUserListTypeWithLatestTweet(fragment.getPaneType()) && TPConfig.showProfileOnUserListTimeline) {
            DebugLog.traceWithCaller("「フォロー一覧」などのユーザー一覧表示で(最新ツイート表示ではなく)プロフィール表示の場合は返信ツイートを付けない");
        } else {
            intent.putExtra("IN_REPLY_TO_STATUS_ID", statusForCache.getId());
            // isDM is true only when the cached status has no author; then the user is cached by
            // id and passed as the reply target.
            final boolean isDM = statusForCache.getUser() == null;
            if (isDM) {
                // DMへのリプライ
                App.sUserCacheByUserId.put(user.getId(), user);
                intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
            }
        }
        intent.putExtra("BODY", body);
        intent.putExtra("INIT_CURSOR_START", curCursorPos);
        intent.putExtra("INIT_CURSOR_END", body.length());
        fragment.startActivityForResult(intent, 101);

        fragment.doCancelTask();
    }

    public void replyToRetweetUser(Status status) {
        if (status == null) {
            return;
        }

        // 再ツイートユーザに返信ツイートを飛ばす
        User user = status.getUser();
        if (user == null) {
            return;
        }

        App.sStatusCache.put(status.getId(), status);
        Intent intent = TweetComposeActivity.createIntent(fragment.getActivity(), fragment.mPaneInfo.getAccountId());
        intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
        intent.putExtra("BODY", "@" + user.getScreenName() + " ");
        fragment.startActivityForResult(intent, 101);

        fragment.doCancelTask();
    }
}
