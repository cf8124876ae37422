/*
 * Checks three timelines against the fake server seeded through host.api: the likes, the user's
 * own tweets retweeted by others, and tweets quoting the user. Each test seeds users and tweets
 * first, then opens a FennoRia screen and waits for the expected row texts in order.
 */
package com.fennoria;

import static com.fennoria.Timelines.*;
import static com.fennoria.UiSteps.open;
import static java.util.Arrays.asList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: the likes, "my tweets retweeted" and quoted-tweets tabs. */
@RunWith(RobolectricTestRunner.class)
public class LikesRetweetsQuotesTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void homeTabsShowLikesRetweetsOfMineAndQuotesOfMine() {
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        host.api.createUser("carol", "Carol");
        // The liked tweet is bob's, so the likes pane shows a different row from alice's own tweet
        // used by the other two panes.
        host.api.favorite("alice", host.api.tweet("bob", "bob's tweet"));
        final long mine = host.api.tweet("alice", "alice's tweet");
        host.api.retweet("carol", mine);
        // The quote links to alice's status by URL, and carol's tweet with this exact text is the
        // row the quoted-tweets pane is expected to list.
        final String quote = "so true https://twitter.com/alice/status/" + mine;
        host.api.tweet("carol", quote);
        final FennoRia home = open(0, me, null);

        // Drawer positions 6, 9 and 10 are expected to open the likes, retweets-of-me and
        // quoted-tweets panes, which assertPane checks after each wait.
        home.onClickSideMenu(6); // the side drawer's rows are the home tabs
        waitRows(home, asList("bob's tweet"));
        assertPane(home, PaneInfo.PaneType.FAVORITE);
        home.onClickSideMenu(9);
        waitRows(home, asList("alice's tweet"));
        assertPane(home, PaneInfo.PaneType.RT_OF_ME);
        home.onClickSideMenu(10);
        waitRows(home, asList(quote));
        assertPane(home, PaneInfo.PaneType.QUOTED_TWEETS);
    }

    private static void assertPane(FennoRia a, PaneInfo.PaneType type) {
        org.junit.Assert.assertEquals(type, a.getCurrentPaneType());
    }

    @Test
    public void refreshOfLikesFindsAnOlderTweetLikedSince() {
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        final long older = host.api.tweet("bob", "older");
        host.api.favorite("alice", host.api.tweet("bob", "middle"));
        host.api.favorite("alice", host.api.tweet("bob", "newer"));
        final FennoRia likes = open(5, me, "alice"); // the user menu's "likes"
        waitRows(likes, asList("newer", "middle"));

        // The refresh through button5 must pick up a like whose tweet id is below the rows already
        // shown, so the expected list after it ends with "older".
        host.api.favorite("alice", older); // liked after the load, but older than the rows shown
        likes.findViewById(R.id.button5).performClick();
        waitRows(likes, asList("newer", "middle", "older"));
    }

    @Test
    public void quotedTweetsSkipRetweetsAndOtherLinksToTheUser() {
        final long me = host.addAccount("alice");
        for (String sn : new String[]{"carol", "dave", "erin"}) host.api.createUser(sn, sn);
        final long mine = host.api.tweet("alice", "alice's tweet");
        final String quote = "so true https://twitter.com/alice/status/" + mine;
        // dave only retweets carol's quote, and erin's link carries a /photo/1 suffix; neither may
        // appear, so the only row is carol's quote.
        host.api.retweet("dave", host.api.tweet("carol", quote));
        host.api.tweet("erin", "her photo https://twitter.com/alice/status/" + mine + "/photo/1");
        waitRows(open(18, me, "alice"), asList(quote)); // the user menu's "quoted tweets"
    }
}
