/*
 * Walks every row of the settings root screen. Rows that open a sub-screen must show a view and
 * bring back the root title on back, while rows that only open a dialog have it dismissed. The
 * test then changes the tweet fetch limit and the auto-pager toggle, closes the settings and hands
 * the result to the home screen, which must ask to restart. Launching that restart must load the
 * changed values from storage.
 */
package com.fennoria;

import static com.fennoria.SettingsUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.fennoria.ui.config.ConfigActivity;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J30: the settings screens of ConfigActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final TestHost host = new TestHost();
    private final Context ctx = TestHost.context();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void everyScreenOpensAndChangedSettingsAreReadBackAfterTheRestart() {
        host.addAccount("alice");
        final ActivityController<FennoRia> home = home();
        menu(home.get(), ctx.getString(R.string.menu_config));
        final Intent request = started(ConfigActivity.class.getName());
        final ConfigActivity settings = TestHost.launch(ConfigActivity.class, request).get();
        final Fragment main = settings.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        final PreferenceScreen rows = ((PreferenceFragment) main).getPreferenceScreen();

        // Only rows that replace the main fragment are counted, and 16 such sub-screens are
        // expected; adding or removing one changes this number.
        int opened = 0;
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            setting(settings, rows.getPreference(i).getTitle().toString());
            final Fragment screen = settings.getSupportFragmentManager().findFragmentById(R.id.mainContent);
            if (screen != main) {
                assertNotNull(screen.getView());
                opened++;
                // Back must return to the root list, whose custom action-bar title has to read the
                // settings title again before the next row is tapped.
                settings.onBackPressed();
                assertEquals(ctx.getString(R.string.title_activity_config), ((TextView) settings.getSupportActionBar()
                        .getCustomView().findViewById(R.id.alternativeTitle)).getText().toString());
            } else if (dialog() != null) {
                dialog().dismiss(); // colour labels
            }
        }
        assertEquals(16, opened);

        // Opens the timeline category, then the fetch-limit row, whose list dialog gets the row
        // starting with "100".
        setting(settings, ctx.getString(R.string.config_timeline_settings_category));
        setting(settings, ctx.getString(R.string.config_tweet_get_limit_title));
        dialogRow("100");
        // Tapping the auto-pager row toggles it; the value stored after this tap is expected to be
        // off.
        setting(settings, ctx.getString(R.string.config_auto_pager));
        settings.finish();

        // The in-memory flag is forced to true, so that reading false after the restart proves the
        // value came from stored settings and not from a leftover static.
        TPConfig.useAutoPager = true;
        // Delivers the settings screen's result to home with code 0 and no data, as the host would
        // when ConfigActivity returns.
        shadowOf(home.get()).receiveResult(request, 0, null);
        final Intent restart = started(FennoRia.class.getName());
        assertNotNull("the home screen starts again", restart);
        TestHost.launch(FennoRia.class, restart);
        assertFalse(TPConfig.useAutoPager);
        assertEquals(100, TPConfig.getTweetGetCount(ctx));
    }
}
