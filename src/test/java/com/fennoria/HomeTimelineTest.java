/*
 * Tests the home timeline and a list screen against the test host's API. The tests cover loading,
 * the refresh button, older pages, the gap row and how it survives a restart, mute filters, and
 * retweets from users whose retweets are turned off. Rows are awaited with Timelines.waitRows.
 * storedIds reads the tab's stored records back from the database, which is what a restart will
 * find.
 */
package com.fennoria;

import static com.fennoria.Timelines.*;
import static com.fennoria.UiSteps.open;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.TabRecord;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.OAuthUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.UserList;

/** J4: the home timeline (load, refresh, older pages, gaps), and the filters of loaded rows. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimelineTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Adds the account alice, who follows bob, and returns alice's account ID.
     */
    private long aliceFollowingBob() {
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        host.api.follow("alice", "bob");
        return me;
    }

    @Test
    public void homeShowsFollowedTweetsAndTheRefreshButtonAddsNewOnes() {
        final long me = aliceFollowingBob();
        final long first = host.api.tweet("bob", "first from bob");
        final FennoRia home = open(0, me, null);
        waitRows(home, asList("first from bob"));
        assertEquals(PaneInfo.PaneType.TIMELINE, home.getCurrentPaneType());

        final long second = host.api.tweet("bob", "second from bob");
        home.findViewById(R.id.button5).performClick(); // the toolbar's refresh button
        final TimelineFragment f = waitRows(home, asList("second from bob", "first from bob"));
        assertTrue(TestHost.texts(f.getView()).toString().contains("second from bob"));
        // The stored records follow the display: newest first.
        TestHost.waitUntil("the rows stored", () -> storedIds(me, "timeline").equals(asList(second, first)));
    }

    /**
     * Reads up to 100 records of the tab, creating the tab if it is missing. A record of rowType 2
     * maps to -1, so a gap row shows as -1 among the tweet IDs.
     */
    private static List<Long> storedIds(long accountId, String tabKey) {
        final List<Long> ids = new ArrayList<>();
        final long tabId = MyDatabaseUtil.getTabIdOrCreate(TestHost.context(), accountId, tabKey);
        for (TabRecord r : MyDatabaseUtil.getTabRecordList(TestHost.context(), tabId, tabKey, 100)) ids.add(r.rowType == 2 ? -1 : r.did);
        return ids;
    }

    @Test
    public void olderPagesGapRowAndTheirStoredRowsComeBackAfterRestart() {
        // A page size of 3 forces paging and a gap.
        setTweetGetCount(3);
        final long me = aliceFollowingBob();
        for (int i = 0; i < 5; i++) host.api.tweet("bob", "old " + i);
        final FennoRia home = open(0, me, null);
        // 3 rows a page: the older rows come through the pager row at the end
        waitRows(home, asList("old 4", "old 3", "old 2", "old 1", "old 0"));

        for (int i = 0; i < 5; i++) host.api.tweet("bob", "new " + i);
        home.findViewById(R.id.button5).performClick();
        // more new tweets than a page: a gap row stands between the new page and the old rows
        final List<String> withGap = asList("new 4", "new 3", "new 2", "new 1", "<more>", "old 4", "old 3", "old 2", "old 1", "old 0");
        waitRows(home, withGap);
        // Ten records: four new rows, the gap row and five old rows.
        TestHost.waitUntil("the gap row stored", () -> storedIds(me, "timeline").size() == 10);
        home.finish();
        App.clearAllCache(); // a new process: the rows come from the stored records and raw JSON

        // the next start shows the stored rows, the gap row with them, and tapping it fills the gap
        final FennoRia again = open(0, me, null);
        final TimelineFragment f = waitRows(again, withGap);
        // Index 4 is the "<more>" gap row in withGap.
        tapRow(f, 4);
        waitRows(again, asList("new 4", "new 3", "new 2", "new 1", "new 0", "old 4", "old 3", "old 2", "old 1", "old 0"));
        // Filling the gap removes its -1 record from storage as well.
        TestHost.waitUntil("the gap row removed", () -> !storedIds(me, "timeline").contains(-1L));
    }

    @Test
    public void rowsOfMutedUsersAndWordsAreHiddenButOwnTweetsStay() {
        // Mutes the user @carol and the word "spoiler" before the first load.
        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit()
                .putString("MuteUsers", "@carol").putString("MuteWords", "spoiler").commit();
        final long me = aliceFollowingBob();
        host.api.createUser("carol", "Carol");
        host.api.follow("alice", "carol");
        host.api.tweet("carol", "carol says hi");
        host.api.tweet("bob", "a spoiler from bob");
        host.api.tweet("bob", "plain from bob");
        host.api.tweet("alice", "my own spoiler");
        final FennoRia home = open(0, me, null);
        // waitRows lists all four loaded statuses, muted ones included. The hiding is checked on
        // the texts of the shown view.
        final TimelineFragment f = waitRows(home, asList("my own spoiler", "plain from bob", "a spoiler from bob", "carol says hi"));
        final String shown = TestHost.texts(f.getView()).toString();
        assertTrue(shown, shown.contains("my own spoiler") && shown.contains("plain from bob"));
        assertTrue(shown, !shown.contains("carol says hi") && !shown.contains("a spoiler from bob"));
    }

    @Test
    public void loadedRetweetsOfUsersWhoseRetweetsAreTurnedOffAreDropped() throws Exception {
        final long me = aliceFollowingBob();
        final long bob = host.api.createUser("bob", null);
        // A Twitter instance built from the app's configuration acts as the signed-in account.
        final Twitter alice = new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context()).build()).getInstance();
        final UserList list = alice.createUserList("friends", true, "");
        alice.createUserListMember(list.getId(), bob);
        alice.updateFriendship("bob", false, false); // turns off bob's retweets
        host.api.tweet("bob", "bob's first");

        // Opens the list screen with the list's ID and name as extras.
        final android.content.Intent i = FennoRia.createIntent(TestHost.context(), 6, me);
        i.putExtra("LIST_ID", list.getId());
        i.putExtra("LIST_NAME", "friends");
        final FennoRia listScreen = TestHost.launch(FennoRia.class, i).get();
        waitRows(listScreen, asList("bob's first"));
        // Waits until the no-retweets cache holds bob, so the refresh below is filtered with it.
        TestHost.waitUntil("the no-retweet ids", () -> App.getNoRetweetsIdsManager(me).isMuting(bob));

        host.api.createUser("carol", "Carol");
        host.api.retweet("bob", host.api.tweet("carol", "carol's tweet"));
        host.api.tweet("bob", "bob's second");
        listScreen.findViewById(R.id.button5).performClick();
        // Bob's retweet of carol's tweet is dropped; only bob's own tweets remain.
        waitRows(listScreen, asList("bob's second", "bob's first"));
    }
}
