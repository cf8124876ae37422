/*
 * Robolectric tests of the user page and the profile editor, run against the server that host.api
 * seeds. Each test adds an account, seeds users or tweets, opens screens and waits for the
 * expected texts. The first test walks three tabs of another user's page. The second edits one's
 * own profile and reads the result back from the server. The third hands a picked PNG to the
 * editor and waits for the server's icon URL to change.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.fennoria.ui.ProfileEditActivity;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.AccountUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

/** J6 user page (profile, tweets, replies to the user) and J25 editing one's own profile from it. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own host.
     */
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the host is closed on every path.
        host.close();
    }

    @Test
    public void userPageShowsProfileTweetsAndRepliesToTheUser() {
        final long me = host.addAccount("me");
        host.api.createUser("alice", "Alice A");
        // The account replies to the other user's tweet, which gives tab 2 a reply to find.
        host.api.reply("me", "@alice hi there", host.api.tweet("alice", "hello from alice"));

        final FennoRia a = UiSteps.open(1, me, "alice");
        final Fragment profile = UserJobs.pane(a, 0, "Alice A");
        // Besides the display name awaited above, the profile pane must also show the screen name
        // with its @.
        assertTrue(TestHost.texts(profile.getView()).contains("@alice"));
        UserJobs.pane(a, 1, "hello from alice");
        a.jumpToTabPage(2);
        // The empty text only fetches the search fragment of tab 2; the reply is awaited only
        // after onRefresh has run its search.
        final SearchTimelineFragment search = UserJobs.pane(a, 2, "");
        search.onRefresh();
        UserJobs.pane(a, 2, "@alice hi there");
    }

    @Test
    public void ownProfileTabOpensTheEditorWhichSavesToTheServer() throws Exception {
        final long me = host.addAccount("me");
        final FennoRia a = UiSteps.open(1, me, "me");
        final Fragment profile = UserJobs.pane(a, 0, "@me");
        profile.getView().findViewById(R.id.edit_profile_button).performClick();
        // Robolectric records a started activity instead of running it, so the editor is launched
        // by hand from the recorded intent.
        final Intent edit = TestHost.nextStarted(a);

        final ProfileEditActivity e = TestHost.launch(ProfileEditActivity.class, edit).get();
        final EditText name = e.findViewById(R.id.name_edit);
        // Waiting for the loaded name keeps the edits below from racing the profile load.
        TestHost.waitUntil("the loaded profile", () -> "me".equals(name.getText().toString()));
        name.setText("Me Renamed");
        ((EditText) e.findViewById(R.id.location_edit)).setText("Tokyo");
        e.findViewById(R.id.save).performClick();
        // Save is expected to finish the editor once the update is sent, so isFinishing is the
        // signal waited for.
        TestHost.waitUntil("the saved profile", e::isFinishing);
        // A fresh Twitter instance for the same account reads the profile back, so the check is
        // against the server and not the editor's fields.
        assertEquals("Tokyo", AccountUtil.getTwitterInstance(TestHost.context(), me).showUser("me").getLocation());

        // Robolectric does not deliver activity results by itself, so the editor's RESULT_OK is
        // handed to the home activity for the same intent; the profile pane must then show the new
        // name.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent());
        UserJobs.pane(a, 0, "Me Renamed");
    }

    @Test
    public void anIconPickedInTheEditorIsUploaded() throws Exception {
        final long me = host.addAccount("me");
        final Twitter twitter = AccountUtil.getTwitterInstance(TestHost.context(), me);
        final String before = twitter.showUser("me").getProfileImageURL();
        final File png = new File(TestHost.context().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 40x40 ARGB bitmap, saved as PNG in the cache dir, serves as the picked
            // image.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        final ProfileEditActivity e = TestHost.launch(ProfileEditActivity.class, new Intent(TestHost.context(), ProfileEditActivity.class)).get();
        TestHost.waitUntil("the loaded profile", () -> "me".equals(((EditText) e.findViewById(R.id.name_edit)).getText().toString()));
        e.findViewById(R.id.usericon_image_view).performClick();
        // Clicking the icon is expected to start a picker; its answer is faked as RESULT_OK with
        // the PNG's file Uri as data.
        shadowOf(e).receiveResult(TestHost.nextStarted(e), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload finishes out of step with the test, so the server is polled until it reports
        // a different URL.
        TestHost.waitUntil("the new icon", () -> !before.equals(twitter.showUser("me").getProfileImageURL()));
    }
}
