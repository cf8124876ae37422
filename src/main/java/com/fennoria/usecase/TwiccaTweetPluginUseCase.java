/*
 * Launches a chosen Twicca-compatible plugin activity for one tweet. The status is first cached by
 * id in App.sStatusCache. Then an ACTION_SHOW_TWEET intent is aimed at the plugin activity named
 * in the given ResolveInfo and filled with the tweet's and author's fields as extras.
 */
package com.fennoria.usecase;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fennoria.App;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import twitter4j.Status;
import twitter4j.User;

public class TwiccaTweetPluginUseCase {
    private final TimelineFragment fragment;

    public TwiccaTweetPluginUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void showTwiccaPlugin(ResolveInfo resolveInfo, User user, Status status) {
        // Twicca plugin
        App.sStatusCache.put(status.getId(), status);

        // インテントを作成する
        Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_TWEET");
        // An explicit component means only the chosen plugin receives the intent, not every app
        // that handles the action.
        ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
        intent.setComponent(cn);
        intent.putExtra(Intent.EXTRA_TEXT, status.getText());
        // The ids and the creation time (epoch milliseconds from Date.getTime) are sent as
        // strings, while in_reply_to_status_id below is passed as a raw long.
        intent.putExtra("id", String.valueOf(status.getId()));
        intent.putExtra("created_at", String.valueOf(status.getCreatedAt().getTime()));
        intent.putExtra("source", TPUtil.getSourceName(status.getSource()));
        intent.putExtra("in_reply_to_status_id", status.getInReplyToStatusId());

        intent.putExtra("user_screen_name", user.getScreenName());
        intent.putExtra("user_name", user.getName());
        intent.putExtra("user_id", String.valueOf(user.getId()));
        intent.putExtra("user_profile_image_url", user.getProfileImageURLHttps());
        intent.putExtra("user_profile_image_url_mini", user.getMiniProfileImageURLHttps());
        // The plain and the normal profile image extras both carry the same
        // getProfileImageURLHttps value.
        intent.putExtra("user_profile_image_url_normal", user.getProfileImageURLHttps());
        intent.putExtra("user_profile_image_url_bigger", user.getBiggerProfileImageURLHttps());

        // Twiccaを起動する
        fragment.startActivity(intent);
    }
}
