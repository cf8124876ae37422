/*
 * Deletes a tweet after a Yes/No confirmation, running destroyStatus in an RxJava Single on the io
 * scheduler. SingleWithTwitterInstanceFragment supplies the Twitter instance. The job flag is set
 * on subscribe and cleared on the main thread on success or error, with the toolbar refreshed each
 * time. A not-found response counts as success with an alreadyDeleted flag, so both paths save the
 * deletion to the database, show a toast and remove the tweet from the timeline. The subscription
 * is handed to the fragment through addDisposable.
 */
package com.fennoria.usecase;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.rx.SingleWithTwitterInstanceFragment;
import com.fennoria.rx.TPRxUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.CommonActionTask;
import com.fennoria.util.TPUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.TwitterException;

public class DeleteTweetUseCase {
    private final TimelineFragment f;

    public DeleteTweetUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Checks the running-job flag twice: before the dialog, so no dialog appears while busy, and
     * again on Yes, because a job may have started in between.
     */
    public void deleteTweet(final Status currentStatus) {
        // ツイートを削除する（まず確認ダイアログ表示）
        if (f.isCurrentJobRunning()) {
            Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialogWrapper.BuilderWrapper(f.getActivity())
                .setMessage(R.string.delete_confirm_message)
                .setPositiveButton(R.string.common_yes, (dialog, whichButton) -> {
                    if (f.isCurrentJobRunning()) {
                        Toast.makeText(f.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                    } else {
                        doDeleteTweet(currentStatus);
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    /**
     * Carries the Single's result: the status returned by destroyStatus, or null with
     * alreadyDeleted set to true when the tweet was not found.
     */
    private class StatusWithAlreadyDeletedFlag {
        Status status;
        boolean alreadyDeleted;

        public StatusWithAlreadyDeletedFlag(Status status, boolean alreadyDeleted) {
            this.status = status;
            this.alreadyDeleted = alreadyDeleted;
        }
    }

    private void doDeleteTweet(Status currentStatus) {
        // ツイートの削除
        final Disposable disposable = new SingleWithTwitterInstanceFragment(f).<StatusWithAlreadyDeletedFlag>create((emitter, twitter) -> {
            // A null status is reported through emitter.onError, so it ends in the error consumer
            // below.
            if (currentStatus == null) {
                emitter.onError(new IllegalArgumentException("status is null"));
                return;
            }

            try {
                final FennoRiaBase tp = f.getFennoRiaActivity();
                if (tp != null) {
                    tp.getFirebaseAnalytics().selectContent("/twitter/Delete");
                }

                // sttTick records the start time; after destroyStatus returns, it is passed with
                // the call name to setLastTwitterRequestProfile.
                final long sttTick = System.currentTimeMillis();
                final Status deletedStatus = twitter.destroyStatus(currentStatus.getId());
                f.setLastTwitterRequestProfile("destroyStatus", sttTick);

                f.saveToDatabaseForCommonAction(f.getActivity(), deletedStatus, MenuAction.Delete);

                emitter.onSuccess(new StatusWithAlreadyDeletedFlag(deletedStatus, false));
            } catch (TwitterException e) {
                // In this branch the database record is saved from currentStatus, because the
                // server returned no status.
                if (e.resourceNotFound()) {
                    // resourceNotFound ならすでに削除済みとして扱う
                    f.saveToDatabaseForCommonAction(f.getActivity(), currentStatus, MenuAction.Delete);

                    emitter.onSuccess(new StatusWithAlreadyDeletedFlag(null, true));
                } else {
                    // その他の例外は上位で処理させる
                    throw e;
                }
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe((Consumer<Disposable>) disposable_ -> {
                    // 実行中フラグを立てる
                    f.setCurrentJobRunning();
                    TPRxUtil.updateMainToolbar(f);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((io.reactivex.functions.BiConsumer<StatusWithAlreadyDeletedFlag, Throwable>) (flag, e_) -> {
                    // 実行中フラグを落とす
                    f.clearCurrentJobInfo();
                    // doOnEvent runs on both success and error, so the job flag is cleared however
                    // the Single ends.
                    TPRxUtil.updateMainToolbar(f);
                })
                .subscribe(flag -> {
                    DebugLog.traceWithCaller("deleted");

                    // getActivity can return null once the fragment is detached; the toast is then
                    // skipped, but the timeline update below still runs.
                    final FragmentActivity activity = f.getActivity();
                    if (activity != null) {
                        // 完了Toast
                        Toast.makeText(activity, flag.alreadyDeleted ? R.string.already_deleted_message : R.string.deleted_message, Toast.LENGTH_SHORT).show();
                    }

                    // 画面に反映
                    if (flag.alreadyDeleted) {
                        // For an already-deleted tweet flag.status is null, so the timeline is
                        // updated from the original currentStatus.
                        CommonActionTask.reflectToTimeline(f, currentStatus, MenuAction.Delete);
                    } else {
                        CommonActionTask.reflectToTimeline(f, flag.status, MenuAction.Delete);
                    }

                    final FennoRiaBase tp = f.getFennoRiaActivity();
                    if (tp != null) {
                        tp.onFennoRiaPageLoaded();
                    }
                }, e -> {
                    // エラーメッセージを表示
                    DebugLog.logErrorWithCallerException(e);

                    // Error messages appear only while TPRxUtil.checkAlive(f) passes. If
                    // showDuplicateRetweetFavoriteErrorMessageIf403 returns false, the common
                    // Twitter error toast is shown instead.
                    if (TPRxUtil.checkAlive(f)) {
                        if (!TPUtil.showDuplicateRetweetFavoriteErrorMessageIf403(f.getActivity(), e, MenuAction.Delete, true)) {
                            TPRxUtil.showCommonTwitterErrorMessageToast(f.getActivity(), e);
                        }
                    }
                });
                // Hands the subscription to the fragment through addDisposable.
                f.addDisposable(disposable);
    }
}
