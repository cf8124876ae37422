/*
 * Wraps the font select dialog of ConfigSubFragment_AdvancedSettings in a runtime check for the
 * external storage write permission. showFontSelectDialogWithPermissionCheck does one of three
 * things: it opens the dialog at once, hands the fragment a rationale request object, or asks the
 * system for the permission under request code 0. The fragment has to forward its permission
 * result to onRequestPermissionsResult. That method opens the dialog on a grant, and otherwise
 * picks between the never-ask and denied callbacks. The nested request object lets the rationale
 * UI resume or abandon the request later.
 */
package com.fennoria.ui.config;

import android.content.Context;

import permissions.dispatcher.PermissionRequest;
import confirm.PermissionChecks;

import java.lang.ref.WeakReference;

final class ConfigSubFragment_AdvancedSettingsPermissionsDispatcher {
    private static final String[] PERMISSION_SHOWFONTSELECTDIALOG = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Request code used when asking. onRequestPermissionsResult only acts on a result that carries
     * this same value.
     */
    private static final int REQUEST_SHOWFONTSELECTDIALOG = 0;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ConfigSubFragment_AdvancedSettingsPermissionsDispatcher() {
    }

    /**
     * Shows the font select dialog if the permission is granted; otherwise shows the
     * rationale or requests the permission.
     *
     * @param target the {@link ConfigSubFragment_AdvancedSettings} annotated target.
     */
    static void showFontSelectDialogWithPermissionCheck(ConfigSubFragment_AdvancedSettings target) {
        if (PermissionChecks.hasSelfPermissions((Context) target.getActivity(),
            PERMISSION_SHOWFONTSELECTDIALOG)) {
            target.showFontSelectDialog();
        } else if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFONTSELECTDIALOG)) {
            // The rationale callback receives a request object, and the flow stays paused until
            // that object's proceed or cancel is called.
            target.showRationaleForExternalStorage(new ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_SHOWFONTSELECTDIALOG, REQUEST_SHOWFONTSELECTDIALOG);
        }
    }

    /**
     * Handles the result of the permission requests.
     *
     * @param target the {@link ConfigSubFragment_AdvancedSettings} annotated target.
     */
    static void onRequestPermissionsResult(ConfigSubFragment_AdvancedSettings target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWFONTSELECTDIALOG:
                if (PermissionChecks.verifyPermissions(grantResults)) {
                    target.showFontSelectDialog();
                } else {
                    // After a denial, a rationale that can no longer be shown is taken to mean the
                    // user chose not to be asked again.
                    if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWFONTSELECTDIALOG)) {
                        target.showNeverAskForExternalStorage();
                    } else {
                        target.showDeniedForExternalStorage();
                    }
                }
                break;
            // Results for any other request code are ignored.
            default:
                break;
        }
    }

    private static final class ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest implements PermissionRequest {
        private final WeakReference<ConfigSubFragment_AdvancedSettings> weakTarget;

        private ConfigSubFragment_AdvancedSettingsShowFontSelectDialogPermissionRequest(ConfigSubFragment_AdvancedSettings target) {
            // The fragment is held weakly so a pending rationale does not keep it alive. Once the
            // fragment is gone, proceed and cancel do nothing.
            this.weakTarget = new WeakReference(target);
        }

        @Override
        public final void proceed() {
            ConfigSubFragment_AdvancedSettings target = (ConfigSubFragment_AdvancedSettings) this.weakTarget.get();
            if (target != null) {
                target.requestPermissions(ConfigSubFragment_AdvancedSettingsPermissionsDispatcher.PERMISSION_SHOWFONTSELECTDIALOG, ConfigSubFragment_AdvancedSettingsPermissionsDispatcher.REQUEST_SHOWFONTSELECTDIALOG);
            }
        }

        @Override
        public final void cancel() {
            ConfigSubFragment_AdvancedSettings target = (ConfigSubFragment_AdvancedSettings) this.weakTarget.get();
            if (target != null) {
                target.showDeniedForExternalStorage();
            }
        }
    }
}
