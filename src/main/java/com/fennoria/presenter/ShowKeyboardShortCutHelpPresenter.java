/*
 * Shows a dialog with a fixed, English-only list of keyboard shortcuts, one per line. Its OK
 * button has a null listener, so it only closes the dialog.
 */
package com.fennoria.presenter;

import android.app.Activity;

import jp.quasatro.ui.AlertDialogWrapper;

public class ShowKeyboardShortCutHelpPresenter {

    private final Activity tp;

    public ShowKeyboardShortCutHelpPresenter(Activity tp) {
        this.tp = tp;
    }

    public void show() {
        Activity activity = this.tp;
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle("Keyboard Shortcuts");
        builder.setMessage("F: Like/Unlike\n"
                        + "P: Preview Image\n"
                        + "Q: Quote\n"
                        + "R: Reply\n"
                        + "Alt+R: Retweet\n"
                        + "T: New tweet\n"
                        + "?: Show this message\n"
                        + "BS or DEL: Move Focus\n"
        );
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
