/*
 * Tests following and unfollowing from a user's screens and the paging of follow lists. The first
 * test follows from the profile pane, opens the follower list from the follower count, then
 * unfollows through the user submenu of a tweet row. It checks each step on the server. The other
 * tests use a page size of two and check which follow lists end up in the user info rows found by
 * a name prefix.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

/** J20 follow / unfollow and friend lists (cursor paging; one's own follows kept for @-completion in user_info). */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void followFromTheProfileTabShowsInTheFollowerListThenUnfollowFromTheUserSubmenu() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice A");
        host.api.tweet("alice", "hi all");
        // A Twitter instance for the account lets the test check the friendship directly on the
        // server.
        final Twitter twitter = AccountUtil.getTwitterInstance(TestHost.context(), me);

        final FennoRia a = UiSteps.open(1, me, "alice");
        final Fragment profile = UserJobs.pane(a, 0, "Alice A");
        final View follow = profile.getView().findViewById(R.id.follow_button);
        // The follow button becomes visible only once the relationship has loaded, so the click
        // waits for it.
        TestHost.waitUntil("the relationship", follow::isShown);
        follow.performClick();
        UserJobs.ok();
        TestHost.waitUntil("the follow", () -> twitter.showFriendship("me", "alice").isSourceFollowingTarget());
        // Waits until the profile pane shows the new follower count before tapping that count.
        UserJobs.pane(a, 0, "Followers:1");

        profile.getView().findViewById(R.id.follower_count_text).performClick();
        final Intent followers = TestHost.nextStarted(a);
        assertEquals(4, followers.getIntExtra("FENNORIA_TYPE", -1));
        final FennoRia list = TestHost.launch(FennoRia.class, followers).get();
        UserJobs.pane(list, 1, "@me");

        // Waits until the account's friend-ID cache lists alice as followed, so the user submenu
        // is built with that state.
        TestHost.waitUntil("my follows known", () -> App.getFriendFollowerIdsManagers(me).isFollowing(alice));
        UserJobs.row(UserJobs.pane(a, 1, "hi all"), "hi all").performClick();
        UserJobs.menu("@alice", 2);
        UserJobs.menu(R.string.unfollow_confirm_title);
        UserJobs.ok();
        TestHost.waitUntil("the unfollow", () -> !twitter.showFriendship("me", "alice").isSourceFollowingTarget());
    }

    @Test
    public void ownFollowListPagesByCursorAndIsSavedForCompletion() {
        final long me = host.addAccount("me");
        for (String sn : new String[]{"ann1", "ann2", "ann3"}) {
            host.api.createUser(sn, sn);
            host.api.follow("me", sn);
        }
        // With two rows a page and auto-paging off, three follows give a first page that holds
        // @ann2 but not @ann1. A pager row must be tapped for the rest.
        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit().putString("TweetGetCount", "2").putBoolean("UseAutoPager", false).commit();

        final Fragment follows = UserJobs.pane(UiSteps.open(3, me, "me"), 0, "@ann2");
        assertNull(UserJobs.row(follows, "@ann1"));
        UserJobs.pager(follows).performClick();
        TestHost.waitUntil("the next page", () -> UserJobs.row(follows, "@ann1") != null);
        // Once the last page is loaded, the pager row is gone.
        assertNull(UserJobs.pager(follows));
        // All three follows match the prefix "ann" in the user info rows, which shows the own list
        // was saved.
        TestHost.waitUntil("the saved follows", () -> MyDatabaseUtil.getUserInfoList(TestHost.context(), "ann", 50).size() == 3);
    }

    @Test
    public void anotherUsersFollowListIsNotSaved() {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "bob");
        host.api.createUser("ann1", "ann1");
        host.api.follow("bob", "ann1");
        UserJobs.pane(UiSteps.open(3, me, "bob"), 0, "@ann1");
        // Gives any background save time to run, so the zero count below is not read too early.
        TestHost.settle(500);
        assertEquals(0, MyDatabaseUtil.getUserInfoList(TestHost.context(), "ann", 50).size());
    }
}
