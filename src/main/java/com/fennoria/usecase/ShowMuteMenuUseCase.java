/*
 * Builds a dialog that lists what can be muted from one tweet: its author, its posting app, then
 * each of its hashtags in order. Clicks are routed by item position. Positions 0 and 1 are fixed,
 * and any position from 2 onward indexes back into the hashtag array, so the order in which items
 * are added must match the switch. Each choice is passed to a separate confirmation use case built
 * on the same fragment.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import iconfont.EntypoIcon;
import iconfont.IconicIcon;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.IconAlertDialogHelper;

import twitter4j.HashtagEntity;
import twitter4j.Status;

public class ShowMuteMenuUseCase {
    private final TimelineFragment fragment;

    public ShowMuteMenuUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void showMuteMenu(final Status status) {
        final FragmentActivity activity = fragment.getActivity();
        AlertDialogWrapper.BuilderWrapper alertDialogBuilder = new AlertDialogWrapper.BuilderWrapper(activity);
        alertDialogBuilder.setTitle("Mute Target");

        ArrayList<IconAlertDialogHelper.IconItem> menuList = new ArrayList<>();

        // ユーザ
        final String screenName = status.getUser().getScreenName();
        // The screen name and source are kept as final locals so that the click listener mutes
        // exactly the strings shown in the menu.
        menuList.add( MenuItemFactory.createMenuItem(activity, "user:@" + screenName, EntypoIcon.USER, TPConfig.funcColorTwitterActionDelete ) );

        // アプリ
        final String source = TPUtil.getSourceName(status.getSource());
        // getSourceName turns the tweet's raw source field into the display name, and that name is
        // both shown and passed to the app mute.
        menuList.add( MenuItemFactory.createMenuItem(activity, "app:" + source, EntypoIcon.COG, TPConfig.funcColorTwitterActionDelete ) );

        // ハッシュタグ
        for (HashtagEntity hashtag : status.getHashtagEntities()) {
            // Hashtag items begin at position 2, so a tweet with no hashtags gives a two-item menu
            // and the default branch is never reached.
            menuList.add( MenuItemFactory.createMenuItem(activity, "#" + hashtag.getText(), IconicIcon.HASH, TPConfig.funcColorTwitterActionDelete) );
        }

        alertDialogBuilder.setAdapter(IconAlertDialogHelper.createAdapter(activity, menuList, null), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // ユーザ
                        new MuteUserUseCase(fragment).confirmUserMute(screenName);
                        break;
                    case 1: // アプリ
                        new MuteAppUseCase(fragment).confirmAppMute(source);
                        break;
                    default: // ハッシュタグ
                        // which - 2 maps the clicked position back to the hashtag array: tapping
                        // the fourth item (which = 3) picks getHashtagEntities()[1], with the same
                        // '#' prefix as its label.
                        final String tag = "#" + status.getHashtagEntities()[which - 2].getText();
                        new MuteHashtagUseCase(fragment).confirmHashtagMute(tag);
                        break;
                }
            }
        });

        AlertDialogWrapper dlg = alertDialogBuilder.create();
        dlg.show();
    }
}
