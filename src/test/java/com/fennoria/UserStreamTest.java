/*
 * Robolectric tests of the user stream on the home timeline, switched on and off by the lightning
 * button in the action bar. startStream opens the home screen for an account that follows another
 * user, waits for its timeline list, turns the stream on and waits for UserStreamManager to report
 * CONNECTED. One test checks that a streamed tweet shows live and that nothing new arrives after
 * switching off. The other checks that a streamed reply raises notification 1, whose tap turns the
 * open home screen to its reply pane. tearDown stops the sync first, because the manager's status
 * is static.
 */
package com.fennoria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.fennoria.ui.IntentAccepterForNotification;
import com.fennoria.ui.fragments.TimelineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J27: user stream (and the reply notification it raises, J28). */
@RunWith(RobolectricTestRunner.class)
public class UserStreamTest {
    private final TestHost host = new TestHost();
    /**
     * Kept so the notification test can check the same home activity that the tap must reach.
     */
    private ActivityController<FennoRia> home;

    @After
    public void tearDown() {
        UserStreamManager.stopSync();
        host.close();
    }

    private View startStream() {
        final long me = host.addAccount("stub_user");
        host.api.createUser("alice", "Alice");
        host.api.follow("stub_user", "alice");
        home = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 0, me));
        // Both the fragment and its mStatusList are checked, because the fragment can exist before
        // its list is set.
        TestHost.waitUntil("the home timeline", () -> home.get().getCurrentFragmentAs(TimelineFragment.class) != null
                && home.get().getCurrentFragmentAs(TimelineFragment.class).mStatusList != null);
        home.get().getSupportActionBar().getCustomView().findViewById(R.id.lightning).performClick();
        TestHost.waitUntil("the stream", () -> UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED);
        return home.get().getCurrentFragmentAs(TimelineFragment.class).getView();
    }

    private static boolean shows(View view, String text) {
        // A partial match counts, since a shown text may hold more than the tweet's own text.
        for (String s : TestHost.texts(view)) if (s.contains(text)) return true;
        return false;
    }

    @Test
    public void aFollowedUsersTweetArrivesOnTheHomeTimelineWhileTheStreamIsOn() {
        final View timeline = startStream();
        host.api.tweet("alice", "hello from the stream");
        TestHost.waitUntil("the streamed tweet", () -> shows(timeline, "hello from the stream"));
        home.get().getSupportActionBar().getCustomView().findViewById(R.id.lightning).performClick();
        TestHost.waitUntil("the stream stopped", () -> UserStreamManager.status == UserStreamManager.UserStreamStatus.DISCONNECTED);
        // it stays stopped past the reconnect task's first round, and a later tweet waits for a refresh
        TestHost.settle(5000);
        host.api.tweet("alice", "after the stop");
        // This settle gives a stream that is still running time to deliver the tweet, so the
        // tweet's absence below means something.
        TestHost.settle(3000);
        assertEquals(UserStreamManager.UserStreamStatus.DISCONNECTED, UserStreamManager.status);
        assertFalse(shows(timeline, "after the stop"));
    }

    @Test
    public void aStreamedReplyIsNotifiedAndItsTapTurnsTheRunningHomeToTheReplyTab() {
        startStream();
        host.api.reply("alice", "@stub_user ping", host.api.tweet("stub_user", "hi"));
        final NotificationManager nm = (NotificationManager) TestHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitUntil("the reply notification", () -> shadowOf(nm).getNotification(1) != null);
        final Notification n = shadowOf(nm).getNotification(1);
        // The notification text is the reply's own text.
        assertEquals("@stub_user ping", n.extras.getString(Notification.EXTRA_TEXT));

        // The tap is simulated by launching the intent saved in the notification's PendingIntent,
        // read through Robolectric's shadow.
        TestHost.launch(IntentAccepterForNotification.class, shadowOf(n.contentIntent).getSavedIntent());
        // The home activity already running, not a new one, must switch to the reply pane.
        TestHost.waitUntil("the reply tab", () -> home.get().getCurrentPaneType() == PaneInfo.PaneType.REPLY);
    }
}
