/*
 * Sends a tweet's text to the Google Translate app. translateWithConfirm first checks whether that
 * app is installed and, if it is, sends the text at once. If it is not, a dialog appears: its
 * positive button opens the app's Play Store listing, and its negative button tries to send the
 * text anyway. The send is an ACTION_SEND plain-text intent limited to the translator's package
 * and started for a result with request code 112.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class TranslateUseCase {
    private final  TimelineFragment fragment;

    public TranslateUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * setPackage limits the share intent to a single app, so when that app is absent,
     * startActivityForResult throws ActivityNotFoundException instead of showing a chooser.
     */
    private void openGoogleTranslateApp(Status status) {
        try {
            Intent intent = new Intent()
                    .setAction(android.content.Intent.ACTION_SEND)
                    .setPackage("com.google.android.apps.translate")
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_TEXT, status.getText())
                    ;
            fragment.startActivityForResult(intent, 112);
        } catch(android.content.ActivityNotFoundException e) {
            DebugLog.logErrorWithException(e);
            // The toast appears only for the not-installed failure; the NullPointerException
            // branch below only logs.
            String text = "Google Translate app is not installed...";
            Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_SHORT).show();
        } catch(NullPointerException e) {
            // ActivityNotFoundException が発生しなかったケースのログ
            DebugLog.logErrorWithException(e);
        }
    }

    public void translateWithConfirm(final Status status) {
        // The install check runs before any intent is built, so the normal path does not rely on
        // the ActivityNotFoundException catch.
        if (!TPUtil.isGoogleTranslateAppInstalled(fragment.getActivity())) {
            new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                    .setTitle(R.string.translate_app_guide_dialog_title)
                    .setMessage(fragment.getString(R.string.translate_app_guide_dialog_message, "Google Play Store"))
                    .setPositiveButton(R.string.emojipicker_guide_dialog_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { // OK button click
                            try {
                                // The market: URI opens the store listing for the translator
                                // package. Any exception from starting it is logged instead of
                                // being thrown out of the click handler.
                                fragment.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.translate"))
                                        , 111
                                );
                            } catch (Exception e) {
                                DebugLog.logErrorWithException(e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                        // Choosing "no" still tries the send, so if the app really is missing, the
                        // user sees the not-installed toast from openGoogleTranslateApp.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プレインテキストで翻訳アプリを開く
                            openGoogleTranslateApp(status);
                        }
                    })
                    .show();
        }
        else {
            // プレインテキストで翻訳アプリを開く
            openGoogleTranslateApp(status);
        }
    }
}
