/*
 * Opens FennoRia screens about one user from a timeline fragment: the user's tweets, favorites,
 * lists, quoted tweets or an image-only timeline. Each path builds its intent with
 * FennoRia.createIntent, a numeric screen type and the pane's account id. It then passes the
 * screen name as TARGET_DATA and starts the screen with request code 102. Where a full User object
 * is at hand, it is first stored in App.sUserCacheByScreenName, keyed by screen name.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.App;
import com.fennoria.ScreenNameUser;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.TimelineFragment;

import twitter4j.User;

public class ShowUserTimelineUseCase {
    private final TimelineFragment fragment;

    public ShowUserTimelineUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shared by both showUserTimeline overloads, which differ only in the SHOW_PROFILE flag they
     * pass.
     */
    private void _showUserTimeline(String screenName, boolean showProfile) {
        // ユーザツイートタイムライン表示
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 1, fragment.mPaneInfo.getAccountId());
        intent.putExtra("SHOW_PROFILE", showProfile);
        intent.putExtra("TARGET_DATA", screenName);
        fragment.startActivityForResult(intent, 102);
    }

    /**
     * Favorites, lists and quoted tweets (types 5, 13 and 18) pass only the screen name and never
     * write to the user cache.
     */
    public void showUserFavorites(ScreenNameUser screenNameUser) {
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 5, fragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", screenNameUser.screenName);
        fragment.startActivityForResult(intent, 102);
    }

    public void showUserLists(ScreenNameUser screenNameUser) {
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 13, fragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", screenNameUser.screenName);
        fragment.startActivityForResult(intent, 102);
    }

    public void showUserQuotedTweets(ScreenNameUser screenNameUser) {
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 18, fragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", screenNameUser.screenName);
        fragment.startActivityForResult(intent, 102);
    }

    /**
     * The cache key is taken from user.getScreenName(), while the screen opens with
     * screenNameUser.screenName. When there is no user, the timeline still opens, just without
     * caching.
     */
    public void showUserTimeline(ScreenNameUser screenNameUser) {
        if (screenNameUser.user != null) {
            App.sUserCacheByScreenName.put(screenNameUser.user.getScreenName(), screenNameUser.user);
        }
        _showUserTimeline(screenNameUser.screenName,false);
    }

    /**
     * A null user does nothing at all: nothing is cached and no screen opens.
     */
    public void showUserTimeline(User user, boolean showProfile) {
        if (user != null) {
            // キャッシュに登録
            App.sUserCacheByScreenName.put(user.getScreenName(), user);
            _showUserTimeline(user.getScreenName(),showProfile);
        }
    }

    /**
     * Uses the same screen type 1 as the plain user timeline and differs only by the
     * IMAGE_ONLY_MODE extra. Unlike showUserTimeline, this method uses screenNameUser.screenName
     * as the cache key.
     */
    public void showUserTimelineImageOnly(ScreenNameUser screenNameUser) {
        if (screenNameUser.user != null) {
            // キャッシュに登録
            App.sUserCacheByScreenName.put(screenNameUser.screenName, screenNameUser.user);
        }

        // 画像だけタイムライン
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 1, fragment.mPaneInfo.getAccountId());
        intent.putExtra("IMAGE_ONLY_MODE", true);
        intent.putExtra("TARGET_DATA", screenNameUser.screenName);
        fragment.startActivityForResult(intent, 102);
    }

}
