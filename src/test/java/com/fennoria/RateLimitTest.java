/*
 * Checks that the home screen's rate-limit readout matches what the API server reports. It seeds
 * one followed user's tweet, opens the home tab and refreshes it. It then reads the remaining
 * home-timeline calls straight from the server through twitter4j, using the app's own stored OAuth
 * configuration, and compares that number with the main menu's "API:" row and the details dialog.
 */
package com.fennoria;

import static com.fennoria.Timelines.*;
import static com.fennoria.UiSteps.open;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennoria.util.OAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterFactory;

/** J32: the API rate limits. */
@RunWith(RobolectricTestRunner.class)
public class RateLimitTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void menuRowShowsTheTabsLimitAndItsDetailsTheServersLimits() throws Exception {
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        host.api.follow("alice", "bob");
        host.api.tweet("bob", "hello");
        final FennoRia home = open(0, me, null);
        waitRows(home, asList("hello"));
        // button5 refreshes the tab. Waiting for the same single row again lets this second
        // home-timeline request finish before the server's count is read.
        home.findViewById(R.id.button5).performClick();
        waitRows(home, asList("hello"));
        final RateLimitStatus server = new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context()).build())
                .getInstance().getRateLimitStatus().get("/statuses/home_timeline");
        assertEquals(13, server.getRemaining()); // the start's load and the refresh

        home.findViewById(R.id.menu_button).performClick();
        // The row shows remaining/limit for the current tab's endpoint, here 13 of 15. The details
        // dialog lists other endpoints too, where the untouched trends endpoint keeps its full 75.
        assertEquals("API: 13/15", tapMenuRow("API: "));
        tapDialogRow("Show Details");
        TestHost.waitUntil("the details", () -> dialogTexts().toString().contains("Timeline : 13/15"));
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("Trends : 75/75"));
    }
}
