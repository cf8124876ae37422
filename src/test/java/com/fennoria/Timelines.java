package com.fennoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the timeline tests share: opening a screen, reading its rows, and tapping rows, menu rows and dialog rows. */
final class Timelines {
    private Timelines() {
    }

    static void setTweetGetCount(int count) {
        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit().putString("TweetGetCount", "" + count).commit();
    }

    static TimelineFragment current(FennoRia a) {
        return a.getCurrentFragmentAs(TimelineFragment.class);
    }

    /** The rows of the list: a status row as its text, a pager (more / gap / parent tweet) row as "<more>". */
    static List<String> rows(TimelineFragment f) {
        final List<String> out = new ArrayList<>();
        if (f == null) return out;
        for (ListData d : f.mStatusList) {
            if (d.type == ListData.Type.STATUS) out.add(((StatusListData) d).getStatus(f.getActivity()).getText());
            else if (d.type == ListData.Type.PAGER || d.type == ListData.Type.ONE_STATUS_LOADER) out.add("<more>");
        }
        return out;
    }

    /** Waits until the current tab of the screen shows exactly these rows (a trailing "<more>" ignored). */
    static TimelineFragment waitRows(FennoRia a, List<String> expected) {
        final TimelineFragment[] f = new TimelineFragment[1];
        try {
            TestHost.waitUntil("rows " + expected, () -> {
                f[0] = current(a);
                final List<String> r = rows(f[0]);
                if (!r.isEmpty() && r.get(r.size() - 1).equals("<more>")) r.remove(r.size() - 1);
                return r.equals(expected) && !f[0].isCurrentJobRunning();
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " but was " + rows(current(a)));
        }
        return f[0];
    }

    /** Taps the row at the position as the user does (the row view's click). */
    static void tapRow(TimelineFragment f, int position) {
        f.mRecyclerView.scrollToPosition(position);
        TestHost.waitUntil("row " + position, () -> f.mRecyclerView.findViewHolderForAdapterPosition(position) != null);
        f.mRecyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the row of the latest dialog's list whose texts contain the label. */
    static void tapDialogRow(String label) {
        TestHost.waitUntil("a dialog with " + label, () -> findList(ShadowDialog.getLatestDialog()) != null);
        final ListView list = findList(ShadowDialog.getLatestDialog());
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (TestHost.texts(adapter.getView(i, null, list)).toString().contains(label)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + dialogTexts());
    }

    static List<String> dialogTexts() {
        final ListView list = findList(ShadowDialog.getLatestDialog());
        final List<String> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) out.addAll(TestHost.texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    private static ListView findList(Dialog d) {
        return d == null || !d.isShowing() ? null : UiSteps.find(d.getWindow().getDecorView(), ListView.class);
    }

    /** Taps the row of the shown quick-action menu whose text starts with the label; returns that text. */
    static String tapMenuRow(String label) {
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final View row = UiSteps.find(popup.getContentView(), label);
        if (row == null) throw new AssertionError("no menu row " + label + " in " + TestHost.texts(popup.getContentView()));
        View v = row;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        return ((android.widget.TextView) row).getText().toString();
    }
}
