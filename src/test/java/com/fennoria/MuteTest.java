/*
 * Covers local mutes of users, words and clients, plus the server-side switch that hides a user's
 * retweets. The first two tests go through the UI and check what lands in the default
 * SharedPreferences under MuteUsers and MuteWords; the last writes those preferences itself,
 * reloads TPConfig and passes hand-built statuses to MyRowAdapterUtil.isMuteTweet. status builds a
 * twitter4j Status from JSON with a user, text, client name and an optional expanded link.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;

import com.fennoria.ui.adapter.MyRowAdapterUtil;
import com.fennoria.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterObjectFactory;

/** J23 mute (local: users, words, clients) and hide a user's retweets (server). */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {
    private final TestHost host = new TestHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.context());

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

        final FennoRia a = UiSteps.open(1, me, "alice");
        final Fragment tweets = UserJobs.pane(a, 1, "noisy tweet");
        UserJobs.row(tweets, "noisy tweet").performClick();
        UserJobs.menu("@alice", 2);
        UserJobs.menu(R.string.menu_user_mute);
        UserJobs.ok();
        // The mute is stored as "@alice", and the row going away afterwards shows the open
        // timeline drops it without being reopened.
        assertEquals("@alice", prefs.getString("MuteUsers", ""));
        TestHost.waitUntil("the muted row", () -> UserJobs.row(tweets, "noisy tweet") == null);

        // Pane 0 is found by alice's display name; its retweet check is expected to reach the
        // server, read back through getNoRetweetsFriendships.
        final View retweets = UserJobs.pane(a, 0, "Alice A").getView().findViewById(R.id.retweet_check);
        TestHost.waitUntil("the relationship", retweets::isShown);
        retweets.performClick();
        TestHost.waitUntil("retweets off", () -> !((CompoundButton) retweets).isChecked());
        assertEquals(alice, twitter.getNoRetweetsFriendships().getIDs()[0]);
    }

    @Test
    public void aHashtagPickedInTheTweetMuteMenuIsStoredAsAMuteWord() {
        final long me = host.addAccount("me");
        host.api.createUser("alice", "Alice A");
        host.api.tweet("alice", "sale #first #second");

        final Fragment tweets = UserJobs.pane(UiSteps.open(1, me, "alice"), 1, "sale #first");
        UserJobs.row(tweets, "sale #first").performLongClick();
        UserJobs.menu(R.string.menu_mute);
        UserJobs.menu("#second", 0);
        UserJobs.ok();
        // Only the hashtag picked is stored, not #first or the whole text; the row still goes
        // because its text holds #second.
        assertEquals("#second", prefs.getString("MuteWords", ""));
        TestHost.waitUntil("the muted row", () -> UserJobs.row(tweets, "sale #first") == null);
    }

    private static Status status(long id, long userId, String sn, String text, String client, String url) throws Exception {
        final String urls = url == null ? "" : "\"entities\":{\"urls\":[{\"url\":\"https://t.co/x\",\"expanded_url\":\"" + url
                + "\",\"display_url\":\"x\",\"indices\":[0,14]}]},";
        return TwitterObjectFactory.createStatus("{\"id\":" + id + ",\"text\":\"" + text + "\"," + urls
                + "\"source\":\"<a href=\\\"https://app.example/\\\" rel=\\\"nofollow\\\">" + client + "</a>\","
                + "\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"user\":{\"id\":" + userId + ",\"screen_name\":\"" + sn + "\"}}");
    }

    @Test
    public void storedMutesHideByUserWordHashtagLinkAndClientButNeverMyOwnTweets() throws Exception {
        // commit writes synchronously, so TPConfig.load reads these mute settings at once.
        prefs.edit().putString("MuteUsers", "@alice,@carol").putString("MuteWords", "cheap,#spam").putString("MuteClients", "BadBot").commit();
        TPConfig.load(TestHost.context());
        final long me = 1;

        assertTrue(MyRowAdapterUtil.isMuteTweet(status(11, 2, "carol", "hello", "Web", null), me));
        assertFalse(MyRowAdapterUtil.isMuteTweet(status(12, 3, "Carol", "hello", "Web", null), me));
        assertTrue(MyRowAdapterUtil.isMuteTweet(status(13, 4, "bob", "Buy CHEAP now", "Web", null), me));
        assertTrue(MyRowAdapterUtil.isMuteTweet(status(14, 4, "bob", "see \uff03SPAM here", "Web", null), me));
        assertTrue(MyRowAdapterUtil.isMuteTweet(status(15, 4, "bob", "https://t.co/x look", "Web", "https://cheap.example/"), me));
        assertFalse(MyRowAdapterUtil.isMuteTweet(status(16, 4, "bob", "https://t.co/x look", "Web", "https://fine.example/"), me));
        assertTrue(MyRowAdapterUtil.isMuteTweet(status(17, 4, "bob", "hello", "BadBot 2", null), me));
        assertFalse(MyRowAdapterUtil.isMuteTweet(status(18, 4, "bob", "hello", "Badbot", null), me));
        assertFalse(MyRowAdapterUtil.isMuteTweet(status(19, me, "alice", "cheap #spam", "BadBot", null), me));
    }
}
