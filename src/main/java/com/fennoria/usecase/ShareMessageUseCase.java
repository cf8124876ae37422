/*
 * Shares a direct message's text through the system send chooser, with a first line naming one
 * party of the conversation.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.PaneInfo;
import com.fennoria.ui.fragments.MessageFragmentBase;
import com.fennoria.util.Twitter4JUtil;

import twitter4j.DirectMessage;
import twitter4j.User;

public class ShareMessageUseCase {
    private final MessageFragmentBase fragment;

    public ShareMessageUseCase(MessageFragmentBase fragment) {
        this.fragment = fragment;
    }

    /**
     * ダイレクトメッセージや送信済みダイレクトメッセージの共有
     */
    public void shareMessage(final DirectMessage message) {
        User user;
        // The DM pane shows the sender, and every other pane shows the recipient; the chosen user
        // must be non-null.
        if (fragment.mPaneInfo.type == PaneInfo.PaneType.DM) {
            user = Twitter4JUtil.getSender(message);
        } else {
            user = Twitter4JUtil.getRecipient(message);
        }
        // The first line has the form screenName(name) followed by a newline, with the message
        // text appended after it.
        String text = user.getScreenName() + "(" + user.getName() + ")" + "\n";
        text += message.getText();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        fragment.startActivity(intent);
    }
}
