package com.fennoria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import jp.quasatro.util.IconAlertDialogHelper;

/** What the user-job tests share: opening a screen, finding rows, clicking dialog rows and buttons. */
final class UserJobs {
    private UserJobs() {
    }

    static FennoRia open(int type, long accountId, String target) {
        final Intent i = FennoRia.createIntent(TestHost.context(), type, accountId);
        i.putExtra("TARGET_DATA", target);
        return TestHost.launch(FennoRia.class, i).get();
    }

    /** The pane's fragment once its view shows the text. */
    static <T extends Fragment> T pane(FennoRia a, int index, String text) {
        final Object[] f = new Object[1];
        try {
            TestHost.waitUntil("pane " + index + " showing " + text, () -> (f[0] = a.mSectionsPagerAdapter.getFragment(index)) != null
                    && ((Fragment) f[0]).getView() != null && String.join("\n", TestHost.texts(((Fragment) f[0]).getView())).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in " + (f[0] == null ? null : TestHost.texts(((Fragment) f[0]).getView())));
        }
        @SuppressWarnings("unchecked") final T t = (T) f[0];
        return t;
    }

    /** The list row of the fragment that shows the text (null when none). */
    static View row(Fragment f, String text) {
        return row(f, child -> String.join("\n", TestHost.texts(child)).contains(text));
    }

    /** The pager row ("more") of the fragment (null when none). */
    static View pager(Fragment f) {
        return row(f, child -> child.findViewById(R.id.pagerMoreIcon).isShown());
    }

    private static View row(Fragment f, java.util.function.Predicate<View> which) {
        final RecyclerView rv = find(f.getView(), RecyclerView.class);
        for (int i = 0; i < rv.getChildCount(); i++) {
            final View child = rv.getChildAt(i);
            if (which.test(child)) {
                final View root = child.findViewById(R.id.list_row_root);
                return root != null ? root : child;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Dialog dialog() {
        TestHost.waitUntil("a moment", () -> true);
        return ShadowDialog.getLatestDialog();
    }

    static ListView list(Dialog d) {
        final ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        return lv != null ? lv : (ListView) d.findViewById(R.id.list);
    }

    /** Taps the row of the latest menu dialog whose label starts with the text; part 0 = the row, 1 = its text, 2 = its right icon. */
    static void menu(String label, int part) {
        final ListView lv = list(dialog());
        final ListAdapter a = lv.getAdapter();
        for (int p = 0; p < a.getCount(); p++) {
            if (!((IconAlertDialogHelper.IconItem) a.getItem(p)).label.toString().startsWith(label)) continue;
            final LinearLayout row = (LinearLayout) a.getView(p, null, lv);
            if (part > 0) row.getChildAt(part - 1).performClick();
            else if (row.isClickable()) row.performClick();
            else lv.performItemClick(row, p, a.getItemId(p));
            TestHost.waitUntil("a moment", () -> true);
            return;
        }
        throw new AssertionError("no menu row " + label);
    }

    static void menu(int labelId) {
        menu(TestHost.context().getString(labelId), 0);
    }

    static void ok() {
        final Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        TestHost.waitUntil("a moment", () -> true);
    }
}
