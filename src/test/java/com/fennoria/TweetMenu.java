package com.fennoria;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.AccountUtil;

import jp.quasatro.util.IconAlertDialogHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowDialog;

import twitter4j.Twitter;

/** The tweet menu as the user reaches it: the home timeline of the signed-in account, a tap on a tweet's row, a menu row. */
final class TweetMenu {
    final FennoRia home;

    TweetMenu(long accountId) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps
        home = UiSteps.open(0, accountId, null);
    }

    TimelineFragment timeline() {
        return home.getCurrentFragmentAs(TimelineFragment.class);
    }

    /** The row showing the text, once the timeline shows it (null when gone). */
    View row(String text) {
        final TimelineFragment f = timeline();
        if (f == null || f.mRecyclerView == null) return null;
        for (int i = 0; i < f.mRecyclerView.getChildCount(); i++) {
            if (TestHost.texts(f.mRecyclerView.getChildAt(i)).toString().contains(text)) return f.mRecyclerView.getChildAt(i);
        }
        return null;
    }

    /** Taps the row showing the text: the tweet menu opens. */
    Dialog tap(String text) throws InterruptedException {
        TestHost.waitUntil("the row " + text, () -> row(text) != null);
        Thread.sleep(1000); // a second tap within 1 s of the last is dropped
        row(text).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row showing the text and picks the menu row with the label (plugin rows come a moment later). */
    void choose(String text, String label) throws InterruptedException {
        final ListView list = tap(text).findViewById(R.id.list);
        final int[] at = {-1};
        TestHost.waitUntil("the menu row " + label, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (label.equals(((IconAlertDialogHelper.IconItem) list.getItemAtPosition(i)).label.toString())) at[0] = i;
            }
            return at[0] >= 0;
        });
        list.performItemClick(null, at[0], at[0]);
        TestHost.settle(100);
    }

    /** bob, whom alice follows, tweets the text. */
    static long bobTweets(TestHost host, String text) {
        host.api.createUser("bob", "Bob");
        host.api.follow("alice", "bob");
        return host.api.tweet("bob", text);
    }

    /** The signed-in account's view of the server. */
    static Twitter server() {
        return AccountUtil.getTwitterInstance(TestHost.context());
    }
}
