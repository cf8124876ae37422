/*
 * Robolectric tests that write tweets in TweetComposeActivity, post them by running
 * TweetPostIntentService by hand, and read the result back from the local Twitter server. compose
 * types into the composer and taps the tweet button. runPostService then takes the service start
 * the app requested and runs it on the test thread, since Robolectric records service starts
 * without running them. The tests cover a reply and a quote chosen from the tweet menu, a picture
 * shared by another app, the length limit, and a failed post that reopens the composer.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fennoria.ui.IntentAccepterForPhoto;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.util.HashTagUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

/** J9: compose and post a tweet (reply, quote, images). */
@RunWith(RobolectricTestRunner.class)
public class ComposeTweetTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the composer the app started, types after the cursor and taps the tweet button. */
    private static void compose(Intent started, String typed) {
        final TweetComposeActivity c = TestHost.launch(TweetComposeActivity.class, started).get();
        final EditText body = c.findViewById(R.id.body_edit);
        // Inserting at the selection end keeps any text the composer put in first, such as "@bob "
        // for a reply, ahead of the typed words.
        body.getText().insert(body.getSelectionEnd(), typed);
        c.findViewById(R.id.submit_button_top).performClick();
        TestHost.settle(100);
    }

    private static void postWithoutConfirmation() {
        // With the confirmation off, the tap posts at once and there is no "Post this tweet?"
        // dialog to press.
        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit().putBoolean("ShowTweetConfirmDialog", false).commit();
    }

    /** The host runs the service the app started (null when none was). */
    private static Intent runPostService() {
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Returns null when the composer started no service, which bodyOver140UnitsIsRefused reads
        // as a refused post.
        if (started != null) Robolectric.buildIntentService(TweetPostIntentService.class, started).create().handleIntent();
        return started;
    }

    private Status lastTweetOf(String screenName) throws Exception {
        // The first entry of the user's timeline is taken as the newest post.
        return TweetMenu.server().getUserTimeline(screenName).get(0);
    }

    @Test
    public void replyFromTheTweetMenuIsPosted() throws Exception {
        final long me = host.addAccount("alice");
        final long id = TweetMenu.bobTweets(host, "hello from bob");
        final TweetMenu menu = new TweetMenu(me);
        menu.choose("hello from bob", UiSteps.string(R.string.menu_reply));
        compose(TestHost.nextStarted(menu.home), "hi there #tea");
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100); // "Post this tweet?"
        runPostService();

        final Status posted = lastTweetOf("alice");
        assertEquals("@bob hi there #tea", posted.getText());
        assertEquals(id, posted.getInReplyToStatusId());
        final SharedPreferences pref = TPConfig.getSharedPreferences(TestHost.context());
        assertEquals("[]", pref.getString("TweetDraftsJsonArray", null)); // the draft kept while posting is gone
        assertEquals("tea", HashTagUtil.loadHashtags(pref).getFirst()); // offered by the hashtag button next time
    }

    @Test
    public void quoteAndSharedImageArePosted() throws Exception {
        final long me = host.addAccount("alice");
        final long id = TweetMenu.bobTweets(host, "hello from bob");
        postWithoutConfirmation();
        final TweetMenu menu = new TweetMenu(me);
        menu.choose("hello from bob", UiSteps.string(R.string.menu_quote_tweet));
        compose(TestHost.nextStarted(menu.home), "so true");
        runPostService();
        // The quote is read back as the quoted status id, which must be bob's tweet.
        assertEquals(id, lastTweetOf("alice").getQuotedStatusId());

        // another app shares a picture with a caption
        final File png = new File(TestHost.context().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 64 by 48 PNG is written to the cache directory so that a file Uri can be shared.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)).putExtra(Intent.EXTRA_TEXT, "look");
        // IntentAccepterForPhoto takes the share and forwards it to the composer. The test
        // launches the composer from the forwarded intent and waits until the picture row is shown
        // before posting.
        final IntentAccepterForPhoto accepter = TestHost.launch(IntentAccepterForPhoto.class, share).get();
        final TweetComposeActivity c = TestHost.launch(TweetComposeActivity.class, TestHost.nextStarted(accepter)).get();
        TestHost.waitUntil("the picture attached", () -> c.findViewById(R.id.LinearLayoutForPicture).isShown());
        c.findViewById(R.id.submit_button_top).performClick();
        runPostService();
        final Status posted = lastTweetOf("alice");
        assertTrue(posted.getText().startsWith("look"));
        assertEquals(1, posted.getMediaEntities().length);
    }

    @Test
    public void bodyOver140UnitsIsRefused() {
        host.addAccount("alice");
        postWithoutConfirmation();
        // A plain letter counts one unit and U+3042 counts as two letters, so 280 letters or 140
        // of U+3042 pass and one more of either is refused. The link case has 377 characters but
        // weighs 256 + 1 + 23 = 280.
        final String[][] cases = {{repeat("a", 280), "posted"}, {repeat("a", 281), null},
                {repeat("\u3042", 140), "posted"}, {repeat("\u3042", 141), null},
                {repeat("a", 256) + " https://example.com/" + repeat("p", 100), "posted"}}; // a link counts 23
        for (String[] c : cases) {
            compose(TweetComposeActivity.createIntent(TestHost.context(), -1), c[0]);
            // Each case puts its length in the failure message, and a refused case must start no
            // post service.
            assertEquals(c[0].length() + " chars", c[1], runPostService() == null ? null : "posted");
        }
        // The latest toast must still be the length error, even though the last case posted.
        assertEquals(UiSteps.string(R.string.write_view_body_length_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPostReopensTheComposerOnItsDraft() {
        host.addAccount("alice");
        postWithoutConfirmation();
        compose(TweetComposeActivity.createIntent(TestHost.context(), -1), "lost words");
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:9/1.1/"); // the server can't be reached
        runPostService();

        // After the failure the service starts the composer again with an ERROR_MESSAGE extra.
        // Launched from that intent, the composer holds the draft and has the error dialog open.
        final Intent reopened = TestHost.nextStarted(null);
        assertNotNull(reopened.getStringExtra("ERROR_MESSAGE"));
        final TweetComposeActivity c = TestHost.launch(TweetComposeActivity.class, reopened).get();
        assertEquals("lost words", ((EditText) c.findViewById(R.id.body_edit)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the error
    }

    private static String repeat(String s, int n) {
        // An array of n zero chars becomes a string, and each zero is replaced by s, giving s
        // repeated n times; an n of 0 gives "".
        return new String(new char[n]).replace("\0", s);
    }
}
