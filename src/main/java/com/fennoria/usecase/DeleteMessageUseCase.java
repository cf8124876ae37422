/*
 * Asks for confirmation before deleting a direct message. On Yes it starts a MessageDeleteTask on
 * the MessageFragmentBase, unless a job is already running, in which case only a toast is shown.
 * The task is stored with setCurrentTask after parallelExecute, and No just dismisses the dialog.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.ui.fragments.MessageFragmentBase;
import com.fennoria.ui.fragments.task.MessageDeleteTask;

import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.DirectMessage;

public class DeleteMessageUseCase {
    private final MessageFragmentBase f;

    public DeleteMessageUseCase(MessageFragmentBase f) {
        this.f = f;
    }

    public void deleteMessage(final DirectMessage dm) {
        // 削除確認ダイアログを表示
        new AlertDialogWrapper.BuilderWrapper(f.getActivity())
                .setMessage(R.string.delete_dm_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The check runs when Yes is pressed, not when the dialog opens, so a job
                        // already running blocks a second delete.
                        if (f.isCurrentJobRunning()) {
                            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            final MessageDeleteTask task = new MessageDeleteTask(f, dm);
                            task.parallelExecute();
                            f.setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }
}
