package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.fennoria.ui.ProfileEditActivity;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6 user page (profile, tweets, mentions) and J25 editing one's own profile from it. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void userPageShowsProfileTweetsAndRepliesToTheUser() {
        final long me = host.addAccount("me");
        host.api.createUser("alice", "Alice A");
        host.api.reply("me", "@alice hi there", host.api.tweet("alice", "hello from alice"));

        final FennoRia a = UserJobs.open(1, me, "alice");
        final Fragment profile = UserJobs.pane(a, 0, "Alice A");
        assertTrue(TestHost.texts(profile.getView()).contains("@alice"));
        UserJobs.pane(a, 1, "hello from alice");
        a.jumpToTabPage(2);
        final SearchTimelineFragment search = UserJobs.pane(a, 2, "");
        search.onRefresh();
        UserJobs.pane(a, 2, "@alice hi there");
    }

    @Test
    public void ownProfileTabOpensTheEditorWhichSavesToTheServer() throws Exception {
        final long me = host.addAccount("me");
        final FennoRia a = UserJobs.open(1, me, "me");
        final Fragment profile = UserJobs.pane(a, 0, "@me");
        profile.getView().findViewById(R.id.edit_profile_button).performClick();
        final Intent edit = TestHost.nextStarted(a);

        final ProfileEditActivity e = TestHost.launch(ProfileEditActivity.class, edit).get();
        final EditText name = e.findViewById(R.id.name_edit);
        UserJobs.waitUntil("the loaded profile", () -> "me".equals(name.getText().toString()));
        name.setText("Me Renamed");
        ((EditText) e.findViewById(R.id.location_edit)).setText("Tokyo");
        e.findViewById(R.id.save).performClick();
        UserJobs.waitUntil("the saved profile", e::isFinishing);
        assertEquals("Tokyo", AccountUtil.getTwitterInstance(TestHost.context(), me).showUser("me").getLocation());

        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent());
        UserJobs.pane(a, 0, "Me Renamed");
    }
}
