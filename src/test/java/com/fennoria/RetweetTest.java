/*
 * Drives the tweet context menu against the API server. A retweet is confirmed in a dialog and
 * checked on the server, then undone from the user's own retweet row after a refresh. A second
 * test opens the retweeters list and the search-around-a-tweet jump, which must land on the
 * poster's tweets scrolled to the chosen one. Every server check polls through waitUntil, since
 * the app's calls run on background threads.
 */
package com.fennoria;

import static com.fennoria.UiSteps.string;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;

import com.fennoria.ui.fragments.TimelineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: retweet, undo, retweeters and the search around a tweet. */
@RunWith(RobolectricTestRunner.class)
public class RetweetTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void retweetThenUndoFromTheTweetMenu() throws Exception {
        final long me = host.addAccount("alice");
        final long id = TweetMenu.bobTweets(host, "worth sharing");
        final TweetMenu menu = new TweetMenu(me);
        menu.choose("worth sharing", string(R.string.menu_rt));
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100);
        // The server is asked about the original tweet id, so the check proves the retweet request
        // arrived, not just that the screen changed.
        TestHost.waitUntil("retweeted on the server", () -> TweetMenu.server().showStatus(id).isRetweetedByMe());

        // pulled to refresh, the own retweet comes first, and its menu offers the undo
        menu.timeline().onRefresh();
        // The refresh must put the user's own retweet in the first visible row before its menu can
        // offer the undo.
        TestHost.waitUntil("the own retweet", () -> TestHost.texts(menu.timeline().mRecyclerView).size() > 0
                && TestHost.texts(menu.timeline().mRecyclerView.getChildAt(0)).toString().contains("alice"));
        menu.choose("alice", string(R.string.menu_remove_rt));
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100);
        TestHost.waitUntil("undone on the server", () -> !TweetMenu.server().showStatus(id).isRetweetedByMe());
        // After the undo, the retweet row must leave the list, not merely change its label.
        TestHost.waitUntil("the retweet row gone", () -> menu.row("alice") == null);
    }

    @Test
    public void retweetersAndTheSearchAroundATweet() throws Exception {
        final long me = host.addAccount("alice");
        TweetMenu.bobTweets(host, "oldest");
        // Ten older tweets and one later tweet surround the chosen one, so a timeline opened at
        // bob's newest tweet would not have it on top. Only a real jump to that tweet passes the
        // final check.
        for (int i = 0; i < 10; i++) host.api.tweet("bob", "older " + i);
        final long id = host.api.tweet("bob", "popular one");
        host.api.createUser("carol", "Carol");
        host.api.retweet("carol", id);
        host.api.tweet("bob", "later one");
        final TweetMenu menu = new TweetMenu(me);
        menu.choose("popular one", string(R.string.menu_show_rt_users));
        // The retweeters screen is another FennoRia started by the menu choice; it is launched
        // here by hand from the queued intent.
        final FennoRia retweeters = TestHost.launch(FennoRia.class, TestHost.nextStarted(menu.home)).get();
        TestHost.waitUntil("carol listed", () -> {
            final TimelineFragment f = retweeters.getCurrentFragmentAs(TimelineFragment.class);
            return f != null && TestHost.texts(f.mRecyclerView).toString().contains("@carol");
        });

        menu.choose("popular one", string(R.string.menu_search_around_tweets));
        final Intent[] user = new Intent[1];
        // The intent is captured inside the condition because the start request may come from
        // background work and may not be queued yet on the first poll.
        TestHost.waitUntil("bob's page", () -> (user[0] = TestHost.nextStarted(menu.home)) != null);
        // bob's tweets open at the one searched around, not at his newest
        final FennoRia page = TestHost.launch(FennoRia.class, user[0]).get();
        TestHost.waitUntil("bob's tweets at the one searched around", () -> {
            final TimelineFragment f = page.getCurrentFragmentAs(TimelineFragment.class);
            // A missing fragment or no fully visible row gives -1, which keeps the loop waiting.
            // Otherwise the first fully visible row must hold the searched tweet, in the MYTWEET
            // pane.
            final int top = f == null ? -1 : ((LinearLayoutManager) f.mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            return top >= 0 && f.getPaneType() == PaneInfo.PaneType.MYTWEET && f.mStatusList.get(top).getId() == id;
        });
    }
}
