/*
 * Checks that each tweet-menu row hands the tweet to the right outside app or action. The test
 * installs the apps the menu looks for and registers a plugin for the twicca show-tweet action. It
 * then picks rows through TweetMenu on the home timeline and inspects the next intent the app
 * started, or the clipboard. The other two tests cover menu rows built from the tweet's text: a
 * mention of a user no row has shown, and a link that follows a repeated one.
 */
package com.fennoria;

import static com.fennoria.UiSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** J14: the tweet menu hands the tweet to other apps (browser, share, copy, translate, official app, twicca plugins). */
@RunWith(RobolectricTestRunner.class)
public class TweetUtilityActionsTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tweetMenuHandsTheTweetToOtherApps() throws Exception {
        final long me = host.addAccount("alice");
        final long id = TweetMenu.bobTweets(host, "see this");
        // The tweet's web address is built from bob's name and the id the server returned. The
        // browser, copy and official-app rows are expected to produce this address.
        final String url = "https://twitter.com/bob/status/" + id;
        // the apps on the device: the official app, the translator and a twicca plugin
        final ShadowPackageManager pm = shadowOf(TestHost.context().getPackageManager());
        // Only a PackageInfo is installed for each app. The translate and official-app rows are
        // expected to appear once these packages are present.
        for (String p : new String[]{"com.twitter.android", "com.google.android.apps.translate"}) {
            final PackageInfo info = new PackageInfo();
            info.packageName = p;
            pm.installPackage(info);
        }
        final ResolveInfo plugin = new ResolveInfo();
        plugin.activityInfo = new ActivityInfo();
        // The plugin's activity is given the test app's own application info, so the resolved
        // entry points into this app's package.
        plugin.activityInfo.applicationInfo = TestHost.context().getApplicationInfo();
        plugin.activityInfo.name = "ShowTweetPlugin";
        plugin.nonLocalizedLabel = "Show plugin";
        // The menu finds plugins by resolving this action, and the row shows nonLocalizedLabel,
        // which is why "Show plugin" is chosen later.
        pm.addResolveInfoForIntent(new Intent("jp.r246.twicca.ACTION_SHOW_TWEET"), plugin);
        final TweetMenu menu = new TweetMenu(me);

        menu.choose("see this", string(R.string.browser_open_browser_button));
        Intent sent = TestHost.nextStarted(null);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(url, sent.getDataString());

        menu.choose("see this", string(R.string.menu_share_tweet));
        sent = TestHost.nextStarted(null);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // (?s) lets . match line breaks. The text must start with "bob(Bob)", a line break and the
        // tweet text, and end with the tweet's address.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)bob\\(Bob\\)\nsee this.*" + url));

        menu.choose("see this", string(R.string.menu_copy));
        // rows: name, @name, text, @name: text, name @name: text, URL, source
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        assertEquals(url, ((ClipboardManager) TestHost.context().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        menu.choose("see this", string(R.string.menu_translate));
        sent = TestHost.nextStarted(null);
        // The translate intent is addressed to the translator's package and carries only the tweet
        // text.
        assertEquals("com.google.android.apps.translate", sent.getPackage());
        assertEquals("see this", sent.getStringExtra(Intent.EXTRA_TEXT));

        menu.choose("see this", string(R.string.menu_open_with_official_app));
        // The official-app row asks for confirmation first, so the positive button must be pressed
        // before an intent is started.
        UiSteps.press(DialogInterface.BUTTON_POSITIVE, 100);
        sent = TestHost.nextStarted(null);
        assertEquals("com.twitter.android", sent.getComponent().getPackageName());
        assertEquals(url, sent.getDataString());

        menu.choose("see this", "Show plugin");
        sent = TestHost.nextStarted(null);
        assertEquals("jp.r246.twicca.ACTION_SHOW_TWEET", sent.getAction());
        assertEquals("ShowTweetPlugin", sent.getComponent().getClassName());
        // The plugin gets the tweet id as a string extra, not a long.
        assertEquals(String.valueOf(id), sent.getStringExtra("id"));
        assertEquals("bob", sent.getStringExtra("user_screen_name"));
    }

    @Test
    public void tweetMenuListsAMentionedUserTheAppHasNotLoaded() throws Exception {
        final long me = host.addAccount("alice");
        // Dave has no tweets, so the app has never loaded his user. The mention row is expected to
        // be built from the text alone.
        host.api.createUser("dave", "Dave"); // shown in no row
        TweetMenu.bobTweets(host, "hey @dave look");
        new TweetMenu(me).choose("hey @dave look", "@dave");
        // The user screen receives the screen name without the @ in TARGET_DATA.
        assertEquals("dave", TestHost.nextStarted(null).getStringExtra("TARGET_DATA"));
    }

    @Test
    public void aLinkListedAfterARepeatedLinkOpensItself() throws Exception {
        final long me = host.addAccount("alice");
        TweetMenu.bobTweets(host, "read https://a.example/one and https://a.example/one then https://b.example/two");
        // TweetMenu.choose matches a whole row label, so the second link's row must read exactly
        // "b.example/two". Picking it must open that link, not the repeated one before it.
        new TweetMenu(me).choose("read", "b.example/two");
        assertEquals("https://b.example/two", TestHost.nextStarted(null).getDataString());
    }
}
