/*
 * Tests the per-account ID caches behind mutual-follow marks and retweet hiding. Home start
 * fetches follows, followers and no-retweet IDs into files named by prefix and account ID. A fresh
 * file is read instead of the API, and a forced reload or an old file triggers a new fetch. The
 * managers from App are taken before the launch and checked once the files appear.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennoria.util.FriendFollowerIdsManager;
import com.fennoria.util.NoRetweetsIdsManager;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.TwitterFactory;

/** J33: background ID caches (mutual-follow marks, RT hiding). */
@RunWith(RobolectricTestRunner.class)
public class IdCachesTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void homeStartLoadsFollowsFollowersAndNoRetweetsIntoTheirCaches() throws Exception {
        final long me = host.addAccount("stub_user");
        final long alice = host.api.createUser("alice", null), bob = host.api.createUser("bob", null);
        host.api.follow("stub_user", "alice");
        host.api.follow("bob", "stub_user");
        // Turning off alice's retweets through the signed-in account puts alice in the no-retweets
        // IDs.
        new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context()).build()).getInstance().updateFriendship("alice", false, false);
        final FriendFollowerIdsManager ff = App.getFriendFollowerIdsManagers(me);
        final NoRetweetsIdsManager noRts = App.getNoRetweetsIdsManager(me);

        TestHost.launch(FennoRia.class, null);
        final File friends = cache(me, "friends_"), followers = cache(me, "followers_"), noRtFile = cache(me, "no_retweets_ids_");
        // A non-empty length in all three files signals that each fetch has been written.
        TestHost.waitUntil("the ID caches", () -> friends.length() > 0 && followers.length() > 0 && noRtFile.length() > 0);

        assertTrue(ff.isFollowing(alice) && !ff.isFollowed(alice));
        assertTrue(ff.isFollowed(bob) && !ff.isFollowing(bob));
        assertTrue(noRts.isMuting(alice));
        assertFalse(noRts.isMuting(bob));
        // 8 bytes is one long ID, alice, the only account followed.
        assertEquals(8, friends.length());
    }

    @Test
    public void aFreshCacheIsReadWithoutTheApiAForcedOrStaleOneIsFetchedAgain() throws Exception {
        final long me = host.addAccount("stub_user");
        final long alice = host.api.createUser("alice", null);
        host.api.follow("stub_user", "alice");
        new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context()).build()).getInstance().updateFriendship("alice", false, false);
        final FriendFollowerIdsManager ff = App.getFriendFollowerIdsManagers(me);
        final NoRetweetsIdsManager noRts = App.getNoRetweetsIdsManager(me);
        // IDs 42, 43 and 44 are unknown to the server, so finding them in the managers proves the
        // files were read and the API was not.
        write(cache(me, "friends_"), 42);
        write(cache(me, "followers_"), 43);
        write(cache(me, "no_retweets_ids_"), 44);

        final FennoRia home = TestHost.launch(FennoRia.class, null).get();
        TestHost.waitUntil("the cached IDs", () -> ff.isFollowed(43) && noRts.isMuting(44));
        assertTrue(ff.isFollowing(42) && !ff.isFollowing(alice));

        // true forces a fetch despite the fresh files; the server's data then replaces 42 and 43.
        home.loadFriendFollowerIds(true);
        TestHost.waitUntil("the reloaded IDs", () -> ff.isFollowing(alice));
        assertFalse(ff.isFollowing(42) || ff.isFollowed(43));

        // Back-dates the file three days (3 × 24 × 3600 × 1000 = 259,200,000 ms). With false, only
        // the file's age can cause the refetch. clear() empties the in-memory set, so the wait
        // below passes only after a reload.
        cache(me, "no_retweets_ids_").setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        noRts.clear();
        home.loadNoRetweetsIds(false);
        TestHost.waitUntil("the refetched no-retweets IDs", () -> noRts.isMuting(alice));
        assertFalse(noRts.isMuting(44));
    }

    /**
     * Writes a single long: 8 bytes, the same size the friends file is expected to have.
     */
    private static void write(File file, long id) throws Exception {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(id);
        }
    }

    /**
     * The account's cache file is the prefix plus the account ID plus ".dat".
     */
    private static File cache(long me, String prefix) {
        return TPUtil.getAccountCacheFile(TestHost.context(), me, prefix + me + ".dat");
    }
}
