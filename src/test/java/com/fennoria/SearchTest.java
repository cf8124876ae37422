/*
 * Tests the search screen against the API server. Typed queries list only matching tweets, and the
 * save/delete button creates and removes saved searches on the server. Language and retweet
 * preferences narrow the results, and a hashtag target searches as soon as it opens and pages to
 * older results. Saved searches are read back directly from the server with twitterOf, so each
 * assertion proves the app's request landed rather than what the screen claims.
 */
package com.fennoria;

import static com.fennoria.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;

import com.fennoria.ui.fragments.SearchTimelineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J17: search tweets and saved searches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough for every row
public class SearchTest {
    private final TestHost host = new TestHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.context());

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Adds the account "me" and the user bob, then opens the search screen for that account. A
     * non-null target goes in as TARGET_DATA, which the hashtag test relies on to start searching
     * at once.
     */
    private FennoRia searchScreen(String target) {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "Bob");
        return TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 9, me).putExtra("TARGET_DATA", target)).get();
    }

    private static void search(FennoRia screen, String text) {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(text);
        screen.findViewById(R.id.search_button).performClick();
    }

    @Test
    public void searchShowsTheMatchingTweetsAndSavesTheSearch() throws Exception {
        final FennoRia screen = searchScreen(null);
        host.api.tweet("bob", "hello world");
        host.api.tweet("bob", "goodbye world");

        search(screen, "hello");
        waitForRow(screen, "hello world");
        // Only the matching tweet may be listed; the other one shares "world" but not "hello".
        assertFalse(rows(screen).contains("goodbye"));
        screen.findViewById(R.id.search_save_delete_button).performClick();
        TestHost.waitUntil("the saved search", () -> twitterOf(host, "me").getSavedSearches().size() == 1);
        assertEquals("hello", twitterOf(host, "me").getSavedSearches().get(0).getQuery());

        // a long press offers the search as a tab and leaves the saved search alone
        TestHost.settle(500);
        // The long press is built from real touch events: a down, a wait past the platform's
        // long-press timeout plus a margin while the looper runs, then an up carrying the same
        // down time. This makes the button's long-click handling fire rather than a plain click.
        final View button = screen.findViewById(R.id.search_save_delete_button);
        final long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        TestHost.settle(ViewConfiguration.getLongPressTimeout() + 300);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        TestHost.settle(2000);
        // The server still holds exactly one saved search, so the long press neither deleted it
        // nor saved a second one.
        assertEquals(1, twitterOf(host, "me").getSavedSearches().size());
    }

    @Test
    public void languageRetweetAndFirstRetweetOnlySettingsNarrowTheResults() throws Exception {
        prefs.edit().putString("SearchLang", "ja").putBoolean("ShowFirstRTOnlyMode", true).commit(); // retweets are left out by default
        final FennoRia screen = searchScreen(null);
        host.api.createUser("carol", "Carol");
        host.api.createUser("dave", "Dave");
        host.api.tweet("bob", "hello world");
        // Only this tweet holds Japanese text, so with SearchLang "ja" it alone should match.
        // carol retweets it before dave, which makes dave's the newest retweet.
        final long ja = host.api.tweet("bob", "hello せかい");
        host.api.retweet("carol", ja);
        host.api.retweet("dave", ja);

        search(screen, "hello");
        waitForRow(screen, "hello せかい");
        // In the first pass neither the other-language tweet nor any retweet row may appear; the
        // row text is passed as the failure message.
        assertFalse(rows(screen), rows(screen).contains("hello world") || rows(screen).contains("Retweeted"));

        // Switching to all languages and turning ExcludeRTFromSearch off lets retweets in.
        // ShowFirstRTOnlyMode, still on from before, should keep just one retweet of the same
        // tweet. The settle gives the preference change time to take hold before searching again.
        prefs.edit().putString("SearchLang", "all").putBoolean("ExcludeRTFromSearch", false).commit();
        TestHost.settle(1000);
        search(screen, "hello");
        waitForRow(screen, "hello world");
        waitForRow(screen, "Dave"); // the newest retweet only
        assertFalse(rows(screen), rows(screen).contains("Carol"));
    }

    @Test
    public void aSavedSearchIsPickedFromTheEmptyBoxAndDeleted() throws Exception {
        final FennoRia screen = searchScreen(null);
        host.api.tweet("bob", "cats are nice");
        twitterOf(host, "me").createSavedSearch("cats");

        // With an empty box, a refresh is expected to list the saved searches in a dialog instead
        // of searching. Picking "cats" runs that search and turns the button into delete.
        screen.getCurrentFragmentAs(SearchTimelineFragment.class).onRefresh(); // pull to refresh with an empty box
        TestHost.waitUntil("the saved searches", () -> dialogRow("cats", null) != null);
        clickDialogRow("cats");
        waitForRow(screen, "cats are nice");
        final Button button = screen.findViewById(R.id.search_save_delete_button);
        assertEquals(string(R.string.search_delete_button), button.getText().toString());
        button.performClick();
        TestHost.waitUntil("the search deleted", () -> twitterOf(host, "me").getSavedSearches().isEmpty());
    }

    @Test
    public void aHashtagScreenSearchesAtOnceAndPagesToOlderResults() throws Exception {
        // A TweetGetCount of 5 splits the seven tweets into a page of five (number7 to number3)
        // and a second page of two, reached through the pager row.
        prefs.edit().putString("TweetGetCount", "5").commit();
        host.api.createUser("bob", "Bob");
        for (int i = 1; i <= 7; i++) host.api.tweet("bob", "#cats number" + i);

        final FennoRia screen = searchScreen("#cats");
        waitForRow(screen, "number7");
        waitForRow(screen, "number1"); // the next page, loaded by the pager row at the end
        // Splitting the rows' text on "number" gives one more piece than there are occurrences. So
        // 8 pieces minus 1 confirms exactly seven rows, with no duplicates across the two pages.
        assertEquals(rows(screen), 7, rows(screen).split("number").length - 1);
    }
}
