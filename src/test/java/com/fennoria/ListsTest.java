/*
 * Drives the lists screens end to end: creating a list from the popup menu, editing and deleting
 * an own list, subscribing to another user's list, stored lists versus a refresh, and adding or
 * removing a user through the user menu. Each test seeds the fake server with host.api, acts on
 * the UI with TestHost and UiSteps helpers, and checks the server through a twitter4j client from
 * twitterOf. Activities a screen starts are taken with TestHost.nextStarted and launched by hand,
 * and their results are handed back with receiveResult.
 */
package com.fennoria;

import static com.fennoria.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.fragments.ListsTimelineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import twitter4j.Twitter;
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

    /**
     * The screen type comes from the caller (17 and 13 in these tests) and the target screen name
     * goes in TARGET_DATA; null stands for the signed-in user's own screen here.
     */
    private static FennoRia screen(int type, long me, String target) {
        return TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), type, me).putExtra("TARGET_DATA", target)).get();
    }

    /**
     * Launches the editor from the intent the lists screen started, so it edits what that screen
     * asked for, then types the name; callers set other fields before save.
     */
    private static ListEditActivity edit(Intent intent, String name) {
        final ListEditActivity edit = TestHost.launch(ListEditActivity.class, intent).get();
        ((EditText) edit.findViewById(R.id.name_edit)).setText(name);
        return edit;
    }

    private static void save(ListEditActivity edit) {
        edit.findViewById(R.id.save).performClick();
        // Waiting on isFinishing makes the server assertions that follow run only once the editor
        // has closed itself after saving.
        TestHost.waitUntil("the list saved", edit::isFinishing);
    }

    @Test
    public void aListCreatedFromTheMenuIsShownAndOpensItsTimeline() throws Exception {
        final long me = host.addAccount("me");
        final long bob = host.api.createUser("bob", "Bob");
        host.api.tweet("bob", "news from bob");
        final FennoRia lists = screen(17, me, null);
        TestHost.settle(500);

        lists.findViewById(R.id.menu_button).performClick();
        clickPopupItem(string(R.string.menu_create_list));
        // The intent is captured once and used twice: to launch ListEditActivity and, further
        // down, to hand its result back to the same request.
        final Intent editIntent = TestHost.nextStarted(lists);
        final ListEditActivity edit = edit(editIntent, "friends");
        ((EditText) edit.findViewById(R.id.description_edit)).setText("good ones");
        save(edit);
        final UserList created = twitterOf(host, "me").getUserLists("me").get(0);
        assertEquals("friends", created.getName());
        assertEquals("good ones", created.getDescription());
        twitterOf(host, "me").createUserListMember(created.getId(), bob);

        // RESULT_OK with LIST_ID tells the lists screen about the new list, which is then expected
        // as a row named "friends".
        shadowOf(lists).receiveResult(editIntent, Activity.RESULT_OK, new Intent().putExtra("LIST_ID", created.getId()));
        clickRow(lists, "friends");
        clickDialogRow("friends");
        final Intent timeline = TestHost.nextStarted(lists);
        // Picking the list opens a timeline screen of type 6; bob was made a member above, so his
        // tweet is the row to wait for.
        assertEquals(6, timeline.getIntExtra("FENNORIA_TYPE", -1));
        waitForRow(TestHost.launch(FennoRia.class, timeline).get(), "news from bob");
    }

    @Test
    public void ownListIsEditedAndDeletedFromItsMenu() throws Exception {
        final long me = host.addAccount("me");
        final Twitter mine = twitterOf(host, "me");
        final long id = mine.createUserList("old", true, "").getId();
        final FennoRia lists = screen(17, me, null);

        clickRow(lists, "old");
        clickDialogRow(string(R.string.menu_list_edit));
        final Intent editIntent = TestHost.nextStarted(lists);
        final ListEditActivity edit = TestHost.launch(ListEditActivity.class, editIntent).get();
        final EditText name = edit.findViewById(R.id.name_edit);
        // Waits until the name field shows the stored name before typing, so the edit starts from
        // the loaded list.
        TestHost.waitUntil("the list loaded", () -> name.getText().toString().equals("old"));
        name.setText("new");
        ((RadioButton) edit.findViewById(R.id.privacy_private)).setChecked(true);
        save(edit);
        assertEquals("new", mine.showUserList(id).getName());
        assertFalse(mine.showUserList(id).isPublic());

        shadowOf(lists).receiveResult(editIntent, Activity.RESULT_OK, new Intent().putExtra("LIST_ID", id));
        clickRow(lists, "new");
        clickDialogRow(string(R.string.menu_list_delete));
        // Deleting asks for a confirm; the test then waits for both the server and the screen's
        // rows to lose the list.
        confirm();
        TestHost.waitUntil("the list deleted", () -> mine.getUserLists("me").isEmpty());
        TestHost.waitUntil("the row gone", () -> !rows(lists).contains("new"));
    }

    @Test
    public void anotherUsersListIsSubscribedAndShowsItsMembers() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("bob", "Bob");
        final long id = twitterOf(host, "bob").createUserList("bobs", true, "").getId();
        twitterOf(host, "bob").createUserListMember(id, host.api.createUser("carol", "Carol"));
        final FennoRia lists = screen(13, me, "bob");

        clickRow(lists, "bobs");
        clickDialogRow(string(R.string.menu_list_subscribe));
        confirm();
        // -1 is the first-page cursor of the twitter4j paging call; one subscription means the
        // confirm reached the server.
        TestHost.waitUntil("subscribed", () -> twitterOf(host, "me").getUserListSubscriptions("me", -1).size() == 1);

        clickRow(lists, "bobs");
        clickDialogRow(string(R.string.menu_show_list_member));
        final Intent members = TestHost.nextStarted(lists);
        // Showing the members opens a screen of type 11, where carol is listed by her display
        // name.
        assertEquals(11, members.getIntExtra("FENNORIA_TYPE", -1));
        waitForRow(TestHost.launch(FennoRia.class, members).get(), "Carol");
    }

    @Test
    public void aNewListsScreenShowsTheCachedListsUntilRefreshed() throws Exception {
        final long me = host.addAccount("me");
        final long id = twitterOf(host, "me").createUserList("cached", true, "").getId();
        // The first screen's load leaves "cached" behind: the second screen, opened after the
        // server dropped the list, still shows it until onRefresh is called.
        waitForRow(screen(17, me, null), "cached");
        twitterOf(host, "me").destroyUserList(id);

        final FennoRia again = screen(17, me, null);
        waitForRow(again, "cached");
        again.getCurrentFragmentAs(ListsTimelineFragment.class).onRefresh(); // pull to refresh
        TestHost.waitUntil("the list gone", () -> !rows(again).contains("cached"));
    }

    @Test
    public void aUserIsAddedToAListFromTheUserMenuAndRemovedWhenPickedAgain() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("carol", "Carol");
        host.api.follow("carol", "me");
        final long id = twitterOf(host, "me").createUserList("friends", true, "").getId();
        final FennoRia followers = screen(4, me, "me");

        // Two rounds on one list: round 0 picks "friends (0)" and adding carol leaves 1 member;
        // round 1 picks "friends (1)", needs a confirm, and removing leaves 1 - 1 = 0.
        for (int members = 0; members < 2; members++) {
            final String row = "friends (" + members + ")";
            clickRow(followers, "Carol");
            clickDialogRow(string(R.string.menu_add_list));
            // The dialog rows carry the member count in parentheses, so the label waited for
            // differs between the rounds.
            TestHost.waitUntil("the lists", () -> dialogRow(row, null) != null);
            clickDialogRow(row);
            if (members == 1) confirm(); // a list that has the user offers to remove them
            final int expected = 1 - members;
            TestHost.waitUntil("the members", () -> twitterOf(host, "me").getUserListMembers(id, -1).size() == expected);
        }
    }

    /** Clicks the item of the latest popup menu that shows the label. */
    static void clickPopupItem(String label) {
        // Looks in the content view of the latest popup window the application shadow recorded;
        // the test fails if no clickable view carries the label.
        final View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
        if (item == null) fail("no item " + label);
        item.performClick();
    }

    /**
     * Depth-first search that returns the first view in tree order with click listeners whose
     * texts, as TestHost.texts reads them, contain the label; a label view without a listener is
     * passed over so the click lands on the view that handles it.
     */
    private static View find(View v, String label) {
        if (v.hasOnClickListeners() && TestHost.texts(v).contains(label)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
