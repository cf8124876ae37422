/*
 * Robolectric tests that drive the home menus, the about screen, the first-start guide, the
 * keyboard help and the review prompt, and read results from the dialogs shown and the default
 * shared preferences. Each test adds one account, opens the home activity and acts through the
 * SettingsUi and UiSteps helpers. guideButton finds the guide's overlay by walking the activity's
 * content view. tearDown closes the TestHost and clears the static debug flag, so a flag set in
 * one test is not seen by the next.
 */
package com.fennoria;

import static com.fennoria.SettingsUi.*;
import static com.fennoria.UiSteps.find;
import static com.fennoria.UiSteps.press;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.espian.showcaseview.ShowcaseView;
import com.fennoria.ui.AboutActivity;

import jp.quasatro.util.DebugFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34: about, guide, keyboard help, review dialog, debug menus. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    private final TestHost host = new TestHost();
    private final Context ctx = TestHost.context();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void tearDown() {
        host.close();
        DebugFlags.debugEnabled = false;
    }

    /** The button of the guide step shown, or null when none is. */
    private static View guideButton(FennoRia home) {
        // Only direct children of the content frame are searched, and only a visible ShowcaseView
        // counts; its child at index 1 is returned as the step's button.
        final ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            final View v = content.getChildAt(i);
            if (v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE) return ((ViewGroup) v).getChildAt(1);
        }
        return null;
    }

    @Test
    public void aboutIconLongPressTurnsOnDebugModeAndItsMenu() {
        host.addAccount("alice");
        final FennoRia home = home().get();
        menu(home, ctx.getString(R.string.another_menu));
        assertNotNull(find(dialog().getListView(), ctx.getString(R.string.menu_campaign_ad))); // unpaid
        dialogRow(ctx.getString(R.string.menu_about));
        // Tapping About only records a start request, so the test launches AboutActivity itself
        // from that recorded intent.
        final AboutActivity about = TestHost.launch(AboutActivity.class, started(AboutActivity.class.getName())).get();

        // A long press on the about icon brings up a confirmation, and accepting it must write
        // DebugMode=true to the default preferences.
        about.findViewById(R.id.ImageView01).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE, 200);
        assertTrue(pref.getBoolean("DebugMode", false));

        // With debug mode on, the home menu gains a debug entry whose review row opens the same
        // review dialog the app shows by itself.
        menu(home, ctx.getString(R.string.menu_debug));
        dialogRow("Show Review Dialog");
        assertNotNull(find(dialog().getWindow().getDecorView(), ctx.getString(R.string.review_dialog_message)));
    }

    @Test
    public void guideRunsAtFirstStartAndFromTheMenuAndTheHelpKeyShowsShortcuts() {
        host.addAccount("alice");
        final FennoRia home = home().get();
        // The first start shows the guide. Five taps on its button, each followed by a short
        // settle so the next step can appear, walk it to the end, after which no visible overlay
        // is left.
        for (int step = 0; step < 5; step++) {
            guideButton(home).performClick();
            TestHost.settle(50);
        }
        assertNull(guideButton(home));

        menu(home, ctx.getString(R.string.another_menu));
        dialogRow(ctx.getString(R.string.menu_guide));
        assertNotNull(guideButton(home));

        // Shift with slash is sent straight to onKeyUp and must open the shortcuts dialog.
        home.onKeyUp(KeyEvent.KEYCODE_SLASH, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLASH, 0, KeyEvent.META_SHIFT_ON));
        assertNotNull(find(dialog().getWindow().getDecorView(), "Keyboard Shortcuts"));
    }

    @Test
    public void reviewDialogOnTheThirtiethHomeStartOpensTheStore() {
        host.addAccount("alice");
        // Starting at 29 makes the next home start the thirtieth, so the counter reaches 30 and
        // the review dialog appears on that start.
        pref.edit().putInt("HomeRunCount2", 29).commit();
        home();
        assertNotNull(find(dialog().getWindow().getDecorView(), ctx.getString(R.string.review_dialog_message)));
        // The negative button is the one that starts the store intent checked below.
        press(DialogInterface.BUTTON_NEGATIVE, 200);
        final Intent store = started(Intent.ACTION_VIEW);
        assertEquals("market://details?id=com.fennoria.classic&hl=ja", store.getDataString());
        assertEquals(30, pref.getInt("HomeRunCount2", 0));
    }
}
