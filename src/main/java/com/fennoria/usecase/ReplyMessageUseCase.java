/*
 * Opens the direct-message compose screen to reply within the DM thread shown by a
 * MessageFragmentBase. The no-argument entry picks a thread row from the fragment's list, loads
 * its DirectMessage and chooses the other party as the target. The two-argument form caches that
 * message in App.sDMCache by id, launches MessageComposeActivity with request code 101 and then
 * calls doCancelTask.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.App;
import com.fennoria.TPConfig;
import com.fennoria.ui.compose.MessageComposeActivity;
import com.fennoria.ui.fragments.MessageFragmentBase;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.util.Twitter4JUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.User;

public class ReplyMessageUseCase {
    private final MessageFragmentBase fragment;

    public ReplyMessageUseCase(MessageFragmentBase fragment) {
        this.fragment = fragment;
    }

    public void replyMessage() {

        // A list with one item or none does nothing.
        if (fragment.mStatusList.size() > 1) {
            ListData list = null;

            // スレッドデータを取得する
            if (TPConfig.showNewMessageFromBottom) {
                // 新着が下に表示される場合は末尾のひとつ上を取得する
                list = fragment.mStatusList.get(fragment.mStatusList.size() - 2);
            } else {
                // それ以外はリストの先頭を取得する
                list = fragment.mStatusList.get(0);
            }
            // When new messages show at the bottom, the row one above the last is used, e.g. index
            // 3 of 5 items; otherwise index 0 is used. That row must be a DM thread, or the reply
            // is dropped with a warning.
            if (list.type != ListData.Type.DM_THREAD_DATA) {
                DebugLog.logWarn("replyMessage: data is invalid type[" + list.type + "]");
                return;
            }

            // 先頭DM
            DirectMessage first_dm = ((ThreadData) list).getDM(fragment.getActivity());
            if (first_dm == null) {
                DebugLog.logWarn("replyMessage: cannot get dm");
                return;
            }

            // 対象ユーザ
            User target_user;

            // 宛先を決める（自分が送信者なら受信者、それ以外は送信者が宛先）
            if (fragment.getTabAccountUserId() == first_dm.getSenderId()) {
                // When the tab's own account sent the message, the recipient is the target;
                // otherwise the sender is.
                target_user = Twitter4JUtil.getRecipient(first_dm);
            } else {
                target_user = Twitter4JUtil.getSender(first_dm);
            }

            replyMessage(first_dm, target_user);
        }
    }

    public void replyMessage(DirectMessage first_dm, User target_user) {
        App.sDMCache.put(first_dm.getId(), first_dm);
        // The pane's account id, the target's screen name and id, and the message id are passed to
        // the compose screen.
        Intent intent = MessageComposeActivity.createIntent(fragment.getActivity(),
                fragment.getPaneAccountId(), target_user.getScreenName(), target_user.getId(), first_dm.getId());
        fragment.startActivityForResult(intent, 101);

        fragment.doCancelTask();
    }
}
