/*
 * Gates the picture quick action of MessageComposeActivity behind write-external-storage
 * permission. showPictureQuickActionWithPermissionCheck opens it at once if the permission is
 * held, offers a rationale with a request object if the system says one should be shown, and
 * otherwise asks the system directly. The system's answer comes back through the activity's
 * onRequestPermissionsResult, which forwards it here; request code 2 links the two.
 */
package com.fennoria.ui.compose;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import confirm.PermissionChecks;

import java.lang.ref.WeakReference;

final class MessageComposeActivityPermissionsDispatcher {
    private static final int REQUEST_SHOWPICTUREQUICKACTION = 2;
    private static final String[] PERMISSION_SHOWPICTUREQUICKACTION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private MessageComposeActivityPermissionsDispatcher() {
    }

    /**
     * Results with any other request code are ignored.
     */
    static void onRequestPermissionsResult(final MessageComposeActivity target, final int requestCode, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWPICTUREQUICKACTION:
                // If granted, the picker opens. If denied and no rationale would be shown, the
                // never-ask path sends the user to settings; otherwise the denial toast is shown.
                if (PermissionChecks.verifyPermissions(grantResults)) {
                    target.showPictureQuickAction();
                } else {
                    if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPICTUREQUICKACTION)) {
                        target.showNeverAskForExternalStorage();
                    } else {
                        target.showDeniedForExternalStorage();
                    }
                }
                break;
            default:
                break;
        }
    }

    static void showPictureQuickActionWithPermissionCheck(final MessageComposeActivity target) {
        if (PermissionChecks.hasSelfPermissions(target, PERMISSION_SHOWPICTUREQUICKACTION)) {
            target.showPictureQuickAction();
        } else if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPICTUREQUICKACTION)) {
            target.showRationaleForExternalStorage(new MessageComposeActivityShowPictureQuickActionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWPICTUREQUICKACTION, REQUEST_SHOWPICTUREQUICKACTION);
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive; proceed and cancel
     * do nothing once it is gone.
     */
    private static final class MessageComposeActivityShowPictureQuickActionPermissionRequest implements PermissionRequest {
        private final WeakReference<MessageComposeActivity> weakTarget;

        private MessageComposeActivityShowPictureQuickActionPermissionRequest(final MessageComposeActivity target) {
            this.weakTarget = new WeakReference<MessageComposeActivity>(target);
        }

        @Override
        public final void proceed() {
            final MessageComposeActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Asks with the same code so the result is routed back to onRequestPermissionsResult
            // above.
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWPICTUREQUICKACTION, REQUEST_SHOWPICTUREQUICKACTION);
        }

        @Override
        public final void cancel() {
            final MessageComposeActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.showDeniedForExternalStorage();
        }
    }
}
