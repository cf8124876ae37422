/*
 * Shares a tweet as plain text through the system send chooser, adding the author, the expanded
 * body, the client source and the status URL.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import twitter4j.Status;
import twitter4j.User;

public class ShareTweetUseCase {
    private final TimelineFragment fragment;

    public ShareTweetUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * ステータスの共有
     */
    public void share(final Status status) {
        // A null status, or a status with no user, returns quietly without sharing.
        if (status == null) {
            return;
        }

        User user = status.getUser();
        if (user == null) {
            return;
        }

        // screen_name(name)\nbody\n\nsourceから\nurl
        String text = user.getScreenName() + "(" + user.getName() + ")" + "\n";
        // The body is added with its URLs expanded, after the screenName(name) line.
        text += Twitter4JUtil.getStatusTextWithExpandedURLs(status);

        // ソース情報を追加
        text += "\n\n" + TPUtil.getSourceName(status.getSource()) + "から\n";

        // ステータスURL追加
        text += Twitter4JUtil.makeStatusUrl(status, status.getUser());

        // The result is a plain-text send intent; the platform chooser decides which app receives
        // it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        fragment.startActivity(intent);
    }
}
