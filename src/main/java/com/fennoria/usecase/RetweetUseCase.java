/*
 * Handles retweet actions on a TimelineFragment: retweeting, undoing a retweet and opening the
 * list of who retweeted a status. Retweet and undo each run a CommonActionTask, but only when the
 * fragment has no job running; otherwise a toast is shown. Retweet asks for confirmation only when
 * TPConfig.showRtConfirmDialog is set, while undo always asks. Each dialog gets the account title
 * icon from the fragment before it is shown.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.CommonActionTask;

import jp.quasatro.util.DebugLog;
import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.Status;

public class RetweetUseCase {
    private final TimelineFragment fragment;

    public RetweetUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void removeRetweet(final Status status) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(fragment.getActivity());
        builder.setMessage(R.string.remove_retweet_confirm_message).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fragment.isCurrentJobRunning()) {
                    Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                } else {
                    // Undo passes a null account, as the retweet paths in this class do.
                    CommonActionTask task = new CommonActionTask(fragment, status, MenuAction.RemoveRetweet, null);
                    task.parallelExecute();
                    fragment.setCurrentTask(task);
                }
            }
        }).setNegativeButton(R.string.common_no, null);

        // show is called on whatever setAlertDialogAccountTitleIcon returns, so the icon is set
        // before the dialog appears.
        fragment.setAlertDialogAccountTitleIcon(builder).show();
    }

    public void retweet() {
        DebugLog.traceWithCaller("RT");

        Status status = FragmentUtil.getActualStatusFromListData(fragment.getCurrentPositionListItem(), fragment.getActivity());
        // If there is no status at the current position, no retweet is made.
        if (status == null) {
            return;
        }

        retweet(status);
    }

    public void retweet(final Status status) {

        // With the setting off, the retweet starts at once; with it on, only Yes starts it and No
        // just closes the dialog.
        if (!TPConfig.showRtConfirmDialog) {
            startRetweet(status, null);
        } else {
            // 確認ダイアログを表示
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(fragment.getActivity());
            builder.setMessage(R.string.retweet_confirm_message).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The running-job check happens inside startRetweet at the moment Yes is
                    // tapped.
                    startRetweet(status, null);
                }
            }).setNegativeButton(R.string.common_no, null);

            fragment.setAlertDialogAccountTitleIcon(builder).show();
        }
    }

    public void showRtUsers(Status status) {

        // The status is cached by id, and the same id is passed as a decimal string under
        // TARGET_DATA; this screen uses request code 105 rather than 101.
        App.sStatusCache.put(status.getId(), status);

        Intent intent = FennoRia.createIntent(fragment.getActivity(), 7, fragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", String.valueOf(status.getId()));
        fragment.startActivityForResult(intent, 105);

    }

    /**
     * rtAccount is handed to the task unchanged, and every call in this class passes null. While a
     * job is running, the call only shows a toast.
     */
    public void startRetweet(Status status, TPAccount rtAccount) {
        if (fragment.isCurrentJobRunning()) {
            Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            CommonActionTask task = new CommonActionTask(fragment, status, MenuAction.Retweet, rtAccount);
            task.parallelExecute();
            fragment.setCurrentTask(task);
        }
    }
}
