/*
 * Lets callers build and show an alert dialog without knowing whether it is the platform
 * AlertDialog or the support-library one. A BuilderWrapper reads the static useFrameworkDialogs
 * flag once, when it is constructed, and holds only the matching builder. Each setter forwards to
 * that builder and returns the same wrapper, so calls can be chained. create() or show() then
 * wraps the resulting dialog in an AlertDialogWrapper, whose methods forward to whichever dialog
 * field is set. Changing the flag affects only builders constructed afterwards; existing builders
 * and dialogs keep their kind.
 */
package jp.quasatro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * AlertDialog のラッパ
 */
public final class AlertDialogWrapper {

    /**
     * Each constructor sets one of these two fields to the given dialog and the other to null. The
     * dialog methods below use supportDialog when it is non-null and otherwise frameworkDialog.
     */
    public final AlertDialog frameworkDialog;
    public final android.support.v7.app.AlertDialog supportDialog;

    /**
     * Read only in the BuilderWrapper constructor. It defaults to false, so the support-library
     * builder is used unless a caller sets it beforehand.
     */
    public static boolean useFrameworkDialogs = false;

    /**
     * If the given dialog is null, both fields end up null, and every dialog method below then
     * throws NullPointerException on frameworkDialog.
     */
    public AlertDialogWrapper(android.support.v7.app.AlertDialog dialog) {
        this.frameworkDialog = null;
        this.supportDialog = dialog;
    }

    public AlertDialogWrapper(AlertDialog dialog) {
        this.supportDialog = null;
        this.frameworkDialog = dialog;
    }

    /**
     * The builder kind is fixed by the final fields at construction. Every method therefore
     * branches on frameworkBuilder being non-null and otherwise calls supportBuilder, which is
     * then the one that was created.
     */
    public final static class BuilderWrapper {

        public final AlertDialog.Builder frameworkBuilder;
        public final android.support.v7.app.AlertDialog.Builder supportBuilder;

        public BuilderWrapper(Context context) {
            // Exactly one builder is created and the other field is left null. The null check in
            // each setter depends on this.
            if (AlertDialogWrapper.useFrameworkDialogs) {
                // Framework
                this.frameworkBuilder = new AlertDialog.Builder(context);
                this.supportBuilder = null;
            } else {
                // Support
                this.frameworkBuilder = null;
                this.supportBuilder = new android.support.v7.app.AlertDialog.Builder(context);
            }
        }

        //----------------------------------------------------------------------------
        // Builderの設定用
        //----------------------------------------------------------------------------

        public final BuilderWrapper setNotCancelable() {
            // The wrapper exposes only the false case; the builder's own default applies when this
            // is not called.
            if (frameworkBuilder != null) {
                frameworkBuilder.setCancelable(false);
            } else {
                supportBuilder.setCancelable(false);
            }
            return this;
        }

