/*
 * Tests what opening media from a tweet does: a tapped picture starts the image viewer or the
 * movie player, a GIF link starts the in-app browser, and TwitterImageUrlUtil maps third-party
 * URLs. homeWithPost seeds an account following alice, has alice upload media and tweet through a
 * twitter4j client aimed at the fake server, then opens home and taps one picture. The tests read
 * the started intent with TestHost.nextStarted and launch the target activity themselves; the last
 * two tests call the URL helpers directly, with no screen.
 */
package com.fennoria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.os.Looper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.VideoView;

import com.fennoria.ui.BrowserActivity;
import com.fennoria.ui.ImageViewerActivity;
import com.fennoria.ui.MoviePlayerActivity;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TwitterImageUrlUtil;
import com.fennoria.util.TwitterImageUrlUtil.Twitter3rdMovieUrlType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/** J15: view images, video and links. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** alice, whom the user follows, posts the text and uploads; returns home once picture 'photo' of her tweet is tapped. */
    private ActivityController<FennoRia> homeWithPost(int photo, String text, byte[]... uploads) throws Exception {
        final long me = host.addAccount("stub_user");
        host.api.createUser("alice", "Alice");
        host.api.follow("stub_user", "alice");
        final String[] token = host.api.accessToken("alice");
        // alice's client gets her token and the fake server's settings from host.api.configure,
        // with fixed consumer key and secret.
        final Twitter alice = new TwitterFactory(host.api.configure(new ConfigurationBuilder())
                .setOAuthConsumerKey("k").setOAuthConsumerSecret("s").build()).getInstance(new AccessToken(token[0], token[1]));
        final long[] ids = new long[uploads.length];
        // Media ids are kept in upload order, so uploads[i] becomes picture i + 1 of the tweet.
        for (int i = 0; i < ids.length; i++) ids[i] = alice.uploadMedia("m" + i, new ByteArrayInputStream(uploads[i])).getMediaId();
        final StatusUpdate update = new StatusUpdate(text);
        update.setMediaIds(ids);
        alice.updateStatus(update);
        final ActivityController<FennoRia> home = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 0, me));
        // isShown is checked as well as presence, because the view can exist before it is visible;
        // only then is the click performed.
        TestHost.waitUntil("the picture on the timeline", () -> picture(home, photo) != null && picture(home, photo).isShown());
        picture(home, photo).performClick();
        return home;
    }

    private static View picture(ActivityController<FennoRia> home, int id) {
        // Returns null while there is no current TimelineFragment or its view is not yet created,
        // so the wait above can poll before home has drawn.
        final TimelineFragment f = home.get().getCurrentFragmentAs(TimelineFragment.class);
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    @Test
    public void theSecondPictureOfATweetIsShownInTheViewerAndSaved() throws Exception {
        final ActivityController<FennoRia> home = homeWithPost(R.id.photo_image2, "look", png(40, 30), png(20, 10));
        final Intent viewer = TestHost.nextStarted(home.get());
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Both uploads are passed in URLS, and the viewer is expected to open at index 1, the
        // second picture that was tapped.
        assertEquals(2, viewer.getStringArrayExtra("URLS").length);

        final ActivityController<ImageViewerActivity> shown = TestHost.launch(ImageViewerActivity.class, viewer);
        assertEquals(1, shown.get().getCurrentFragmentIndex());
        // Each page's ImageView is tagged with its URL, so the tag picks the second picture; an
        // intrinsic width of 20, against 40 for the first, shows the right image was decoded.
        final ImageView image = shown.get().findViewById(R.id.pager).findViewWithTag(viewer.getStringArrayExtra("URLS")[1]);
        TestHost.waitUntil("the image", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
        assertEquals(20, image.getDrawable().getIntrinsicWidth());

        // the save button stores the shown picture in the save folder
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shown.get().findViewById(R.id.saveButton).performClick();
        UiSteps.confirm();
        TestHost.waitUntil("the saved message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The greedy ".* " strips everything up to the last space of the toast, leaving the file
        // name; decoding that file to width 20 proves the second picture was the one saved.
        final String name = ShadowToast.getTextOfLatestToast().toString().replaceAll(".* ", "");
        assertEquals(20, BitmapFactory.decodeFile(TPConfig.getImageSaveDirectory(TestHost.context()) + "/" + name).getWidth());
    }

    @Test
    public void aVideoPicturePlaysItsMp4VariantInTheMoviePlayer() throws Exception {
        // These bytes are the only upload; tapping picture 1 is expected to start
        // MoviePlayerActivity instead of the image viewer.
        final ActivityController<FennoRia> home = homeWithPost(R.id.photo_image1, "clip", "\0\0\0\030ftypmp42\0\0\0\0".getBytes("ISO-8859-1"));
        final Intent player = TestHost.nextStarted(home.get());
        assertEquals(MoviePlayerActivity.class.getName(), player.getComponent().getClassName());
        final VideoView video = TestHost.launch(MoviePlayerActivity.class, player).get().findViewById(R.id.video_view);
        assertTrue(shadowOf(video).getVideoURIString().matches("http://127.0.0.1:\\d+/media/\\d+\\.mp4"));
    }

    @Test
    public void aGifLinkOpensInTheInAppBrowser() throws Exception {
        // The GIF URL sits in the tweet text on the fake server, with no upload, yet its preview
        // is still expected in photo_image1.
        final String gif = host.api.baseUrl() + "media/1.gif";
        final Intent browser = TestHost.nextStarted(homeWithPost(R.id.photo_image1, "moving " + gif).get());
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        final WebView page = TestHost.launch(BrowserActivity.class, browser).get().findViewById(R.id.web_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the page loads 100 ms after the start
        assertEquals(gif, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void thirdPartyUrlsAreRewrittenToTheirImageAddresses() {
        // Rewrites by host: twimg media gain ":large" or ":small" from the flag, twipple and
        // twitpic go to "orig" or "thumb" show paths, YouTube ids come from youtu.be or from the v
        // parameter wherever it sits, niconico takes the number after "sm", and Instagram gains
        // media?size=l. A URL whose extension is an image type comes back unchanged in any case,
        // and a plain page gives null.
        assertEquals("https://pbs.twimg.com/media/a.jpg:large", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("https://pbs.twimg.com/media/a.jpg", true));
        assertEquals("https://pbs.twimg.com/media/a.jpg:small", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("https://pbs.twimg.com/media/a.jpg", false));
        assertEquals("http://p.twpl.jp/show/orig/Ab1", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("http://p.twipple.jp/Ab1", true));
        assertEquals("http://twitpic.com/show/thumb/x9", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("http://twitpic.com/x9", false));
        assertEquals("http://i.ytimg.com/vi/a-b_c/0.jpg", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("https://youtu.be/a-b_c", true));
        assertEquals("http://i.ytimg.com/vi/a-b_c/0.jpg", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("https://www.youtube.com/watch?x=1&v=a-b_c", false));
        assertEquals("http://tn-skr2.smilevideo.jp/smile?i=12345", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("http://nico.ms/sm12345", true));
        assertEquals("https://www.instagram.com/p/q/media?size=l", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("https://www.instagram.com/p/q", true));
        assertEquals("http://host/a.JPG", TwitterImageUrlUtil.getTwitter3rdActualImageUrl("http://host/a.JPG", true));
        assertNull(TwitterImageUrlUtil.getTwitter3rdActualImageUrl("http://host/page.html", true));
        assertFalse(TwitterImageUrlUtil.isTwitter3rdImageUrl("http://host/page.html"));
        assertTrue(TwitterImageUrlUtil.isTwitter3rdImageUrl("http://host/a.PNG"));
    }

    @Test
    public void moviesAreToldFromImagesWithoutTheNetwork() {
        // Classes taken from the URL alone: YouTube and niconico watch pages go to the external
        // browser, vine to the internal player, a .gif to the internal browser, a twitter.com
        // photo link to OFFICIAL_OLD_GIF, twitpic stays UNKNOWN and a .png is IMAGE.
        assertEquals(Twitter3rdMovieUrlType.EX_BROWSER, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("https://m.youtube.com/watch?v=abc"));
        assertEquals(Twitter3rdMovieUrlType.EX_BROWSER, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("http://www.nicovideo.jp/watch/sm9"));
        assertEquals(Twitter3rdMovieUrlType.MOVIE_INTERNAL_PLAYER, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("https://vine.co/v/Ab9"));
        assertEquals(Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("http://host/anim.gif"));
        assertEquals(Twitter3rdMovieUrlType.OFFICIAL_OLD_GIF, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("https://twitter.com/a/status/1/photo/1"));
        assertEquals(Twitter3rdMovieUrlType.UNKNOWN, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("http://twitpic.com/x9"));
        assertEquals(Twitter3rdMovieUrlType.IMAGE, TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking("http://host/a.png"));
    }

    /**
     * Encodes a blank w by h ARGB bitmap as PNG bytes; the differing widths let the tests tell
     * pictures apart after decoding.
     */
    private static byte[] png(int w, int h) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
