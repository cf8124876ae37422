/*
 * Loads one page of tweets for a timeline fragment on an IO thread and applies it on the main
 * thread. load builds a Single whose handler calls doLoadLogic, which picks the Twitter API call
 * by pane type, drops blocked retweets, starts the database save and records the rate limit.
 * Subscribing marks the fragment's job as running, and both outcomes clear it again; success goes
 * to onPostExecute, which fills the list and starts follow-up tasks, and failure goes to
 * onErrorLogic, which shows toasts and resets the loading indicators. A null result is turned into
 * an IllegalArgumentException while the fragment is alive.
 */
package com.fennoria.usecase;

import android.content.Context;

import com.fennoria.App;
import com.fennoria.AppDRBase;
import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.rx.SingleHandlerWithTwitterInstance;
import com.fennoria.rx.SingleWithTwitterInstanceFragment;
import com.fennoria.rx.TPRxUtil;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.NewDataReflector;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.task.AutoCheckToDeleteOldTabRecordsTask;
import com.fennoria.ui.fragments.task.NewDMTopDataLoadTask;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class TwitterLoadUseCase {
    /**
     * The paging decides which page is fetched and how onPostExecute treats it. The whole chain's
     * Disposable is passed to f.addDisposable.
     */
    public final void load(final TimelineFragment f, final Paging paging) {

        f.addDisposable(new SingleWithTwitterInstanceFragment((MyFragment) f)
                .create((SingleHandlerWithTwitterInstance<ResponseList<Status>>) new SingleHandlerWithTwitterInstance<ResponseList<Status>>() {
                    public final void handle(SingleEmitter<ResponseList<Status>> e, Twitter twitter) throws Exception {

                        // 非同期スレッドのはじめに実行する
                        final ResponseList<Status> result = doLoadLogic(twitter, f, paging);
                        // When the fragment is not alive, nothing is emitted, so neither the
                        // success nor the error consumer below runs.
                        if (TPRxUtil.checkAlive((MyFragment) f)) {
                            if (result == null) {
                                // doLoadLogic returns null when the activity is gone, the API gave
                                // null or the job was cancelled mid-request; emitting an error
                                // routes these cases to onErrorLogic instead of onPostExecute.
                                e.onError((Throwable) (new IllegalArgumentException("status is null")));
                            } else {
                                e.onSuccess(result);
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).doOnSubscribe((Consumer) new Consumer<Disposable>() {
            // Because doOnSubscribe sits downstream of subscribeOn, this runs on the thread
            // calling load before the request starts. The running flag must be set first, since
            // doLoadLogic discards its result when isCurrentJobRunning is false.
            public final void accept(Disposable b) {
                f.setCurrentJobRunning();
                TPRxUtil.updateMainToolbar((MyFragment) f);
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnEvent((BiConsumer) (new BiConsumer<ResponseList<Status>, Throwable>() {
            // Placed after observeOn, this runs on the main thread for both success and error,
            // before the subscribe consumers, so the toolbar already shows no running job when
            // onPostExecute or onErrorLogic runs.
            public final void accept(ResponseList<Status> result, Throwable throwable) {
                f.clearCurrentJobInfo();
                TPRxUtil.updateMainToolbar((MyFragment) f);
            }
        })).subscribe((Consumer) (new Consumer<ResponseList<Status>>() {
            public final void accept(ResponseList<Status> result) {
                DebugLog.traceWithCaller("done, start after logic");
                TwitterLoadUseCase tluc = TwitterLoadUseCase.this;
                tluc.onPostExecute(result, f, paging);
            }
        }), (Consumer) 
      new Consumer<Throwable>() {
            // Receives the TwitterException rethrown by doLoadLogic, its IllegalArgumentException
            // for an unknown pane type, and the null-result error. It is always logged but only
            // handled while the fragment is alive.
            public final void accept(Throwable e) {
                DebugLog.logErrorWithCallerException(e);
                if (TPRxUtil.checkAlive((MyFragment) f)) {
                    TwitterLoadUseCase tluc = TwitterLoadUseCase.this;

                    TimelineFragment e2 = f;
                    tluc.onErrorLogic(e2, e);
                }
            }
        }
        )
        );
    }

    /**
     * The foreground check returns early, so a background failure leaves the swipe refresh and
     * pager loading states unchanged.
     */
    private void onErrorLogic(TimelineFragment f, Throwable e) {
        FennoRiaBase tp = f.getFennoRiaActivity();
        if (tp == null || !tp.mIsForeground) {
            DebugLog.logWarn("バックグラウンドなので終了する");
            return;
        }

        // Only own-tweet panes get the private-account check; the helper returns true when it has
        // already shown its own warning, and only then is the common error toast skipped.
        if (f.getPaneInfo().type == PaneInfo.PaneType.MYTWEET && e instanceof TwitterException) {
            if (TPRxUtil.showPrivateAccountTimelineWarningToast((Context) tp, (TwitterException) e)) {
                // エラー処理済み
                DebugLog.logInfo("private のTLは見れなくて当然なので無視する");
                if (tp.getFennoRiaType() == 1) {
                    tp.moveToProfilePage();
                }
            } else {
                TPRxUtil.showCommonTwitterErrorMessageToast((Context) f.getActivity(), e);
            }
        } else {
            // 通信エラーメッセージ
            TPRxUtil.showCommonTwitterErrorMessageToast((Context) f.getActivity(), e);
        }
        // Reached on every foreground error path, so the spinner and the pager's loading flags are
        // always reset after a shown error.
        f.setSwipeRefreshLayoutRefreshing(false);
        f.setAllPagerObjectsNotLoading(ListData.Type.PAGER);
    }

    /**
     * Runs on the main thread after a non-null result. startTime measures only this UI step, not
     * the network request.
     */
    private void onPostExecute(ResponseList<Status> args, TimelineFragment f, Paging paging) {
        long startTime = System.currentTimeMillis();
        ResponseList<Status> result = args;

        PaneInfo paneInfo = f.getPaneInfo();
        String tabKey = paneInfo.getTabKey();

        // 最終読み込み時刻の記録
        f.mLastLoadedTime = System.currentTimeMillis();
        DebugLog.logDebug(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (TwitterLoadTask)");

        // mLastLoadedTime is set above, before this check, so a load that finishes in the
        // background still counts as the latest load.
        FennoRiaBase tp = f.getFennoRiaActivity();
        if (tp == null || !tp.mIsForeground) {
            DebugLog.logWarn("バックグラウンドなので終了する");
            return;
        }

        // SwipeRefreshLayout
        f.setSwipeRefreshLayoutRefreshing(false);

        // UI反映
        new NewDataReflector(f).reflectNewDataToList((List) result, paging, null);

        // ページ読み込み完了
        tp.onFennoRiaPageLoaded();

        DebugLog.traceElapsed("UI Updated [" + tabKey + "] elapsed[{elapsed}ms]", startTime);

        // 自動更新の準備
        if (paneInfo.type == PaneInfo.PaneType.REPLY) {
            // 返信欄の場合はmaxIdからみて新規分以外はID保持しない
            if (paging.getMaxId() == -1 && result.size() > 0) {
                // id=-1の場合は新規取得なので最上部の取得記録を最上部の発言IDに更新
                Status status = result.get(0);
                // Only a fresh top load (maxId -1) with results moves the reply top id, and it
                // uses the first status, the newest in Twitter's newest-first order. Older pages
                // leave it unchanged. The interval notification alarm is then started or cancelled
                // to match.
                tp.setReplyTopStatusId(status.getId());
                if (TPConfig.useIntervalNotification) {
                    NotificationUseCase.startOrCancelIntervalNotificationAlarm((Context) tp);
                }
            }
        } else {
            // 一定時間経過していれば返信の新着を読み込む
            if (tp.getFennoRiaType() == 0) {
                // Non-reply panes may piggyback a reply refresh, and only when getFennoRiaType()
                // returns 0.
                f.startNewReplyTopDataLoadTaskIfTimeHasElapsed();
            }
        }

        if (tp.getFennoRiaType() == 0) {
            // 60秒以上経過していなければ読み込みしない
            final long now = System.currentTimeMillis();
            // sDMTopMessageLoadedTime is static, so the 60-second gate is shared by every
            // fragment. With integer division, a diff of 60999 ms gives 60 and is skipped, and
            // 61000 ms gives 61 and loads, so at least 61 seconds must pass.
            final long diff = now - App.sDMTopMessageLoadedTime;
            //
            //--- 60秒間隔 ---
            //
            DebugLog.traceWithCaller("NewDMTopDataLoadTask, before elapsed[" + (diff / 1000) + "sec]");
            if (diff / 1000 > 60) {
                // 60秒以上経過した
                NewDMTopDataLoadTask r = new NewDMTopDataLoadTask(f);
                r.setSleepTimeBeforeRun(500);
                // The time is recorded right after the task is started, not when it finishes, so a
                // failed DM load still blocks another try for the interval.
                r.parallelExecute();
                // 読み込み時刻の更新
                App.sDMTopMessageLoadedTime = now;
            }
        }

        // Started after every foreground load of this tab, in parallel with the DM task above.
        AutoCheckToDeleteOldTabRecordsTask autoCheck = new AutoCheckToDeleteOldTabRecordsTask(
                f, tp, tabKey
        );
        autoCheck.parallelExecute();

        DebugLog.traceElapsed("done [" + tabKey + "] elapsed[{elapsed}ms]", startTime);

        // GA
        TPUtil.dispatchGATracker();
    }

    /**
     * Runs on the IO thread. It returns null in three cases: no activity, a null API result, or a
     * job cancelled during the request. A TwitterException records its rate limit before being
     * rethrown.
     */
    private ResponseList<Status> doLoadLogic(Twitter twitter, TimelineFragment fragment, Paging paging) throws Exception {
        if (DebugFlags.debugEnabled) {
            Twitter4JUtil.dumpHttp2Info(twitter);
        }
        try {
            final FennoRiaBase tp = fragment.getFennoRiaActivity();
            if (tp == null) {
                return null;
            } else {
                // The analytics event is sent before the pane type is validated, so an invalid
                // type is still logged.
                tp.getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());
            }

            final PaneInfo paneInfo = fragment.getPaneInfo();
            long startTime = System.currentTimeMillis();

            final PaneInfo.PaneType paneType = fragment.getPaneType();
            if (paneType == null) {
                throw new IllegalArgumentException("illegal paneType[" + fragment.getPaneType() + "]");
            }

            ResponseList<Status> result;
            switch (paneType) {
                case TIMELINE:
                    result = twitter.getHomeTimeline(paging);
                    fragment.setLastTwitterRequestProfile("getHomeTimeline", startTime);
                    break;

                case MYTWEET:
                    // Without a SCREEN_NAME parameter, the own-tweet pane falls back to the
                    // authenticated account's screen name.
                    String screenName = paneInfo.getParam("SCREEN_NAME");
                    if (screenName == null) {
                        screenName = twitter.getScreenName();
                    }



                    result = twitter.getUserTimeline(screenName, paging);
                    fragment.setLastTwitterRequestProfile("getUserTimeline", startTime);
                    break;

                case REPLY:
                    result = twitter.getMentionsTimeline(paging);
                    fragment.setLastTwitterRequestProfile("getMentionsTimeline", startTime);
                    break;

                case FAVORITE:
                    // Reuses the screenName variable declared in the MYTWEET case; without the
                    // parameter, getFavorites(paging) loads the authenticated account's likes.
                    screenName = paneInfo.getParam("SCREEN_NAME");
                    if (screenName == null) {
                        result = twitter.getFavorites(paging);
                    } else {
                        result = twitter.getFavorites(screenName, paging);
                    }
                    fragment.setLastTwitterRequestProfile("getFavorites", startTime);
                    break;

                case RT_OF_ME:
                    result = twitter.getRetweetsOfMe(paging);
                    fragment.setLastTwitterRequestProfile("getRetweetsOfMe", startTime);
                    break;

                case LIST:
                    // A missing or non-numeric LIST_ID makes Long.valueOf throw
                    // NumberFormatException, which the TwitterException catch below does not
                    // handle.
                    final Long listId = Long.valueOf(paneInfo.getParam("LIST_ID"));
                    result = twitter.getUserListStatuses(listId, paging);
                    fragment.setLastTwitterRequestProfile("getUserListStatuses", startTime);
                    break;

                case QUOTED_TWEETS:
                    screenName = paneInfo.getParam("SCREEN_NAME");
                    if (screenName == null) {
                        // Falls back to the tab account's name. If that is also missing, a
                        // TwitterException is thrown, which the catch below treats like an API
                        // failure.
                        screenName = fragment.getTabAccountScreenName();
                        if (screenName == null) {
                            throw new TwitterException("Cannot get my screenname");
                        }
                    }
                    // The search path uses only paging.getCount(); max and since ids are ignored,
                    // so every call returns the latest matches.
                    result = TwitterLoadUtil.INSTANCE.getQuotedTweets(twitter, screenName, paging.getCount());
                    fragment.setLastTwitterRequestProfile("getQuotedTweets", startTime);
                    break;

                default:
                    throw new IllegalArgumentException("illegal paneType[" + fragment.getPaneType() + "]");
            }
            DebugLog.traceElapsed("api call end ["
                    + paneInfo.getTabKey() + "][" + (result == null ? "-" : Integer.valueOf(result.size())) + "] elapsed[{elapsed}ms]", startTime);
            if (result == null) {
                DebugLog.logInfo("result is null");
                return null;
            }
            if (DebugFlags.debugEnabled) {
                Twitter4JUtil.dumpHttp2Info(twitter);
                AppDRBase.onTwitterConnectionEstablished(twitter);
            }

            // タスク中断チェック
            if (!fragment.isCurrentJobRunning()) {
                // The running flag was cleared while the request was in flight, so the result is
                // dropped before filtering, saving or rate-limit recording.
                DebugLog.infoWithCaller("task canceled");
                return null;
            }

            // RTブロックIDリストを元にRTを除去
            App.removeRetweetsInNoRetweetsIds((List)result, fragment.getTabAccountUserId());

            // DB保存のみ非同期処理
            TwitterLoadUtil.INSTANCE.saveToDatabase(
                    (Context) fragment.getActivity(),
                    paneInfo.getTabKey(),
                    (List) result,
                    fragment.mTabAccountId,
                    paneInfo.getCacheFilename()
            );

            // 利用制限情報
            final RateLimitStatus rateLimitStatus = result.getRateLimitStatus();
            // The rate limit is recorded only after a successful, non-cancelled load; failures
            // record it in the catch instead.
            fragment.setLastRateLimitStatus(rateLimitStatus);

            return result;
        } catch (TwitterException e) {
            // 制限情報を保存
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            // Rethrown so that the Single reports the failure and onErrorLogic can show the right
            // toast.
            throw e;
        }
    }

}
