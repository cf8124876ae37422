/*
 * Tests deleting one's own tweet from the tweet menu, against the test host's API. Each test posts
 * a tweet, picks the remove entry on its row, accepts the dialog and waits for the row to leave
 * the menu. The latest toast shows which path ran. The host is closed after each test, so accounts
 * and server state do not carry over.
 */
package com.fennoria;

import static com.fennoria.UiSteps.string;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.TwitterException;

/** J13: delete an own tweet from the tweet menu. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTweetTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A successful lookup means the status still exists. A TwitterException counts as gone only
     * when its status code is 404.
     */
    private static boolean goneFromServer(long id) {
        try {
            TweetMenu.server().showStatus(id);
            return false;
        } catch (TwitterException e) {
            return e.getStatusCode() == 404;
        }
    }

    @Test
    public void deleteOwnTweetFromTheTweetMenu() throws Exception {
        final long me = host.addAccount("alice");
        final long id = host.api.tweet("alice", "regret this");
        final TweetMenu menu = new TweetMenu(me);
        menu.choose("regret this", string(R.string.menu_remove_tweet));
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100);

        // The removal does not finish within the click, so the row is polled for instead of
        // checked at once.
        TestHost.waitUntil("the row gone", () -> menu.row("regret this") == null);
        assertEquals(string(R.string.deleted_message), ShadowToast.getTextOfLatestToast());
        assertEquals(true, goneFromServer(id));
    }

    @Test
    public void tweetAlreadyDeletedElsewhereLeavesTheTimeline() throws Exception {
        final long me = host.addAccount("alice");
        final long id = host.api.tweet("alice", "deleted twice");
        final TweetMenu menu = new TweetMenu(me);
        TestHost.waitUntil("the row", () -> menu.row("deleted twice") != null);
        // With the status already gone, the app's own delete request meets a 404. The row must
        // still be dropped, with the already-deleted toast.
        TweetMenu.server().destroyStatus(id); // elsewhere: the server now answers 404

        menu.choose("deleted twice", string(R.string.menu_remove_tweet));
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100);
        TestHost.waitUntil("the row gone", () -> menu.row("deleted twice") == null);
        assertEquals(string(R.string.already_deleted_message), ShadowToast.getTextOfLatestToast());
    }
}
