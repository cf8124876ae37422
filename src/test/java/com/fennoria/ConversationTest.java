/*
 * Robolectric tests for the conversation and single-tweet screens. Tweets and replies are made on
 * the local server, screens are opened with UiSteps.open, and rows are awaited and tapped through
 * the Timelines helpers. Each expected thread is listed newest first, the order in which the rows
 * must appear.
 */
package com.fennoria;

import static com.fennoria.Timelines.*;
import static com.fennoria.UiSteps.open;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J8: a conversation / single tweet. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tweetMenuShowsTheConversationWithTheLaterReplies() {
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        host.api.follow("alice", "bob");
        final long question = host.api.tweet("alice", "where shall we eat?");
        final long answer = host.api.reply("bob", "@alice ramen", question);
        host.api.reply("alice", "@bob ok", answer);
        final FennoRia home = open(0, me, null);
        final List<String> thread = asList("@bob ok", "@alice ramen", "where shall we eat?");
        // Row 1 is bob's answer. Its menu's conversation entry starts a screen aimed at that
        // tweet's id.
        tapRow(waitRows(home, thread), 1);
        tapDialogRow(UiSteps.string(R.string.menu_show_conversation));

        final Intent started = TestHost.nextStarted(home);
        assertEquals(8, started.getIntExtra("FENNORIA_TYPE", -1));
        assertEquals(String.valueOf(answer), started.getStringExtra("TARGET_DATA"));
        final FennoRia conversation;
        // the answers come after the screen is up, as on a network slower than the local stand-in
        synchronized (ReflectionHelpers.getField(host.api, "model")) {
            conversation = TestHost.launch(FennoRia.class, started).get();
            TestHost.settle(100);
        }
        waitRows(conversation, thread);
    }

    @Test
    public void aLongThreadLoadsFiveParentsAtOnceThenOnTap() {
        final long me = host.addAccount("alice");
        final List<String> thread = new ArrayList<>();
        long last = -1;
        // Each part replies to the one before, the first to -1, and goes to the front of the list,
        // giving "part 7" down to "part 0".
        for (int i = 0; i < 8; i++) {
            last = host.api.reply("alice", "part " + i, last);
            thread.add(0, "part " + i);
        }
        final FennoRia single = open(2, me, String.valueOf(last)); // the single-tweet screen
        // Opening on "part 7" loads it with five parents, "part 6" to "part 2". The row at index 6
        // loads the rest when tapped.
        waitRows(single, thread.subList(0, 6)); // and a row to load the parent
        tapRow(current(single), 6);
        waitRows(single, thread);
    }
}
