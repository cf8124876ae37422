package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fennoria.ui.compose.MessageComposeActivity;
import com.fennoria.ui.fragments.MessageThreadFragment;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.OAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/** J16: direct messages, from the thread list to a reply sent on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough for every row
public class DirectMessageTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void threadListOpensTheThreadAndTheReplyIsSent() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice");
        host.api.sendDirectMessage("alice", "me", "hello me");
        host.api.sendDirectMessage("me", "alice", "hello alice");

        final FennoRia list = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 20, me)).get();
        clickRow(list, "(2) -> Alice");
        final Intent threadIntent = TestHost.nextStarted(list);
        assertEquals(16, threadIntent.getIntExtra("FENNORIA_TYPE", -1));
        assertEquals(alice, threadIntent.getLongExtra("USER_ID", -1));

        final FennoRia thread = TestHost.launch(FennoRia.class, threadIntent).get();
        waitForRow(thread, "hello alice");
        clickRow(thread, "hello me");
        clickDialogRow(TestHost.context().getString(R.string.menu_reply));
        final Intent composeIntent = TestHost.nextStarted(thread);
        assertEquals(MessageComposeActivity.class.getName(), composeIntent.getComponent().getClassName());

        final MessageComposeActivity compose = TestHost.launch(MessageComposeActivity.class, composeIntent).get();
        ((EditText) compose.findViewById(R.id.body_edit)).setText("see you");
        compose.findViewById(R.id.submit_button_top).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil("the message sent", compose::isFinishing);

        final DirectMessage sent = twitterOf("alice").getDirectMessages(10).get(0);
        assertEquals("see you", sent.getText());
        assertEquals(me, sent.getSenderId());
        assertEquals(alice, sent.getRecipientId());
    }

    @Test
    public void threadsAreOnePerPartnerNewestFirstWithTheirCounts() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("alice", "Alice");
        host.api.createUser("bob", "Bob");
        host.api.sendDirectMessage("me", "alice", "one");
        host.api.sendDirectMessage("alice", "me", "two");
        host.api.sendDirectMessage("bob", "me", "three");
        host.api.sendDirectMessage("me", "alice", "four");
        host.api.sendDirectMessage("bob", "me", "five");

        final FennoRia list = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 20, me)).get();
        waitForRow(list, "Alice");
        // one row per partner, newest first: the count of messages, the direction and text of the newest
        assertEquals("[(2) <- Bob, five , (3) -> Alice, four ]", TestHost.texts(list(list)).toString().replaceAll(", [^,]* ago\\)", ""));
    }

    @Test
    public void deletingRemovesTheMessageAlsoWhenItIsGoneOnTheServer() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice");
        final long received = host.api.sendDirectMessage("alice", "me", "hello me");
        host.api.sendDirectMessage("me", "alice", "hello alice");
        final Intent intent = FennoRia.createIntent(TestHost.context(), 16, me).putExtra("USER_ID", alice).putExtra("SCREEN_NAME", "alice");
        final FennoRia thread = TestHost.launch(FennoRia.class, intent).get();
        thread.getCurrentFragmentAs(MessageThreadFragment.class).onRefresh(); // pull to refresh

        deleteRow(thread, "hello alice");
        TestHost.waitUntil("deleted", () -> TestHost.context().getString(R.string.deleted_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, twitterOf("alice").getDirectMessages(10).size());

        twitterOf("alice").destroyDirectMessage(received);
        deleteRow(thread, "hello me");
        TestHost.waitUntil("already deleted", () -> TestHost.context().getString(R.string.already_deleted_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestHost.texts(list(thread)).contains("hello me"));
        assertFalse(TestHost.texts(list(thread)).contains("hello alice"));
    }

    @Test
    public void theUserMenuOpensTheComposerOnlyForUsersWhoCanReceiveAMessage() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("carol", "Carol");
        host.api.createUser("dave", "Dave");
        host.api.follow("me", "carol");
        host.api.follow("me", "dave");
        host.api.follow("carol", "me");
        final FennoRia following = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 3, me).putExtra("TARGET_DATA", "me")).get();

        sendMessageFromUserMenu(following, "Dave", "@dave");
        TestHost.waitUntil("refused", () -> TestHost.context().getString(R.string.cannot_send_dm).equals(ShadowToast.getTextOfLatestToast()));
        sendMessageFromUserMenu(following, "Carol", "@carol");
        TestHost.waitUntil("the composer", () -> {
            final Intent next = TestHost.nextStarted(following);
            return next != null && next.getComponent().getClassName().equals(MessageComposeActivity.class.getName());
        });
    }

    /** The user row's menu, the submenu behind the user's "more" icon, and its "send message" row. */
    private static void sendMessageFromUserMenu(FennoRia activity, String row, String user) {
        clickRow(activity, row);
        final ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            final View v = lv.getAdapter().getView(i, null, lv);
            if (TestHost.texts(v).toString().contains(user)) ((ViewGroup) v).getChildAt(1).performClick();
        }
        clickDialogRow(TestHost.context().getString(R.string.menu_user_send_message));
    }

    private static void deleteRow(FennoRia activity, String text) {
        clickRow(activity, text);
        clickDialogRow(TestHost.context().getString(R.string.menu_delete_message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user's own API client on the stand-in. */
    Twitter twitterOf(String screenName) {
        return twitterOf(host, screenName);
    }

    static Twitter twitterOf(TestHost host, String screenName) {
        final String[] token = host.api.accessToken(screenName);
        return new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context())
                .setOAuthAccessToken(token[0]).setOAuthAccessTokenSecret(token[1]).build()).getInstance();
    }

    static RecyclerView list(FennoRia activity) {
        return activity.getCurrentFragmentAs(MyFragment.class).getView().findViewById(R.id.list);
    }

    /** Waits until a row of the current tab shows the text, and returns it. */
    static View waitForRow(FennoRia activity, String text) {
        final View[] row = new View[1];
        TestHost.waitUntil("a row with " + text, () -> {
            final RecyclerView rv = list(activity);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                for (String t : TestHost.texts(rv.getChildAt(i))) if (t.contains(text)) row[0] = rv.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    static void clickRow(FennoRia activity, String text) {
        TestHost.settle(1000); // the list takes one tap a second
        waitForRow(activity, text).performClick();
    }

    /** Clicks the row of the latest dialog's list that shows the label. */
    static void clickDialogRow(String label) {
        final Dialog d = ShadowDialog.getLatestDialog();
        final ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            final View v = lv.getAdapter().getView(i, null, lv);
            if (TestHost.texts(v).contains(label)) {
                if (v.isClickable()) v.performClick(); // rows with their own listener
                else lv.performItemClick(v, i, lv.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no row " + label + " in the dialog");
    }
}
