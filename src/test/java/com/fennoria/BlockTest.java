/*
 * Robolectric test that blocks a user from the long-press menu of her tweet, then unblocks her
 * from the blocked-users screen. Each step is checked on the local Twitter server through a
 * twitter4j client for the same account. The UI is driven by the UiSteps and UserJobs helpers, and
 * each server check polls with waitUntil because the result is not yet there when the tap returns.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import com.fennoria.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

/** J21 block from a tweet's long-press menu, unblock from the blocked-users screen. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void blockFromTheTweetMenuThenUnblockFromTheBlockList() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice A");
        host.api.tweet("alice", "buy cheap stuff");
        final Twitter twitter = AccountUtil.getTwitterInstance(TestHost.context(), me);

        final FennoRia a = UiSteps.open(1, me, "alice");
        final Fragment tweets = UserJobs.pane(a, 1, "buy cheap stuff");
        UserJobs.row(tweets, "buy cheap stuff").performLongClick();
        UserJobs.menu(R.string.menu_misc_block_mute);
        UserJobs.menu(R.string.menu_block);
        UserJobs.ok();
        // Exactly one blocked id is expected, and it must be alice's.
        TestHost.waitUntil("the block", () -> twitter.getBlocksIDs().getIDs().length == 1);
        assertEquals(alice, twitter.getBlocksIDs().getIDs()[0]);

        final FennoRia blocks = UiSteps.open(10, -1, null);
        // Tapping alice's row on the blocked-users screen offers the unblock entry; after
        // confirming, the block list must be empty.
        UserJobs.row(UserJobs.pane(blocks, 0, "@alice"), "@alice").performClick();
        UserJobs.menu(R.string.menu_delete_from_block_list);
        UserJobs.ok();
        TestHost.waitUntil("the unblock", () -> twitter.getBlocksIDs().getIDs().length == 0);
    }
}