        /**
         * The int overloads take a resource id that the underlying builder resolves against the
         * context passed in.
         */
        public final BuilderWrapper setTitle(int titleId) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setTitle(titleId);
            } else {
                supportBuilder.setTitle(titleId);
            }
            return this;
        }

        public final BuilderWrapper setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setPositiveButton(textId, listener);
            } else {
                supportBuilder.setPositiveButton(textId, listener);
            }
            return this;
        }

        public final BuilderWrapper setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setOnCancelListener(onCancelListener);
            } else {
                supportBuilder.setOnCancelListener(onCancelListener);
            }
            return this;
        }

        public final BuilderWrapper setIcon(Drawable icon) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setIcon(icon);
            } else {
                supportBuilder.setIcon(icon);
            }
            return this;
        }

        public final BuilderWrapper setView(View view) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setView(view);
            } else {
                supportBuilder.setView(view);
            }
            return this;
        }

        /**
         * The listener receives the clicked row's position as its which argument.
         */
        public final BuilderWrapper setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setAdapter(adapter, listener);
            } else {
                supportBuilder.setAdapter(adapter, listener);
            }
            return this;
        }

        public final BuilderWrapper setTitle(CharSequence title) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setTitle(title);
            } else {
                supportBuilder.setTitle(title);
            }
            return this;
        }

        public final BuilderWrapper setPositiveButton(CharSequence textId, DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setPositiveButton(textId, listener);
            } else {
                supportBuilder.setPositiveButton(textId, listener);
            }
            return this;
        }

        /**
         * As with setAdapter, the which argument is the index into items.
         */
        public final BuilderWrapper setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setItems(items, listener);
            } else {
                supportBuilder.setItems(items, listener);
            }
            return this;
        }

        public final BuilderWrapper setMessage(int textId) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setMessage(textId);
            } else {
                supportBuilder.setMessage(textId);
            }
            return this;
        }

        public final BuilderWrapper setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setNegativeButton(textId, listener);
            } else {
                supportBuilder.setNegativeButton(textId, listener);
            }
            return this;
        }

        public final BuilderWrapper setMessage(CharSequence message) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setMessage(message);
            } else {
                supportBuilder.setMessage(message);
            }
            return this;
        }

        public final BuilderWrapper setNegativeButton(CharSequence textId, DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setNegativeButton(textId, listener);
            } else {
                supportBuilder.setNegativeButton(textId, listener);
            }
            return this;
        }

        public final BuilderWrapper setIcon(int iconId) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setIcon(iconId);
            } else {
                supportBuilder.setIcon(iconId);
            }
            return this;
        }

        public final BuilderWrapper setNeutralButton(int neutralTextId, DialogInterface.OnClickListener neutralListener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setNeutralButton(neutralTextId, neutralListener);
            } else {
                supportBuilder.setNeutralButton(neutralTextId, neutralListener);
            }
            return this;
        }

        public final BuilderWrapper setNeutralButton(CharSequence neutralText, DialogInterface.OnClickListener neutralListener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setNeutralButton(neutralText, neutralListener);
            } else {
                supportBuilder.setNeutralButton(neutralText, neutralListener);
            }
            return this;
        }

        //----------------------------------------------------------------------------
        // create / show
        //----------------------------------------------------------------------------

        public final AlertDialogWrapper create() {
            // Builds the dialog without displaying it; the caller must call show() on the returned
            // wrapper.
            if (frameworkBuilder != null) {
                return new AlertDialogWrapper(frameworkBuilder.create());
            } else {
                return new AlertDialogWrapper(supportBuilder.create());
            }
        }

        /**
         * Creates and displays the dialog in one step, then wraps the same dialog. This is the
         * usual path when the buttons are needed right away.
         */
        public final AlertDialogWrapper show() {
            if (frameworkBuilder != null) {
                return new AlertDialogWrapper(frameworkBuilder.show());
            } else {
                return new AlertDialogWrapper(supportBuilder.show());
            }
        }
    }

    //----------------------------------------------------------------------------
    // AlertDialogのラップ部分
    //----------------------------------------------------------------------------

    public final Button getButton(int whichButton) {
        // For a support dialog, only the three standard button constants are passed through. Any
        // other value returns null without touching the dialog, so getButton(BUTTON_POSITIVE)
        // reaches the support dialog while getButton(0) returns null. A framework dialog receives
        // whichButton unchanged. Either dialog returns null for a button it has not created yet,
        // so call this after show().
        if (supportDialog != null) {
            switch (whichButton) {
                case DialogInterface.BUTTON_NEUTRAL:
                    return supportDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                case DialogInterface.BUTTON_NEGATIVE:
                    return supportDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                case DialogInterface.BUTTON_POSITIVE:
                    return supportDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                default:
                    return null;
            }
        } else {
            return frameworkDialog.getButton(whichButton);
        }
    }

    /**
     * Works for a wrapper returned by BuilderWrapper.create(); one returned by
     * BuilderWrapper.show() is already displayed.
     */
    public final void show() {
        if (supportDialog != null) {
            supportDialog.show();
        } else {
            frameworkDialog.show();
        }
    }

    public final void setIcon(Drawable icon) {
        if (supportDialog != null) {
            supportDialog.setIcon(icon);
        } else {
            frameworkDialog.setIcon(icon);
        }
    }

    /**
     * Only dialogs built with setItems or setAdapter have a list to return.
     */
    public final ListView getListView() {
        if (supportDialog != null) {
            return supportDialog.getListView();
        } else {
            return frameworkDialog.getListView();
        }
    }

    public final void dismiss() {
        if (supportDialog != null) {
            supportDialog.dismiss();
        } else {
            frameworkDialog.dismiss();
        }
    }

    /**
     * Returns the dialog's own Window, so callers can adjust layout or soft-input settings
     * directly.
     */
    public final Window getWindow() {
        if (supportDialog != null) {
            return supportDialog.getWindow();
        } else {
            return frameworkDialog.getWindow();
        }
    }
}
