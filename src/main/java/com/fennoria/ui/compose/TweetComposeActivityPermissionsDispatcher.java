/*
 * Gates the picture quick action behind the external storage write permission.
 * showPictureQuickActionWithPermissionCheck runs the action at once when the permission is held.
 * Otherwise it either shows a rationale carrying a PermissionRequest or asks the system directly.
 * The system's answer comes back through onRequestPermissionsResult under request code 4, which
 * runs the action, reports a permanent refusal, or reports an ordinary denial.
 */
package com.fennoria.ui.compose;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import confirm.PermissionChecks;

import java.lang.ref.WeakReference;

final class TweetComposeActivityPermissionsDispatcher {
    /**
     * This code ties the system callback back to this action; onRequestPermissionsResult ignores
     * any other code.
     */
    private static final int REQUEST_SHOWPICTUREQUICKACTION = 4;

    private static final String[] PERMISSION_SHOWPICTUREQUICKACTION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Private so the class is used only through its static helpers.
     */
    private TweetComposeActivityPermissionsDispatcher() {
    }

    static void onRequestPermissionsResult(TweetComposeActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWPICTUREQUICKACTION:
                if (PermissionChecks.verifyPermissions(grantResults)) {
                    target.showPictureQuickAction();
                } else if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPICTUREQUICKACTION)) {
                    target.showNeverAskForExternalStorage();
                } else {
                    target.showDeniedForExternalStorage();
                }
                break;
            default:
                break;
        }
    }

    static void showPictureQuickActionWithPermissionCheck(TweetComposeActivity target) {
        if (PermissionChecks.hasSelfPermissions((Context)target, PERMISSION_SHOWPICTUREQUICKACTION)) {
            target.showPictureQuickAction();
        } else {
            if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPICTUREQUICKACTION)) {
                target.showRationaleForExternalStorage(new TweetComposeActivityShowPictureQuickActionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SHOWPICTUREQUICKACTION, REQUEST_SHOWPICTUREQUICKACTION);
            }
        }
    }

    /**
     * Handed to the activity's rationale UI: proceed sends the system request again with the same
     * code, and cancel reports a denial. It holds the activity weakly and does nothing once the
     * activity is gone.
     */
    private static final class TweetComposeActivityShowPictureQuickActionPermissionRequest implements PermissionRequest {
        private final WeakReference<TweetComposeActivity> weakTarget;

        private TweetComposeActivityShowPictureQuickActionPermissionRequest(TweetComposeActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public final void cancel() {
            TweetComposeActivity target = this.weakTarget.get();
            if(target != null) {
                target.showDeniedForExternalStorage();
            }

        }

        @Override
        public final void proceed() {
            TweetComposeActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_SHOWPICTUREQUICKACTION, REQUEST_SHOWPICTUREQUICKACTION);
            }

        }
    }
}
