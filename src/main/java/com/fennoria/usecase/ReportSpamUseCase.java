/*
 * Asks for confirmation before reporting a user as spam, in a dialog titled with the user's screen
 * name. OK starts a CommonUserActionTask with MenuAction.ReportSpam unless the fragment already
 * has a job running, in which case a toast is shown instead. Cancel only closes the dialog.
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

public class ReportSpamUseCase {

    private final MyFragment fragment;

    public ReportSpamUseCase(MyFragment fragment) {
        this.fragment = fragment;
    }

    public void confirmReportSpam(final User user) {
        new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                .setTitle("@" + user.getScreenName())
                .setMessage(R.string.report_spam_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The running-job check is made when OK is tapped, not when the dialog
                        // opens, so a task started in the meantime still blocks this one.
                        if (fragment.isCurrentJobRunning()) {
                            Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                        } else {
                            CommonUserActionTask task = new CommonUserActionTask(fragment, user, MenuAction.ReportSpam);
                            task.parallelExecute();
                            fragment.setCurrentTask(task);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

}
