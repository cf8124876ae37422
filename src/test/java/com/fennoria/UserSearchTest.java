/*
 * Drives the home screen's other menu through a user search and an open-by-name dialog, after
 * seeding three users and one follower on the test server. The search for "al" must list the
 * matching users and leave out the third. Picking a result, and then an entry of the menu that
 * follows, must start a page for that screen name. The name dialog must list the account's
 * follower, and a typed name must start a user page.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.fennoria.presenter.ShowOtherMenuPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J18 search users, and open a user by name, from the other menu. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void searchUsersAndOpenOneThenOpenAUserByName() {
        final long me = host.addAccount("me");
        host.api.createUser("alice", "Alice A");
        host.api.createUser("alan", "Alan B");
        host.api.createUser("bob", "Bob C");
        // This follow is what puts bob into the name dialog's list, which is awaited below.
        host.api.follow("bob", "me");
        final FennoRia a = UiSteps.open(1, me, "me");
        UserJobs.pane(a, 0, "@me");

        new ShowOtherMenuPresenter(a).showOtherMenu();
        UserJobs.menu(R.string.menu_search_user);
        // The search runs in a second FennoRia, started from the home activity and launched here
        // from the recorded intent.
        final FennoRia search = TestHost.launch(FennoRia.class, TestHost.nextStarted(a)).get();
        final Fragment users = UserJobs.pane(search, 0, "");
        ((EditText) users.getView().findViewById(R.id.search_edit)).setText("al");
        users.getView().findViewById(R.id.search_button).performClick();
        UserJobs.pane(search, 0, "Alan B");
        // Neither "bob" nor "Bob C" contains "al", so the filter must drop this user.
        assertFalse(TestHost.texts(users.getView()).contains("Bob C"));
        UserJobs.row(users, "Alice A").performClick();
        UserJobs.menu("@alice", 1);
        assertEquals("alice", TestHost.nextStarted(search).getStringExtra("TARGET_DATA"));

        new ShowOtherMenuPresenter(a).showOtherMenu();
        UserJobs.menu(R.string.menu_show_user);
        final Dialog names = ShadowDialog.getLatestDialog();
        TestHost.waitUntil("my follower in the list", () -> TestHost.texts(names.getWindow().getDecorView()).toString().contains("bob"));
        ((EditText) names.findViewById(R.id.search_edit)).setText("@bob");
        names.findViewById(R.id.ok_button).performClick();
        final Intent user = TestHost.nextStarted(a);
        assertEquals(1, user.getIntExtra("FENNORIA_TYPE", -1));
        // The typed "@bob" must arrive as "bob", so the @ is stripped before the page is started.
        assertEquals("bob", user.getStringExtra("TARGET_DATA"));
    }
}
