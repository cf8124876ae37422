/*
 * Checks three ways a colour design reaches the preferences: a design link opened from outside, a
 * theme switch from the home title, and a design shared as a tweet and imported again from that
 * tweet's menu. Each test signs in one account, drives the screens through shared helpers, and
 * then reads the default shared preferences directly. Every colour key carries the current theme
 * number as a suffix, so each test builds its keys from TPConfig.theme.
 */
package com.fennoria;

import static com.fennoria.SettingsUi.*;
import static com.fennoria.UiSteps.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.config.ConfigActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: theme, colours and design share / import. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDesignTest {
    private final TestHost host = new TestHost();
    private final Context ctx = TestHost.context();
    /**
     * Reads the same default preferences the app writes, so the assertions see the app's stored
     * values.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void designLinkOpensTheAppAndImportsItsColours() {
        host.addAccount("alice");
        // The query holds a six-digit background, a five-digit mention background, the title
        // colour under both its short name t and its long name, and a gradient level of -10.
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/d/?bg=102030&mentionbg=10203&t=ff0000&title=00ff00&g=-10"));
        // The link must resolve to the main activity through the package manager, so the
        // manifest's link filter is checked before the activity is launched.
        assertEquals(FennoRia.class.getName(), ctx.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        final FennoRia app = TestHost.launch(FennoRia.class, link.setClassName(ctx, FennoRia.class.getName())).get();
        // Gives the launch time to show the import question before its button is pressed.
        TestHost.settle(500);
        press(DialogInterface.BUTTON_POSITIVE, 200); // "import this design?"

        final int theme = TPConfig.theme;
        assertTrue(pref.getBoolean("customBg" + theme, false));
        assertEquals("#102030", pref.getString("bgColor" + theme, null));
        assertFalse(pref.contains("bgMentionColor" + theme)); // five digits are no colour
        assertEquals("#ff0000", pref.getString("titleTextColor" + theme, null)); // the short name wins
        // The gradient value is read as hexadecimal: "-10" becomes -0x10, which is -16.
        assertEquals(-16, pref.getInt("bgGradDiffLevel" + theme, 0));
        // After the import, the main activity is started again so that the new colours take
        // effect.
        assertNotNull(started(FennoRia.class.getName()));
        // Loading turns the stored "#rrggbb" strings into ints with full alpha, so "#102030"
        // becomes 0xff102030.
        ThemeColor.load(app, theme);
        assertEquals(0xff102030, ThemeColor.bgColor);
        assertEquals(0xffff0000, ThemeColor.titleTextColor);
    }

    @Test
    public void titleLongPressSwitchesTheTheme() {
        host.addAccount("alice");
        home().get().findViewById(R.id.alternativeTitle).performLongClick();
        dialogRow("Black");
        assertEquals("Black", pref.getString("Theme", null));
        // A theme switch also restarts the main activity.
        assertNotNull(started(FennoRia.class.getName()));
        // TPConfig.theme is a static field, so it must be reloaded from the preferences before it
        // reflects the new choice.
        TPConfig.load(ctx);
        assertEquals(ThemeColor.themeStringToThemeCode("Black"), TPConfig.theme);
    }

    @Test
    public void sharedDesignTweetIsImportedFromTheTweetMenu() {
        host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        host.api.follow("alice", "bob");
        final ConfigActivity settings = TestHost.launch(ConfigActivity.class, new Intent(ctx, ConfigActivity.class)).get();
        setting(settings, ctx.getString(R.string.config_theme));
        settings.findViewById(R.id.title_button).performClick();
        // Picks the first preset colour name. The next assertion expects that preset's hex value
        // under the title key.
        dialogRow(ctx.getResources().getStringArray(R.array.color_names)[0]);
        final String key = "titleTextColor" + TPConfig.theme;
        assertEquals("#e60011", pref.getString(key, null));
        settings.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The share button starts the compose screen, and the design travels in its BODY extra.
        final String body = started(TweetComposeActivity.class.getName()).getStringExtra("BODY");

        host.api.tweet("bob", "my colours" + body);
        // Removing the key means the final assertion can only pass if the import writes it again.
        pref.edit().remove(key).commit();
        final FennoRia home = home().get();
        TestHost.waitUntil("the tweet", () -> TestHost.texts(home.getWindow().getDecorView()).toString().contains("my colours"));
        ((RecyclerView) home.getCurrentFragmentAs(Fragment.class).getView().findViewById(R.id.list)).getChildAt(0).performClick();
        // Tapping the tweet's row opens its menu, and this row starts the import, which then asks
        // for confirmation.
        dialogRow(ctx.getString(R.string.menu_import_design));
        press(DialogInterface.BUTTON_POSITIVE, 200);
        assertEquals("#e60011", pref.getString(key, null));
    }
}
