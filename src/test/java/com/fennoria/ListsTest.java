package com.fennoria;

import static com.fennoria.DirectMessageTest.clickDialogRow;
import static com.fennoria.DirectMessageTest.clickRow;
import static com.fennoria.DirectMessageTest.twitterOf;
import static com.fennoria.DirectMessageTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.fragments.ListsTimelineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import twitter4j.UserList;

/** J22: lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough for every row
public class ListsTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aListCreatedFromTheMenuIsShownAndOpensItsTimeline() throws Exception {
        final long me = host.addAccount("me");
        final long bob = host.api.createUser("bob", "Bob");
        host.api.tweet("bob", "news from bob");
        final FennoRia lists = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 17, me)).get();
        TestHost.settle(500);

        lists.findViewById(R.id.menu_button).performClick();
        clickPopupItem(TestHost.context().getString(R.string.menu_create_list));
        final Intent editIntent = TestHost.nextStarted(lists);
        final ListEditActivity edit = TestHost.launch(ListEditActivity.class, editIntent).get();
        ((EditText) edit.findViewById(R.id.name_edit)).setText("friends");
        ((EditText) edit.findViewById(R.id.description_edit)).setText("good ones");
        edit.findViewById(R.id.save).performClick();
        TestHost.waitUntil("the list saved", edit::isFinishing);
        final UserList created = twitterOf(host, "me").getUserLists("me").get(0);
        assertEquals("friends", created.getName());
        assertEquals("good ones", created.getDescription());
        twitterOf(host, "me").createUserListMember(created.getId(), bob);

        shadowOf(lists).receiveResult(editIntent, Activity.RESULT_OK, new Intent().putExtra("LIST_ID", created.getId()));
        clickRow(lists, "friends");
        clickDialogRow("friends");
        final Intent timeline = TestHost.nextStarted(lists);
        assertEquals(6, timeline.getIntExtra("FENNORIA_TYPE", -1));
        waitForRow(TestHost.launch(FennoRia.class, timeline).get(), "news from bob");
    }

    @Test
    public void ownListIsEditedAndDeletedFromItsMenu() throws Exception {
        final long me = host.addAccount("me");
        final long id = twitterOf(host, "me").createUserList("old", true, "").getId();
        final FennoRia lists = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 17, me)).get();

        clickRow(lists, "old");
        clickDialogRow(TestHost.context().getString(R.string.menu_list_edit));
        final Intent editIntent = TestHost.nextStarted(lists);
        final ListEditActivity edit = TestHost.launch(ListEditActivity.class, editIntent).get();
        final EditText name = edit.findViewById(R.id.name_edit);
        TestHost.waitUntil("the list loaded", () -> name.getText().toString().equals("old"));
        name.setText("new");
        ((RadioButton) edit.findViewById(R.id.privacy_private)).setChecked(true);
        edit.findViewById(R.id.save).performClick();
        TestHost.waitUntil("the list saved", edit::isFinishing);
        final UserList updated = twitterOf(host, "me").showUserList(id);
        assertEquals("new", updated.getName());
        assertFalse(updated.isPublic());

        shadowOf(lists).receiveResult(editIntent, Activity.RESULT_OK, new Intent().putExtra("LIST_ID", id));
        clickRow(lists, "new");
        clickDialogRow(TestHost.context().getString(R.string.menu_list_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil("the list deleted", () -> twitterOf(host, "me").getUserLists("me").isEmpty());
        TestHost.waitUntil("the row gone", () -> !TestHost.texts(DirectMessageTest.list(lists)).contains("new"));
    }

    @Test
    public void anotherUsersListIsSubscribedAndShowsItsMembers() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "Bob");
        host.api.createUser("carol", "Carol");
        final long id = twitterOf(host, "bob").createUserList("bobs", true, "").getId();
        twitterOf(host, "bob").createUserListMember(id, host.api.createUser("carol", "Carol"));
        final Intent intent = FennoRia.createIntent(TestHost.context(), 13, me).putExtra("TARGET_DATA", "bob");
        final FennoRia lists = TestHost.launch(FennoRia.class, intent).get();

        clickRow(lists, "bobs");
        clickDialogRow(TestHost.context().getString(R.string.menu_list_subscribe));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil("subscribed", () -> twitterOf(host, "me").getUserListSubscriptions("me", -1).size() == 1);

        clickRow(lists, "bobs");
        clickDialogRow(TestHost.context().getString(R.string.menu_show_list_member));
        final Intent members = TestHost.nextStarted(lists);
        assertEquals(11, members.getIntExtra("FENNORIA_TYPE", -1));
        waitForRow(TestHost.launch(FennoRia.class, members).get(), "Carol");
    }

    @Test
    public void aNewListsScreenShowsTheCachedListsUntilRefreshed() throws Exception {
        final long me = host.addAccount("me");
        final long id = twitterOf(host, "me").createUserList("cached", true, "").getId();
        waitForRow(TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 17, me)).get(), "cached");
        twitterOf(host, "me").destroyUserList(id);

        final FennoRia again = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 17, me)).get();
        waitForRow(again, "cached");
        again.getCurrentFragmentAs(ListsTimelineFragment.class).onRefresh(); // pull to refresh
        TestHost.waitUntil("the list gone", () -> !TestHost.texts(DirectMessageTest.list(again)).contains("cached"));
    }

    @Test
    public void aUserIsAddedToAListFromTheUserMenuAndRemovedWhenPickedAgain() throws Exception {
        final long me = host.addAccount("me");
        final long carol = host.api.createUser("carol", "Carol");
        host.api.follow("carol", "me");
        final long id = twitterOf(host, "me").createUserList("friends", true, "").getId();
        final FennoRia followers = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 4, me).putExtra("TARGET_DATA", "me")).get();

        clickRow(followers, "Carol");
        clickDialogRow(TestHost.context().getString(R.string.menu_add_list));
        TestHost.waitUntil("the lists", () -> dialogShows("friends (0)"));
        clickDialogRow("friends (0)");
        TestHost.waitUntil("carol added", () -> twitterOf(host, "me").getUserListMembers(id, -1).size() == 1);

        clickRow(followers, "Carol");
        clickDialogRow(TestHost.context().getString(R.string.menu_add_list));
        TestHost.waitUntil("the lists", () -> dialogShows("friends (1)"));
        clickDialogRow("friends (1)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil("carol removed", () -> twitterOf(host, "me").getUserListMembers(id, -1).isEmpty());
    }

    private static boolean dialogShows(String text) {
        final android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                && TestHost.texts(((AlertDialog) d).getListView()).contains(text);
    }

    /** Clicks the item of the latest popup menu that shows the label. */
    static void clickPopupItem(String label) {
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final View item = find(popup.getContentView(), label);
        if (item == null) fail("no item " + label + " in " + TestHost.texts(popup.getContentView()));
        item.performClick();
    }

    private static View find(View v, String label) {
        if (v.hasOnClickListeners() && TestHost.texts(v).contains(label)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                final View found = find(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
