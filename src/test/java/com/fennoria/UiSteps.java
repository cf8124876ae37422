package com.fennoria;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.OAuthUtil;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/** The user's steps on the app's lists and dialogs, and a user's own API client on the stand-in. */
final class UiSteps {
    static Twitter twitterOf(TestHost host, String screenName) {
        final String[] token = host.api.accessToken(screenName);
        return new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context())
                .setOAuthAccessToken(token[0]).setOAuthAccessTokenSecret(token[1]).build()).getInstance();
    }

    static String string(int id) {
        return TestHost.context().getString(id);
    }

    /** The list of the current tab. */
    static RecyclerView list(FennoRia activity) {
        return activity.getCurrentFragmentAs(MyFragment.class).getView().findViewById(R.id.list);
    }

    static String rows(FennoRia activity) {
        return TestHost.texts(list(activity)).toString();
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

    static FennoRia open(int type, long accountId, String target) {
        final Intent i = FennoRia.createIntent(TestHost.context(), type, accountId);
        if (target != null) i.putExtra("TARGET_DATA", target);
        return TestHost.launch(FennoRia.class, i).get();
    }

    /** The first view under v (itself included) that is a TextView whose text starts with the text. */
    static View find(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).startsWith(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The dialog's list: its own (framework or support AlertDialog) or the one in its view. */
    static ListView dialogList(Dialog d) {
        final ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        return lv != null ? lv : (ListView) d.findViewById(R.id.list);
    }

    static ListView dialogList() {
        return dialogList(ShadowDialog.getLatestDialog());
    }

    /** The row of the latest dialog's list that shows the label, or a text with the part (null when none). */
    static View dialogRow(String label, String part) {
        final ListView lv = dialogList();
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            final View v = lv.getAdapter().getView(i, null, lv);
            if (TestHost.texts(v).contains(label) || part != null && TestHost.texts(v).toString().contains(part)) {
                v.setTag(i);
                return v;
            }
        }
        return null;
    }

    static void clickDialogRow(String label) {
        final View v = dialogRow(label, null);
        if (v == null) fail("no row " + label + " in the dialog");
        if (v.isClickable()) v.performClick(); // rows with their own listener
        else dialogList().performItemClick(v, (Integer) v.getTag(), 0);
    }

    /** The "more" icon at the right of the dialog row with the text part (a user's submenu). */
    static void clickDialogRowIcon(String part) {
        ((ViewGroup) dialogRow(null, part)).getChildAt(1).performClick();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE, -1);
    }

    /** Presses a button of the dialog shown last (framework or support AlertDialog), then runs the looper for the ms (not when negative). */
    static void press(int which, long settle) {
        final Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        if (settle >= 0) TestHost.settle(settle);
    }

    static void waitForToast(int id) {
        TestHost.waitUntil("the toast " + string(id), () -> string(id).equals(ShadowToast.getTextOfLatestToast()));
    }
}
