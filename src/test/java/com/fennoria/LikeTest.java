package com.fennoria;

import static com.fennoria.UiSteps.string;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: like / unlike from the tweet menu. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void likeThenUnlikeFromTheTweetMenu() throws Exception {
        final long me = host.addAccount("alice");
        final long id = TweetMenu.bobTweets(host, "like me");
        final TweetMenu menu = new TweetMenu(me);
        menu.choose("like me", string(TPConfig.favOrLike(R.string.menu_create_favorite_favorite)));
        TestHost.waitUntil("liked on the server", () -> TweetMenu.server().showStatus(id).isFavorited());

        // the row now knows the like: the menu's like shortcut (3rd button) removes it
        menu.tap("like me").findViewById(R.id.button3).performClick();
        TestHost.waitUntil("unliked on the server", () -> !TweetMenu.server().showStatus(id).isFavorited());
        UiSteps.waitForToast(TPConfig.favOrLike(R.string.destroyed_favorite_message_favorite));
    }

    @Test
    public void unlikeOfALikeAlreadyGoneCountsAsDone() throws Exception {
        final long me = host.addAccount("alice");
        final long id = TweetMenu.bobTweets(host, "liked before");
        host.api.favorite("alice", id);
        final TweetMenu menu = new TweetMenu(me);
        TestHost.waitUntil("the row", () -> menu.row("liked before") != null);
        TweetMenu.server().destroyFavorite(id); // elsewhere: the server now answers 404

        menu.choose("liked before", string(TPConfig.favOrLike(R.string.menu_remove_favorite_favorite)));
        // the 404 is taken as done: the success toast, not the error
        UiSteps.waitForToast(TPConfig.favOrLike(R.string.destroyed_favorite_message_favorite));
    }
}
