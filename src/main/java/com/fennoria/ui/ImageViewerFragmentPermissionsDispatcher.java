/*
 * Shows the image dump confirm dialog only once WRITE_EXTERNAL_STORAGE is granted.
 * showImageDumpConfirmDialogWithPermissionCheck opens the dialog at once if the permission is
 * held. Otherwise it hands the fragment a PermissionRequest to explain the rationale, or asks the
 * system directly. The system's answer comes back through onRequestPermissionsResult, which either
 * opens the dialog or reports the denial through the fragment's never-ask or denied callbacks.
 */
package com.fennoria.ui;

import permissions.dispatcher.PermissionRequest;
import confirm.PermissionChecks;

import java.lang.ref.WeakReference;

final class ImageViewerFragmentPermissionsDispatcher {
    /**
     * Request code shared by the direct request, the rationale's proceed and the switch in
     * onRequestPermissionsResult; all three must agree for the result to be routed.
     */
    private static final int REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG = 1;

    private static final String[] PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private ImageViewerFragmentPermissionsDispatcher() {
    }

    static void showImageDumpConfirmDialogWithPermissionCheck(ImageViewerFragment target) {
        if (PermissionChecks.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
            target.showImageDumpConfirmDialog();
        } else if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
            target.showRationaleForExternalStorage(new ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest(target));
        } else {
            // The literal 1 is the same value as REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG, so the answer
            // lands in the matching case below.
            target.requestPermissions(PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG, 1);
        }
    }

    static void onRequestPermissionsResult(ImageViewerFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG:
                // The dialog opens only when every entry in grantResults is granted, as judged by
                // verifyPermissions.
                if (PermissionChecks.verifyPermissions(grantResults)) {
                    target.showImageDumpConfirmDialog();
                } else if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG)) {
                    target.showNeverAskForExternalStorage();
                } else {
                    target.showDeniedForExternalStorage();
                }
                break;
            default:
                break;
        }
    }

    private static final class ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale does not keep the fragment alive; if it has been
         * collected, proceed and cancel do nothing.
         */
        private final WeakReference<ImageViewerFragment> weakTarget;

        private ImageViewerFragmentShowImageDumpConfirmDialogPermissionRequest(ImageViewerFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public final void proceed() {
            ImageViewerFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_SHOWIMAGEDUMPCONFIRMDIALOG, REQUEST_SHOWIMAGEDUMPCONFIRMDIALOG);
        }

        @Override
        public final void cancel() {
            ImageViewerFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showDeniedForExternalStorage();
        }
    }
}
