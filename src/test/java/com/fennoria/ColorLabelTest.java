/*
 * Robolectric tests for colour labels on users. The first drives the label menu from a row of the
 * follow list and checks the stored ids and the label-members screen. The second calls LabelColor
 * directly to check that a user holds one label and that labels and custom colours come back after
 * a save and a reload from the shared preferences.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24 colour labels for users: set from a friend-list row, members shown, kept in the prefs. */
@RunWith(RobolectricTestRunner.class)
public class ColorLabelTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void labelAUserFromTheFollowListThenShowTheLabelMembers() {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice A");
        host.api.follow("me", "alice");
        final String red = UiSteps.string(R.string.color_name_red);

        final FennoRia a = UiSteps.open(3, me, "me");
        final Fragment follows = UserJobs.pane(a, 0, "@alice");
        UserJobs.row(follows, "@alice").performClick();
        UserJobs.menu(R.string.menu_set_color_label_dots);
        UserJobs.menu(red, 0);
        // Labelling writes the user id into the LabelColor1 preference as a bracketed list.
        assertEquals("[" + alice + "]", TPConfig.getSharedPreferences(TestHost.context()).getString("LabelColor1", null));

        TestHost.settle(1000);
        UserJobs.row(follows, "@alice").performClick();
        UserJobs.menu(R.string.menu_set_color_label_dots);
        // Choosing red again, with 2 instead of 0, starts a screen listing that label's members,
        // which must show alice.
        UserJobs.menu(red, 2);
        final Intent members = TestHost.nextStarted(a);
        assertEquals(21, members.getIntExtra("FENNORIA_TYPE", -1));
        UserJobs.pane(TestHost.launch(FennoRia.class, members).get(), 0, "@alice");
    }

    @Test
    public void aUserKeepsOneLabelAndLabelsComeBackFromThePrefs() {
        // A custom colour for label 2 is stored before loading, so label 2 resolves to it.
        TPConfig.getSharedPreferences(TestHost.context()).edit().putInt("CustomLabelColor2", 0xFF123456).commit();
        LabelColor.load(TestHost.context(), true);
        // Setting label 2 for user 7 replaces label 1. The large id is beyond int range and must
        // be kept whole.
        LabelColor.setUserColor(7, 1);
        LabelColor.setUserColor(7, 2);
        LabelColor.setUserColor(3456789012345L, 1);
        LabelColor.save(TestHost.context());
        LabelColor.remove(7);

        // The reload still gives user 7 label 2's custom colour, so the removal made after the
        // save is not part of what load reads.
        LabelColor.load(TestHost.context(), true);
        assertEquals(0xFF123456, LabelColor.getUserColor(7));
        assertEquals(0xFFE60011, LabelColor.getUserColor(3456789012345L));
        // A user without a label gets opaque black.
        assertEquals(0xFF000000, LabelColor.getUserColor(8));
    }
}
