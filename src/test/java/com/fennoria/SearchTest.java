package com.fennoria;

import static com.fennoria.DirectMessageTest.clickDialogRow;
import static com.fennoria.DirectMessageTest.list;
import static com.fennoria.DirectMessageTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.fennoria.ui.fragments.SearchTimelineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import twitter4j.SavedSearch;

/** J17: search tweets and saved searches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough for every row
public class SearchTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    private FennoRia searchScreen(long accountId) {
        return TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 9, accountId)).get();
    }

    private static void search(FennoRia screen, String text) {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(text);
        screen.findViewById(R.id.search_button).performClick();
    }

    @Test
    public void searchShowsTheMatchingTweetsAndSavesTheSearch() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "Bob");
        host.api.tweet("bob", "hello world");
        host.api.tweet("bob", "goodbye world");

        final FennoRia screen = searchScreen(me);
        search(screen, "hello");
        waitForRow(screen, "hello world");
        assertFalse(TestHost.texts(list(screen)).toString().contains("goodbye"));

        screen.findViewById(R.id.search_save_delete_button).performClick();
        TestHost.waitUntil("the saved search", () -> savedSearches("me").size() == 1);
        assertEquals("hello", savedSearches("me").get(0).getQuery());
    }

    @Test
    public void languageAndRetweetSettingsNarrowTheQuery() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "Bob");
        host.api.createUser("carol", "Carol");
        host.api.tweet("bob", "hello world");
        host.api.retweet("carol", host.api.tweet("bob", "hello せかい"));
        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit().putString("SearchLang", "ja").commit();

        final FennoRia screen = searchScreen(me);
        search(screen, "hello");
        waitForRow(screen, "hello せかい");
        String rows = TestHost.texts(list(screen)).toString();
        assertFalse(rows, rows.contains("hello world") || rows.contains("Carol"));

        // retweets are kept when the setting says so, and "all" languages add no filter
        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit()
                .putString("SearchLang", "all").putBoolean("ExcludeRTFromSearch", false).commit();
        TestHost.settle(1000);
        search(screen, "hello");
        waitForRow(screen, "hello world");
        waitForRow(screen, "Carol");
    }

    @Test
    public void aSavedSearchIsPickedFromTheEmptyBoxAndDeleted() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "Bob");
        host.api.tweet("bob", "cats are nice");
        DirectMessageTest.twitterOf(host, "me").createSavedSearch("cats");

        final FennoRia screen = searchScreen(me);
        screen.getCurrentFragmentAs(SearchTimelineFragment.class).onRefresh(); // pull to refresh with an empty box
        TestHost.waitUntil("the saved searches", () -> TestHost.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? null
                : org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("cats"));
        clickDialogRow("cats");
        waitForRow(screen, "cats are nice");
        final Button button = screen.findViewById(R.id.search_save_delete_button);
        assertEquals(TestHost.context().getString(R.string.search_delete_button), button.getText().toString());

        button.performClick();
        TestHost.waitUntil("the search deleted", () -> savedSearches("me").isEmpty());
    }

    private List<SavedSearch> savedSearches(String screenName) throws Exception {
        return DirectMessageTest.twitterOf(host, screenName).getSavedSearches();
    }
}
