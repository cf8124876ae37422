/*
 * Holds at most one progress dialog. Showing is a no-op while one is open, and closing dismisses
 * it and clears the field so the next show creates a new one.
 */
package com.fennoria.rx;

import android.app.ProgressDialog;
import android.content.Context;

import jp.quasatro.util.AndroidUtil;

public class TPRxUtilPack {

    public ProgressDialog mDialog;

    public void showProgressDialog(Context context, String message) {
        if (mDialog == null) {
            mDialog = AndroidUtil.showProgressDialog(context, message, true);
        }
    }

    public void closeProgressDialog() {
        if (mDialog != null) {
            AndroidUtil.safeDismiss(mDialog);
            mDialog = null;
        }
    }
}
