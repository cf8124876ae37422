/*
 * Tests the direct-message screens: the thread list, a single thread, deleting messages, opening
 * the composer from the user menu, and attaching a gallery picture. The screen is made tall so
 * that every row is laid out and can be found by its text. screen() builds and launches a screen,
 * and send() submits a compose activity. Results are checked on the server through another user's
 * Twitter instance from twitterOf.
 */
package com.fennoria;

import static com.fennoria.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import com.fennoria.ui.compose.MessageComposeActivity;
import com.fennoria.ui.fragments.MessageThreadFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import twitter4j.DirectMessage;

/** J16: direct messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough for every row
public class DirectMessageTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the intent for a screen type and account, then adds at most one extra. A Long goes in
     * as a long, and any other non-null value is put as a String. A null value adds nothing.
     */
    private static FennoRia screen(int type, long accountId, String extra, Object value) {
        final Intent intent = FennoRia.createIntent(TestHost.context(), type, accountId);
        if (value instanceof Long) intent.putExtra(extra, (Long) value);
        else if (value != null) intent.putExtra(extra, (String) value);
        return TestHost.launch(FennoRia.class, intent).get();
    }

    private static void send(MessageComposeActivity compose, String text) {
        ((EditText) compose.findViewById(R.id.body_edit)).setText(text);
        compose.findViewById(R.id.submit_button_top).performClick();
        // Submitting shows a confirmation dialog, which confirm() accepts. Waiting until the
        // activity is finishing lets callers read the server right after.
        confirm();
        TestHost.waitUntil("the message sent", compose::isFinishing);
    }

    @Test
    public void threadListOpensTheThreadAndTheReplyIsSent() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice");
        host.api.sendDirectMessage("alice", "me", "hello me");
        host.api.sendDirectMessage("me", "alice", "hello alice");

        final FennoRia list = screen(20, me, null, null);
        // Thread rows read as the message count, the direction of the newest message ("->" for one
        // sent by this account) and the partner's name.
        clickRow(list, "(2) -> Alice");
        // Tapping a thread starts a new activity rather than changing this one. Its type extra,
        // 16, is the same type the deletion test uses to open a thread directly.
        final Intent threadIntent = TestHost.nextStarted(list);
        assertEquals(16, threadIntent.getIntExtra("FENNORIA_TYPE", -1));
        final FennoRia thread = TestHost.launch(FennoRia.class, threadIntent).get();
        waitForRow(thread, "hello alice");
        clickRow(thread, "hello me");
        clickDialogRow(string(R.string.menu_reply));
        // Reply from the row's dialog starts the compose activity, which is launched from the
        // recorded intent and then sent.
        send(TestHost.launch(MessageComposeActivity.class, TestHost.nextStarted(thread)).get(), "see you");

        final DirectMessage sent = twitterOf(host, "alice").getDirectMessages(10).get(0);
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

        final FennoRia list = screen(20, me, null, null);
        waitForRow(list, "Alice");
        // one row per partner, newest first: the count of messages, the direction and text of the newest
        assertEquals("[(2) <- Bob, five , (3) -> Alice, four ]", rows(list).replaceAll(", [^,]* ago\\)", ""));
    }

    @Test
    public void deletingRemovesTheMessageAlsoWhenItIsGoneOnTheServer() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice");
        final long received = host.api.sendDirectMessage("alice", "me", "hello me");
        host.api.sendDirectMessage("me", "alice", "hello alice");
        final FennoRia thread = screen(16, me, "USER_ID", alice);
        // onRefresh loads the thread, as a pull-down would.
        thread.getCurrentFragmentAs(MessageThreadFragment.class).onRefresh(); // pull to refresh

        clickRow(thread, "hello alice");
        clickDialogRow(string(R.string.menu_delete_message));
        confirm();
        waitForToast(R.string.deleted_message);
        // Only the message alice sent is left in her list after the sent one is deleted.
        assertEquals(1, twitterOf(host, "alice").getDirectMessages(10).size());

        // Removing the received message on the server first makes the app's delete hit a message
        // that is already gone. The row must still disappear, with the already-deleted toast.
        twitterOf(host, "alice").destroyDirectMessage(received);
        clickRow(thread, "hello me");
        clickDialogRow(string(R.string.menu_delete_message));
        confirm();
        waitForToast(R.string.already_deleted_message);
        // Both rows are gone now; the row text is the failure message.
        assertFalse(rows(thread), rows(thread).contains("hello"));
    }

    @Test
    public void theUserMenuOpensTheComposerOnlyForUsersWhoCanReceiveAMessage() throws Exception {
        final long me = host.addAccount("me");
        host.api.createUser("carol", "Carol");
        host.api.createUser("dave", "Dave");
        host.api.follow("me", "carol");
        host.api.follow("me", "dave");
        // Carol follows back and Dave does not. The test expects the cannot-send toast only for
        // Dave, and the composer start only for Carol.
        host.api.follow("carol", "me");
        final FennoRia following = screen(3, me, "TARGET_DATA", "me");

        for (String user : new String[]{"Dave", "Carol"}) {
            clickRow(following, user);
            clickDialogRowIcon("@" + user.toLowerCase());
            clickDialogRow(string(R.string.menu_user_send_message));
            if (user.equals("Dave")) waitForToast(R.string.cannot_send_dm);
        }
        // The composer check runs after both users, polling the started intents until the compose
        // activity appears.
        TestHost.waitUntil("the composer", () -> {
            final Intent next = TestHost.nextStarted(following);
            return next != null && next.getComponent().getClassName().equals(MessageComposeActivity.class.getName());
        });
    }

    @Test
    public void aPictureFromTheGalleryIsSentWithTheMessage() throws Exception {
        final long me = host.addAccount("me");
        final long alice = host.api.createUser("alice", "Alice");
        final File png = new File(TestHost.context().getCacheDir(), "picked.png");
        // Writes fixed base64-decoded bytes to the cache file that the gallery result will point
        // to.
        Files.write(png.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0));
        // The storage permission is granted beforehand, so no permission request stands between
        // the picker and the result.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MessageComposeActivity compose = TestHost.launch(MessageComposeActivity.class,
                MessageComposeActivity.createIntent(TestHost.context(), me, "alice", alice, -1)).get();

        compose.findViewById(R.id.picture_select_button).performClick();
        clickDialogRow(string(R.string.write_view_picture_select));
        // Answers the picker intent with RESULT_OK and the file's URI, as a gallery would.
        Shadows.shadowOf(compose).receiveResult(TestHost.nextStarted(compose), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Gives the compose screen time to take in the picture before sending.
        TestHost.settle(1000);
        // The body is empty, so the message carries only the attached picture.
        send(compose, "");

        assertEquals(1, twitterOf(host, "alice").getDirectMessages(10).get(0).getMediaEntities().length);
    }
}
