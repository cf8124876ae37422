/*
 * Gates saving an image or video for a TimelineFragment behind the external-storage write
 * permission. saveImageOrVideoWithPermissionCheck saves at once if the permission is held.
 * Otherwise it stores the request in a static pending slot and asks for the permission, first
 * showing a rationale when one is due. The fragment must forward its permission result to
 * onRequestPermissionsResult. That method runs the pending save on a grant, shows a never-ask or
 * denied message otherwise, and then clears the slot. The pending request holds the fragment
 * weakly, so a fragment that is gone when the answer arrives is skipped silently.
 */
package com.fennoria.ui.fragments;

import permissions.dispatcher.GrantableRequest;
import confirm.PermissionChecks;

import java.lang.ref.WeakReference;

import twitter4j.EntitySupport;

final class TimelineFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_SAVEIMAGEORVIDEO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_SAVEIMAGEORVIDEO = 3;
    /**
     * Only one request can be pending: a second call before the answer replaces the first, and the
     * slot is set back to null after every result for code 3.
     */
    private static GrantableRequest PENDING_SAVEIMAGEORVIDEO;

    private TimelineFragmentPermissionsDispatcher() {
    }

    static void saveImageOrVideoWithPermissionCheck(TimelineFragment target, String imageUrl, EntitySupport entitySupport) {
        if (PermissionChecks.hasSelfPermissions(target.getActivity(), PERMISSION_SAVEIMAGEORVIDEO)) {
            target.saveImageOrVideo(imageUrl, entitySupport);
        } else {
            // Stored before either branch, so both the rationale's proceed or cancel and the later
            // result callback can reach it.
            PENDING_SAVEIMAGEORVIDEO = new TimelineFragmentSaveImageOrVideoPermissionRequest(target, imageUrl, entitySupport);
            if (PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGEORVIDEO)) {
                target.showRationaleForExternalStorage(PENDING_SAVEIMAGEORVIDEO);
            } else {
                target.requestPermissions(PERMISSION_SAVEIMAGEORVIDEO, REQUEST_SAVEIMAGEORVIDEO);
            }
        }
    }

    static void onRequestPermissionsResult(TimelineFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVEIMAGEORVIDEO /*3*/:
                if (PermissionChecks.verifyPermissions(grantResults)) {
                    if (PENDING_SAVEIMAGEORVIDEO != null) {
                        PENDING_SAVEIMAGEORVIDEO.grant();
                    }
                } else if (!PermissionChecks.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGEORVIDEO)) {
                    // A denial with no rationale to show is treated as never-ask-again.
                    target.showNeverAskForExternalStorage();
                } else {
                    target.showDeniedForExternalStorage();
                }
                PENDING_SAVEIMAGEORVIDEO = null;
                break;
        }
    }

    private static final class TimelineFragmentSaveImageOrVideoPermissionRequest implements GrantableRequest {
        private final String imageUrl;
        private final EntitySupport entitySupport;
        /**
         * Held weakly so that a waiting request does not keep a destroyed fragment alive.
         */
        private final WeakReference<TimelineFragment> weakTarget;

        private TimelineFragmentSaveImageOrVideoPermissionRequest(TimelineFragment target, String imageUrl, EntitySupport entitySupport) {
            this.weakTarget = new WeakReference<>(target);
            this.imageUrl = imageUrl;
            this.entitySupport = entitySupport;
        }

        @Override
        public final void grant() {
            TimelineFragment target = this.weakTarget.get();
            if (target != null) {
                target.saveImageOrVideo(this.imageUrl, this.entitySupport);
            }
        }

        @Override
        public final void cancel() {
            TimelineFragment target = this.weakTarget.get();
            if (target != null) {
                target.showDeniedForExternalStorage();
            }
        }

        @Override
        public final void proceed() {
            TimelineFragment target = this.weakTarget.get();
            if (target != null) {
                // The literal 3 equals REQUEST_SAVEIMAGEORVIDEO, so the answer comes back through
                // the only case in onRequestPermissionsResult.
                target.requestPermissions(TimelineFragmentPermissionsDispatcher.PERMISSION_SAVEIMAGEORVIDEO, 3);
            }
        }
    }
}
