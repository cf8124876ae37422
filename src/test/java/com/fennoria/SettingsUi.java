package com.fennoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import jp.quasatro.util.IconAlertDialogHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The user's hands in the settings tests: menus, dialog rows and buttons, settings rows. */
final class SettingsUi {
    static ActivityController<FennoRia> home() {
        final ActivityController<FennoRia> home = TestHost.launch(FennoRia.class, FennoRia.createIntent(TestHost.context(), 0, -1L));
        TestHost.settle(500);
        return home;
    }

    /** Opens the screen's main menu (the toolbar's menu button) and taps the row. */
    static void menu(Activity screen, String row) {
        screen.findViewById(R.id.menu_button).performClick();
        ((View) UiSteps.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), row).getParent()).performClick();
        TestHost.settle(200);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the list dialog shown last (its own list or one in its view) whose label starts with the text. */
    static void dialogRow(String label) {
        tap(UiSteps.dialogList(dialog()), label, false);
    }

    /** Taps the row with this title on the settings screen shown. */
    static void setting(FragmentActivity activity, String title) {
        TestHost.settle(100);
        tap(((PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent)).getListView(), title, true);
    }

    private static void tap(ListView list, String label, boolean exact) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            final String text = String.valueOf(item instanceof IconAlertDialogHelper.IconItem ? ((IconAlertDialogHelper.IconItem) item).label
                    : item instanceof Preference ? ((Preference) item).getTitle() : item);
            if (exact ? text.equals(label) : text.startsWith(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestHost.settle(200);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The next activity started with this action or class, skipping others. */
    static Intent started(String actionOrClass) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }
}
