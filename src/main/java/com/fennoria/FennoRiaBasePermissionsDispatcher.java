/*
 * Runs the free-edition config import only after the external storage write permission is held;
 * otherwise it asks for that permission and resumes the import from the result. The check method
 * either calls the target at once or stores a pending request in a static field. It then either
 * shows the target's rationale, which can later call proceed or cancel on that request, or asks
 * the system directly under request code 5. The activity must pass its permission results to
 * onRequestPermissionsResult, which grants the pending request or shows a never-ask or denied
 * message, then clears the field.
 */
package com.fennoria;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import confirm.PermissionChecks;

import java.lang.ref.WeakReference;

final class FennoRiaBasePermissionsDispatcher {

    private final static String[] PERMISSION_DOIMPORTCONFIGFROMFREEEDITION = new String[] {
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private final static int REQUEST_DOIMPORTCONFIGFROMFREEEDITION = 5;

    /**
     * Holds at most one pending import: each new check replaces it, and any result for code 5
     * clears it.
     */
    private static GrantableRequest PENDING_DOIMPORTCONFIGFROMFREEEDITION;

    private FennoRiaBasePermissionsDispatcher() {
    }

    static void doImportConfigFromFreeEditionWithPermissionCheck(FennoRiaBase target, String exportFilePath) {
        if (PermissionChecks.hasSelfPermissions(target, PERMISSION_DOIMPORTCONFIGFROMFREEEDITION)) {
           target.doImportConfigFromFreeEdition(exportFilePath);
        } else {
            // Stored before the rationale or system request because the result arrives later
            // through the activity callback and must still reach this path.
            PENDING_DOIMPORTCONFIGFROMFREEEDITION = new FennoRiaBaseDoImportConfigFromFreeEditionPermissionRequest(target, exportFilePath);
            if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_DOIMPORTCONFIGFROMFREEEDITION)) {
                target.showRationaleForExternalStorage(PENDING_DOIMPORTCONFIGFROMFREEEDITION);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_DOIMPORTCONFIGFROMFREEEDITION, REQUEST_DOIMPORTCONFIGFROMFREEEDITION);
            }
        }
    }

    static void onRequestPermissionsResult(FennoRiaBase target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOIMPORTCONFIGFROMFREEEDITION:
                if (PermissionChecks.verifyPermissions(grantResults)) {
                    if (PENDING_DOIMPORTCONFIGFROMFREEEDITION != null) {
                        PENDING_DOIMPORTCONFIGFROMFREEEDITION.grant();
                    }
                } else if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_DOIMPORTCONFIGFROMFREEEDITION)) {
                    target.showNeverAskForExternalStorage();
                } else {
                    target.showDeniedForExternalStorage();
                }
                PENDING_DOIMPORTCONFIGFROMFREEEDITION = null;
                return;
            default:
                return;
        }
    }

    private final static class FennoRiaBaseDoImportConfigFromFreeEditionPermissionRequest implements GrantableRequest {

        /**
         * Weak, so a request kept in the static field does not keep a destroyed activity alive;
         * each callback does nothing once the activity is gone.
         */
        private final WeakReference<FennoRiaBase> weakTarget;
        private final String exportFilePath;

        private FennoRiaBaseDoImportConfigFromFreeEditionPermissionRequest(FennoRiaBase target, String exportFilePath) {
            this.weakTarget = new WeakReference<>(target);
            this.exportFilePath = exportFilePath;
        }

        @Override
        public final void cancel() {
            FennoRiaBase target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showDeniedForExternalStorage();
        }

        @Override
        public final void grant() {
            FennoRiaBase target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.doImportConfigFromFreeEdition(exportFilePath);
        }

        @Override
        public final void proceed() {
            FennoRiaBase target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Uses the same request code so the outcome comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_DOIMPORTCONFIGFROMFREEEDITION, REQUEST_DOIMPORTCONFIGFROMFREEEDITION);
        }
    }

}
