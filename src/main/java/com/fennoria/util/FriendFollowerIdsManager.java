/*
 * Answers follow-relationship questions for one account from two in-memory ID sets. load() fills
 * these sets asynchronously through a new FriendFollowerIdsLoadTask, which calls the given
 * listener when it finishes. The put and remove methods change the sets directly, so answers
 * reflect local edits until a later load clears and refills the sets.
 */
package com.fennoria.util;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the friend and follower ID sets of one account. FriendFollowerIdsLoadTask fills the fields
 * directly from its background thread, so the sets are concurrent.
 */
public class FriendFollowerIdsManager {

    public interface OnLoadedListener {
        void onLoaded(boolean b);
    }

    final Set<Long> mFriendsIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());   // 自分がフォローしているユーザーID群（＝Friends）
    final Set<Long> mFollowersIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>()); // 自分をフォローしているユーザーID群（＝Followers）
    /**
     * If the friend count plus the follower count is over this value, the load task skips the API
     * fetch.
     */
    static final int FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX = 70 * 1000;

    public FriendFollowerIdsManager() {
    }

    public boolean isFollowed(long userId) {
        return mFollowersIds.contains(userId);
    }

    public boolean isFollowing(long userId) {
        return mFriendsIds.contains(userId);
    }

    /**
     * True as soon as either set has one ID, so an account with no friends and no followers never
     * counts as loaded, while one put call is enough to make it count.
     */
    public boolean isLoaded() {
        return (mFriendsIds.size() > 0) || (mFollowersIds.size() > 0);
    }

    public void load(Context context, long myAccountId, boolean forceReload, OnLoadedListener onLoadedListener) {
        // Each call starts a separate task that writes into this object's two sets.
        new FriendFollowerIdsLoadTask(this, context, myAccountId, forceReload, onLoadedListener).parallelExecute();
    }

    public void clear() {
        mFriendsIds.clear();
        mFollowersIds.clear();
    }

    public void putFakeFollowerUser(long userId) {
        mFollowersIds.add(userId);
    }
    public void putFakeFollowingUser(long userId) {
        mFriendsIds.add(userId);
    }
    public void removeFakeFollowerUser(long userId) {
        mFollowersIds.remove(userId);
    }
    public void removeFakeFollowingUser(long userId) {
        mFriendsIds.remove(userId);
    }
}
