/*
 * Shows confirmation dialogs, titled with the user's @screen name, for blocking or unblocking a
 * user. On OK it starts a CommonUserActionTask with MenuAction.BlockUser or
 * MenuAction.DestroyBlockUser. The running-job check happens inside the OK handler, so the dialog
 * always opens. If the MyFragment already has a job running, a toast is shown instead of starting
 * a second task. Each new task is started with parallelExecute and then stored with
 * setCurrentTask.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.task.CommonUserActionTask;

import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.User;

public class BlockUserUseCase {
    private final MyFragment f;

    public BlockUserUseCase(MyFragment f) {
        this.f = f;
    }

    public void confirmBlockUser(final User user) {
        new AlertDialogWrapper.BuilderWrapper(f.getActivity())
                .setTitle("@" + user.getScreenName())
                .setMessage(R.string.block_user_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The check runs at click time, so a job that started while the dialog was
                        // open still blocks a new one.
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            final CommonUserActionTask task = new CommonUserActionTask(f, user, MenuAction.BlockUser);
                            task.parallelExecute();
                            f.setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Same flow as confirmBlockUser; only the message string and MenuAction.DestroyBlockUser
     * differ.
     */
    public void confirmDestroyBlock(final User user) {
        new AlertDialogWrapper.BuilderWrapper(f.getActivity())
                .setTitle("@" + user.getScreenName())
                .setMessage(R.string.destroy_block_user_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            final CommonUserActionTask task = new CommonUserActionTask(f, user, MenuAction.DestroyBlockUser);
                            task.parallelExecute();
                            f.setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

}
