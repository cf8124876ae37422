/*
 * Shows a follow or unfollow confirmation for a screen name and, on OK, runs a
 * FollowOrUnfollowTask with the same MenuAction. Unlike the block and delete flows, it makes no
 * running-job check and does not register the task with setCurrentTask.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.FollowOrUnfollowTask;

import jp.quasatro.ui.AlertDialogWrapper;

public class FollowUnfollowUseCase {
    private final TimelineFragment f;

    public FollowUnfollowUseCase(TimelineFragment f) {
        this.f = f;
    }

    public void showFollowOrUnfollowConfirmDialog(final MenuAction action, final String screenName) {
        final FragmentActivity activity = f.getActivity();
        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        (action == MenuAction.UNFOLLOW  ? builder.setTitle(R.string.unfollow_confirm_title).setMessage(f.getString(R.string.unfollow_confirm_message, "@" + screenName))
                                        : builder.setTitle(R.string.follow_confirm_title).setMessage(f.getString(R.string.follow_confirm_message, "@" + screenName)))
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new FollowOrUnfollowTask(f, screenName, action).parallelExecute();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .create()
                .show();
    }
}
