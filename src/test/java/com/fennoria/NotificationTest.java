/*
 * Tests reply notifications fired by the interval alarm. armAlarmAtBoot signs in, turns on
 * UseIntervalNotification, broadcasts BOOT_COMPLETED and returns the PendingIntent the app
 * scheduled; each test fires it by hand with send() and reads notification 1 from the
 * NotificationManager shadow.
 */
package com.fennoria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fennoria.ui.IntentAccepterForNotification;
import com.fennoria.ui.compose.TweetComposeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: new-reply notifications from the interval alarm. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final TestHost host = new TestHost();
    private final Context context = TestHost.context();
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        host.close();
    }

    /** Signs in, turns interval notification on and boots: returns the alarm the app armed. */
    private PendingIntent armAlarmAtBoot() {
        host.addAccount("stub_user");
        host.api.createUser("alice", "Alice");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("UseIntervalNotification", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.settle(100);
        // Read after a short settle so the boot broadcast has been handled and the alarm is armed.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
    }

    @Test
    public void theAlarmNotifiesANewReplyAndItsTapOpensHomeOnTheReplyTab() throws Exception {
        final PendingIntent alarm = armAlarmAtBoot();
        final long reply = host.api.reply("alice", "@stub_user are you there?", host.api.tweet("stub_user", "hi"));
        alarm.send();
        TestHost.waitUntil("the reply notification", () -> shadowOf(nm).getNotification(1) != null);
        final Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("@stub_user are you there?", n.extras.getString(Notification.EXTRA_TEXT));

        // The second action, index 1, is expected to start TweetComposeActivity replying to the
        // new reply's id.
        final Intent answer = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(TweetComposeActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(reply, answer.getLongExtra("IN_REPLY_TO_STATUS_ID", 0));

        // The content intent goes through IntentAccepterForNotification, which is expected to
        // start home with NOTIFICATION_TYPE 1; nextStarted gets null because no activity of this
        // test started it.
        TestHost.launch(IntentAccepterForNotification.class, shadowOf(n.contentIntent).getSavedIntent());
        final Intent home = TestHost.nextStarted(null);
        assertEquals(FennoRia.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("NOTIFICATION_TYPE", 0));
    }

    @Test
    public void aReplyIsNotifiedOnceAndANewerOneAgain() throws Exception {
        final PendingIntent alarm = armAlarmAtBoot();
        final long hi = host.api.tweet("stub_user", "hi");
        host.api.reply("alice", "@stub_user one", hi);
        alarm.send();
        TestHost.waitUntil("the reply notification", () -> shadowOf(nm).getNotification(1) != null);

        // After cancelAll, an alarm with no new reply must post nothing within 1.5 s, so one reply
        // is not notified twice; a newer reply then fills notification 1 again with its own text.
        nm.cancelAll();
        alarm.send();
        TestHost.settle(1500);
        assertEquals(0, shadowOf(nm).size());

        host.api.reply("alice", "@stub_user two", hi);
        alarm.send();
        TestHost.waitUntil("the newer reply", () -> shadowOf(nm).getNotification(1) != null);
        assertEquals("@stub_user two", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
