package com.fennoria;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fennoria.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

/** J23 mute a user from the user submenu (local) and turn the user's retweets off on the profile tab (server). */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void muteFromTheUserSubmenuHidesTheTweetsAndRetweetSwitchGoesToTheServer() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice A");
        host.api.tweet("alice", "noisy tweet");
        host.api.follow("me", "alice");
        final Twitter twitter = AccountUtil.getTwitterInstance(TestHost.context(), me);

        final FennoRia a = UserJobs.open(1, me, "alice");
        final Fragment tweets = UserJobs.pane(a, 1, "noisy tweet");
        UserJobs.row(tweets, "noisy tweet").performClick();
        UserJobs.menu("@alice", 2);
        UserJobs.menu(R.string.menu_user_mute);
        UserJobs.ok();
        assertEquals("@alice", PreferenceManager.getDefaultSharedPreferences(TestHost.context()).getString("MuteUsers", ""));
        UserJobs.waitUntil("the muted row", () -> UserJobs.row(tweets, "noisy tweet") == null);

        final View retweets = UserJobs.pane(a, 0, "Alice A").getView().findViewById(R.id.retweet_check);
        UserJobs.waitUntil("the relationship", retweets::isShown);
        retweets.performClick();
        UserJobs.waitUntil("retweets off", () -> twitter.getNoRetweetsFriendships().getIDs().length == 1);
        assertEquals(alice, twitter.getNoRetweetsFriendships().getIDs()[0]);
    }
}
