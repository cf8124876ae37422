package com.fennoria;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24 colour label a user from a friend-list row, then open the label's members. */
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
        final String red = TestHost.context().getString(R.string.color_name_red);

        final FennoRia a = UserJobs.open(3, me, "me");
        final Fragment follows = UserJobs.pane(a, 0, "@alice");
        UserJobs.row(follows, "@alice").performClick();
        UserJobs.menu(R.string.menu_set_color_label_dots);
        UserJobs.menu(red, 0);
        assertEquals("[" + alice + "]", TPConfig.getSharedPreferences(TestHost.context()).getString("LabelColor1", null));

        UserJobs.settle(1000);
        UserJobs.row(follows, "@alice").performClick();
        UserJobs.menu(R.string.menu_set_color_label_dots);
        UserJobs.menu(red, 2);
        final Intent members = TestHost.nextStarted(a);
        assertEquals(21, members.getIntExtra("FENNORIA_TYPE", -1));
        UserJobs.pane(TestHost.launch(FennoRia.class, members).get(), 0, "@alice");
    }
}
