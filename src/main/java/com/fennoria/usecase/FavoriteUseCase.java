/*
 * Adds or removes a like on a tweet by running a CommonActionTask on the TimelineFragment,
 * optionally behind a Yes/No dialog. When TPConfig.showFavoriteConfirmDialog is false, the task
 * starts at once. Otherwise a dialog starts it on Yes; TPConfig.favOrLike picks the dialog text,
 * and the fragment adds an account title icon. The start methods refuse with a toast while a job
 * is running and otherwise store the new task with setCurrentTask. addOrRemoveFavorite toggles the
 * like based on the current list item's isFavorited state.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.CommonActionTask;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class FavoriteUseCase {
    private final TimelineFragment f;

    public FavoriteUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Always passes a null TPAccount, unlike startAddFavorite, which forwards the one it is given.
     */
    private void startRemoveFavorite(Status status) {
        // お気に入り削除
        if (f.isCurrentJobRunning()) {
            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            final CommonActionTask task = new CommonActionTask(f, status, MenuAction.RemoveFavorite, null);
            task.parallelExecute();
            f.setCurrentTask(task);
        }
    }

    /**
     * The job check happens only when the task would start, so the dialog can open while a job
     * runs and the toast appears after Yes.
     */
    public void addFavorite(final Status status) {
        // お気に入り登録
        if (!TPConfig.showFavoriteConfirmDialog) {
            startAddFavorite(status, null);
            return;
        }

        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(f.getActivity());
        builder
                .setMessage(TPConfig.favOrLike(R.string.favorite_confirm_message_favorite))
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startAddFavorite(status, null);
                    }
                })
                .setNegativeButton(R.string.common_no, null);
        f.setAlertDialogAccountTitleIcon(builder).show();
    }

    public void addOrRemoveFavorite() {
        // イイネ or イイネ解除
        DebugLog.traceWithCaller("イイネ or イイネ解除");
        // Resolves the status at the current list position; when no status resolves, nothing
        // happens.
        final Status currentStatus = FragmentUtil.getActualStatusFromListData(f.getCurrentPositionListItem(), f.getActivity());
        if (currentStatus != null) {
            if (currentStatus.isFavorited()) {
                removeFavorite(currentStatus);
            } else {
                addFavorite(currentStatus);
            }
        }
    }

    public void removeFavorite(final Status status) {
        // お気に入り削除
        if (!TPConfig.showFavoriteConfirmDialog) {
            startRemoveFavorite(status);
            return;
        }

        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(f.getActivity());
        builder
                .setMessage(TPConfig.favOrLike(R.string.remove_favorite_confirm_message_favorite))
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startRemoveFavorite(status);
                    }
                })
                .setNegativeButton(R.string.common_no, null);
        f.setAlertDialogAccountTitleIcon(builder).show();
    }

    /**
     * Only delegates to OpenOfficialAppUseCase.openTwitterAppWithConfirm with the status; nothing
     * is loaded here.
     */
    public void showFavoritedUsersWithConfirm(Status status) {
        // ツイートをお気に入りした人の一覧
        new OpenOfficialAppUseCase(f).openTwitterAppWithConfirm(status);
    }

    /**
     * account may be null, as addFavorite passes it, and is forwarded unchanged to
     * CommonActionTask.
     */
    public void startAddFavorite(Status status, TPAccount account) {
        // お気に入り登録
        if (f.isCurrentJobRunning()) {
            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            final CommonActionTask task = new CommonActionTask(f, status, MenuAction.AddFavorite, account);
            task.parallelExecute();
            f.setCurrentTask(task);
        }
    }
}
