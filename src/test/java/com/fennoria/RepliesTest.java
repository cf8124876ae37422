/*
 * Tests the mentions tab reached from the toolbar. Five mentions and one unrelated tweet are
 * seeded, and the reply button opens the REPLY pane with every mention loaded across two pages. A
 * per-account preference tracks the newest mention shown, and a second press on that tab reloads
 * the list and picks up a new reply.
 */
package com.fennoria;

import static com.fennoria.Timelines.*;
import static com.fennoria.UiSteps.open;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the replies (mentions) tab. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the account's "ReplyTopStatusId_" preference, or -1 when it is unset.
     */
    private static long replyTop(long me) {
        return PreferenceManager.getDefaultSharedPreferences(TestHost.context()).getLong("ReplyTopStatusId_" + me, -1);
    }

    @Test
    public void replyButtonShowsMentionsAndReloadsThemOnTheReplyTab() {
        // With 3 tweets per request, the five mentions need a first page of m4, m3 and m2, then a
        // second page through the pager row for m1 and m0.
        setTweetGetCount(3);
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        long newest = 0;
        for (int i = 0; i < 5; i++) newest = host.api.tweet("bob", "@alice m" + i);
        host.api.tweet("bob", "not for alice");
        final FennoRia home = open(0, me, null);
        // The home tab stays empty because alice follows nobody; the mentions appear only once the
        // reply tab loads.
        waitRows(home, asList());

        home.findViewById(R.id.button4).performClick(); // the toolbar's reply button
        // a page of 3, then the older ones through the pager row; the newest stays the seen top
        waitRows(home, asList("@alice m4", "@alice m3", "@alice m2", "@alice m1", "@alice m0"));
        assertEquals(PaneInfo.PaneType.REPLY, home.getCurrentPaneType());
        assertEquals(newest, replyTop(me));

        final long reply = host.api.reply("bob", "@alice answer", newest);
        home.findViewById(R.id.button4).performClick(); // on the reply tab it reloads
        waitRows(home, asList("@alice answer", "@alice m4", "@alice m3", "@alice m2", "@alice m1", "@alice m0"));
        assertEquals(reply, replyTop(me));
    }
}
