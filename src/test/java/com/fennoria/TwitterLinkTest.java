/*
 * Checks how links from other apps are routed by the activity that accepts twitter.com links. Each
 * case launches that activity with a view intent, takes the next activity it started, and checks
 * that intent's screen type and target extras. The like web intent is checked on the server
 * instead, after the confirmation is pressed.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fennoria.ui.IntentAccepterForTwitter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: twitter.com links and web intents opened from other apps. */
@RunWith(RobolectricTestRunner.class)
public class TwitterLinkTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** Another app opens the link; returns the activity the app started for it (null when none). */
    private static Intent open(String url) {
        // The accepting activity is launched directly with a view intent, as if another app had
        // sent it, and the next started intent is the screen it chose.
        TestHost.launch(IntentAccepterForTwitter.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return TestHost.nextStarted(null);
    }

    @Test
    public void likeWebIntentLikesAfterTheConfirmation() throws Exception {
        host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        final long id = host.api.tweet("bob", "like me from the web");
        open("https://twitter.com/intent/favorite?tweet_id=" + id);
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100);
        // The like is checked by polling the signed-in account's view of the tweet until it reads
        // as favorited.
        TestHost.waitUntil("liked on the server", () -> TweetMenu.server().showStatus(id).isFavorited());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        host.addAccount("alice");
        // The list is created on the server first, so the list link can be resolved to this id.
        final long listId = TweetMenu.server().createUserList("friends", true, "").getId();
        // Each case is a link, the expected FENNORIA_TYPE and the expected TARGET_DATA. Status
        // links, including the mobile and photo forms, expect 2 and the tweet id. Profile links,
        // including the #! form and the redirect to a profile, expect 1 and the screen name. The
        // search link expects 9 and the query.
        final String[][] cases = {
                {"https://twitter.com/bob/status/123", "2", "123"},
                {"https://mobile.twitter.com/i/web/status/456", "2", "456"},
                {"https://twitter.com/bob/status/789/photo/1", "2", "789"},
                {"https://twitter.com/bob", "1", "bob"},
                {"https://twitter.com/#!/dave", "1", "dave"},
                {"https://twitter.com/search?q=cats", "9", "cats"},
                {"https://twitter.com/i/redirect?url=https%3A%2F%2Ftwitter.com%2Fcarol", "1", "carol"}};
        for (String[] c : cases) {
            final Intent screen = open(c[0]);
            // The link is the failure message, and type and target are compared as one string, so
            // a failure shows both values.
            assertEquals(c[0], c[1] + " " + c[2], screen.getIntExtra("FENNORIA_TYPE", -1) + " " + screen.getStringExtra("TARGET_DATA"));
        }
        final Intent[] list = new Intent[1];
        TestHost.launch(IntentAccepterForTwitter.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/alice/lists/friends")));
        // The list link is polled until a started intent appears, rather than read once as open()
        // does.
        TestHost.waitUntil("the list screen", () -> (list[0] = TestHost.nextStarted(null)) != null);
        assertEquals(6, list[0].getIntExtra("FENNORIA_TYPE", -1));
        assertEquals(listId, list[0].getLongExtra("LIST_ID", -1));

        // The composer joins the parameters as text, url, each hashtag with #, then "via @bob".
        // The reply id comes from in_reply_to.
        final Intent compose = open("https://twitter.com/intent/tweet?text=hi%20there&url=https%3A%2F%2Fex.am%2Fp&hashtags=a,b&via=bob&in_reply_to=77");
        assertEquals("hi there https://ex.am/p #a #b via @bob", compose.getStringExtra("BODY"));
        assertEquals(77, compose.getLongExtra("IN_REPLY_TO_STATUS_ID", -1));
        assertTrue(compose.getComponent().getClassName().endsWith("TweetComposeActivity"));
    }
}
