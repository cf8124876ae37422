package com.fennoria;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.quasatro.util.IconAlertDialogHelper;

/** What the user-job tests share: opening a screen, finding rows, clicking dialog rows and buttons. */
final class UserJobs {
    private UserJobs() {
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
        final RecyclerView rv = UiSteps.find(f.getView(), RecyclerView.class);
        for (int i = 0; i < rv.getChildCount(); i++) {
            final View child = rv.getChildAt(i);
            if (which.test(child)) {
                final View root = child.findViewById(R.id.list_row_root);
                return root != null ? root : child;
            }
        }
        return null;
    }

    /** Taps the row of the latest menu dialog whose label starts with the text; part 0 = the row, 1 = its text, 2 = its right icon. */
    static void menu(String label, int part) {
        TestHost.settle(0);
        final ListView lv = UiSteps.dialogList();
        final ListAdapter a = lv.getAdapter();
        for (int p = 0; p < a.getCount(); p++) {
            if (!((IconAlertDialogHelper.IconItem) a.getItem(p)).label.toString().startsWith(label)) continue;
            final LinearLayout row = (LinearLayout) a.getView(p, null, lv);
            if (part > 0) row.getChildAt(part - 1).performClick();
            else if (row.isClickable()) row.performClick();
            else lv.performItemClick(row, p, a.getItemId(p));
            TestHost.settle(0);
            return;
        }
        throw new AssertionError("no menu row " + label);
    }

    static void menu(int labelId) {
        menu(UiSteps.string(labelId), 0);
    }

    static void ok() {
        TestHost.settle(0);
        UiSteps.press(Dialog.BUTTON_POSITIVE, 0);
    }
}
