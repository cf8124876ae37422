/*
 * Seeds the API server with users and tweets, signs in through the first-start flow and prints
 * what the home screen shows. The output covers the title-bar texts, each tab title with the
 * current one marked by an asterisk, each row's texts and any visible overlays, and it then saves
 * a PNG of the whole window under target. Seed lines come from the file named by the start.seed
 * property, or from the built-in list when that property is empty or unset. The signed-in account
 * follows every other seeded author, so their tweets reach its home timeline.
 */
package com.fennoria;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterapi.TwitterApiStub;

/**
 * The start (README "Start"): mvn -B -q test -Dtest=Start [-Dstart.seed=FILE]. Seeds the stand-in
 * Twitter API, then plays the device and the browser: launches FennoRia with no account, signs in,
 * opens the home screen it restarts into, prints what it shows and writes target/start.png.
 * Seed file lines: "screen_name: tweet text" (the user is created and followed by stub_user).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Built-in seed lines, used when no seed file is named; each is split at its first colon into
     * author and text.
     */
    private static final List<String> SEED = Arrays.asList(
            "alice: Good morning from the stand-in Twitter!",
            "bob: Trying FennoRia under Robolectric #robolectric",
            "alice: Second tweet, with a link https://example.com/");

    @Test
    public void start() throws Exception {
        try (TestHost host = new TestHost()) {
            final String me = TwitterApiStub.DEFAULT_SCREEN_NAME;
            // The signed-in user is created before the loop so that follow calls have a follower.
            // If it also appears as an author, it is not made to follow itself.
            host.api.createUser(me, null);
            final String seed = System.getProperty("start.seed", "");
            for (String line : seed.isEmpty() ? SEED : Files.readAllLines(new File(seed).toPath(), StandardCharsets.UTF_8)) {
                final int colon = line.indexOf(':');
                // A line with no colon, or one that starts with a colon, has no author and is
                // skipped. For "bob: hi" the colon is at 3, giving author "bob" and text "hi".
                if (colon <= 0) continue;
                final String sn = line.substring(0, colon).trim();
                host.api.createUser(sn, null);
                if (!sn.equals(me)) host.api.follow(me, sn);
                host.api.tweet(sn, line.substring(colon + 1).trim());
            }
            final FennoRia home = TestHost.launch(FennoRia.class, host.signInFromFirstStart()).get();
            // At least one row with text means the first home-timeline load has been drawn. The
            // extra second lets delayed looper posts run before the screen is read.
            TestHost.waitUntil("the home timeline", () -> !rows(home).isEmpty());
            TestHost.settle(1000);

            System.out.println("Title " + String.join(" ", TestHost.texts(home.getSupportActionBar().getCustomView())));
            for (int i = 0; i < home.mSectionsPagerAdapter.getCount(); i++) {
                System.out.println((i == home.mViewPager.getCurrentItem() ? "Tab * " : "Tab   ") + home.mSectionsPagerAdapter.getPageTitle(i).toString().trim());
            }
            for (View row : rows(home)) System.out.println("Row   " + String.join(" | ", TestHost.texts(row)));
            final ViewGroup content = home.findViewById(android.R.id.content);
            // Index 0 of the content frame is the activity's own layout and is skipped. Any later
            // children are views laid over it, printed only when visible.
            for (int i = 1; i < content.getChildCount(); i++) {
                if (content.getChildAt(i).getVisibility() == View.VISIBLE) System.out.println("Over  " + String.join(" | ", TestHost.texts(content.getChildAt(i))));
            }

            final View window = home.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the class qualifiers fix at
            // 360 by 640 dp at xhdpi, that is 720 by 1280 pixels.
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            final File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // compress returns false when encoding fails, which fails the run instead of
                // leaving a broken file unnoticed.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Screenshot: " + png);
        }
    }

    /** The rows the current tab shows. */
    private static List<View> rows(FennoRia home) {
        final List<View> rows = new ArrayList<>();
        // No adapter yet, or no view for the current page, yields an empty list, which keeps the
        // waitUntil in start polling.
        final Fragment tab = home.mSectionsPagerAdapter == null ? null : home.mSectionsPagerAdapter.getFragment(home.mViewPager.getCurrentItem());
        final RecyclerView list = tab == null || tab.getView() == null ? null : find(tab.getView());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Children with no visible text are left out, so the list holds only rows that show
            // content.
            if (!TestHost.texts(list.getChildAt(i)).isEmpty()) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Depth-first search that returns the first RecyclerView it meets, checking the view itself
     * and then each child in order; it returns null when the tree holds none.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
