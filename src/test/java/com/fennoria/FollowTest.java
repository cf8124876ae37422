package com.fennoria;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fennoria.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

/** J20 follow / unfollow and friend lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void followFromTheProfileTabThenTheFollowerListShowsMe() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("alice", "Alice A");
        final Twitter twitter = AccountUtil.getTwitterInstance(TestHost.context(), me);

        final FennoRia a = UserJobs.open(1, me, "alice");
        final Fragment profile = UserJobs.pane(a, 0, "Alice A");
        final View follow = profile.getView().findViewById(R.id.follow_button);
        UserJobs.waitUntil("the relationship", follow::isShown);
        follow.performClick();
        UserJobs.ok();
        UserJobs.waitUntil("the follow", () -> twitter.showFriendship("me", "alice").isSourceFollowingTarget());
        UserJobs.pane(a, 0, "Followers:1");

        profile.getView().findViewById(R.id.follower_count_text).performClick();
        final Intent followers = TestHost.nextStarted(a);
        assertEquals(4, followers.getIntExtra("FENNORIA_TYPE", -1));
        final FennoRia list = TestHost.launch(FennoRia.class, followers).get();
        UserJobs.pane(list, 1, "@me");
    }
}
