/*
 * Builds a conversation pane by walking a tweet's reply chain backwards through App.sStatusCache.
 * Each cached status is appended, and the walk stops at the first uncached id, where a loader row
 * is inserted. OneStatusLoadTask is started to fetch that missing status, and after each loader
 * row a delayed callback presses it automatically, up to five times per reset. A separate
 * FutureReplySearchTask looks for later tweets that reply-to links do not reach, and
 * reloadFutureReply first drops entries newer than the pane's STATUS_ID. Refreshing clears the
 * list, the loaded-id set and those statuses' cache entries before loading again.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.OneStatusLoaderListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.ui.fragments.task.FutureReplySearchTask;
import com.fennoria.ui.fragments.task.LookupTweetForMultiImageTask;
import com.fennoria.ui.fragments.task.OneStatusLoadTask;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class ConversationTimelineFragment extends TimelineFragment {

    // 会話自動読み込み回数
    public int mConversationAutoLoadCount = 0;

    private void doLoadConversation(final Context context) {
        DebugLog.logDebug(" \u524a\u9664\u3057\u3066\u53d6\u5f97\u958b\u59cb");

        // 履歴クリア＆取得開始
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only one current task is allowed at a time: if one is running, the user gets a
                // toast and nothing is cleared.
                if (isCurrentJobRunning()) {
                    Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
                } else {
                    // StatusCacheを削除
                    for (ListData listData : mStatusList) {
                        if (listData.type == ListData.Type.STATUS) {
                            StatusListData statusListData = (StatusListData) listData;
                            Status status = statusListData.getStatus(context);
                            if (status != null) {
                                // Dropping these cache entries makes the next reply-chain walk
                                // miss them, so they are fetched again instead of reused.
                                App.sStatusCache.remove(status.getId());
                            }
                        }
                    }

                    // クリア
                    mStatusList.clear();
                    mLoadedIdSet.clear();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    // 会話自動読み込み回数をリセット
                    mConversationAutoLoadCount = 0;

                    // Without a STATUS_ID parameter the list stays empty; a non-numeric value
                    // makes Long.parseLong throw NumberFormatException.
                    String statusIdString = mPaneInfo.getParam("STATUS_ID");
                    if (statusIdString != null) {
                        long status_id = Long.parseLong(statusIdString);
                        OneStatusLoadTask task = new OneStatusLoadTask(ConversationTimelineFragment.this, status_id);
                        task.parallelExecute();
                        setCurrentTask(task);
                    }
                }
            }
        });
    }

    /**
     * 指定するPostIdより大きなIDの履歴要素を削除する
     *
     * @param postId_threshold id
     */
    private void removeExistingFutureTweets(long postId_threshold) {
        // The index advances only when nothing is removed, because a removal shifts the next item
        // into ix. For example, ids [10, 25, 30, 5] with threshold 20 end as [10, 5].
        int ix = 0;
        while (ix < mStatusList.size()) {
            ListData listData = mStatusList.get(ix);
            long postId = listData.getId();
            if (postId > postId_threshold) {
                mLoadedIdSet.remove(postId);
                mStatusList.remove(ix);
                continue;
            }
            ix++;
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void startOneStatusLoadTask(OneStatusLoaderListData oneStatusLoaderListData) {
        // Null or non-loader items are ignored silently.
        if (oneStatusLoaderListData == null) {
            return;
        }
        if (oneStatusLoaderListData.type != ListData.Type.ONE_STATUS_LOADER) {
            return;
        }

        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            // The loader row holds the id that the walk could not find in the cache, and that id
            // is what gets fetched.
            OneStatusLoadTask task = new OneStatusLoadTask(ConversationTimelineFragment.this, oneStatusLoaderListData.inReplyToStatusId);
            task.parallelExecute();
            setCurrentTask(task);

            // ローディング開始
            oneStatusLoaderListData.pagerLoading = true;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A non-null value means a search is treated as running; startFutureReplySearchTask refuses to
     * start another one until this field is null.
     */
    public FutureReplySearchTask mFutureReplySearchTask = null;

    public void reloadFutureReply() {
        // STATUS_ID is required here, because Long.parseLong throws NumberFormatException on null.
        long statusId = Long.parseLong(mPaneInfo.getParam("STATUS_ID"));
        if (mFutureReplySearchTask != null) {
            DebugLog.logWarn("reloadFutureReply: already running");
            // Only the reference is cleared, so the start call below is not blocked by the earlier
            // search.
            mFutureReplySearchTask = null;
        }
        // Entries newer than the pane's status are removed before searching, so only the pane's
        // status and older entries remain when the new search starts.
        removeExistingFutureTweets(statusId);
        startFutureReplySearchTask();
    }

    public void startFutureReplySearchTask() {
        long id = Long.parseLong(mPaneInfo.getParam("STATUS_ID"));
        if (mFutureReplySearchTask != null) {
            DebugLog.logWarn("startFutureReplySearchTask: already running");
        } else {
            FutureReplySearchTask task = new FutureReplySearchTask(ConversationTimelineFragment.this, id);
            task.parallelExecute();
            mFutureReplySearchTask = task;
        }
    }

    /**
     * 指定するIDから会話を遡って履歴に追加する
     *
     * @param statusId ステータスＩＤ
     */
    public void appendConversationStatusOrPager(long statusId) {
        DebugLog.logDebug("ConversationTimelineFragment.appendConversationStatusOrPager[" + statusId + "]");

        // ダミー要素を除去する
        removeLastDummySpacer();

        boolean needPager = false;

        // 古いステータスを nLimit 件だけつなげる（ステータスがキャッシュに無い場合はページャー モード）
        int nLimit = 100;
        long inReplyToStatusId = statusId;
        for (int loop = 0; loop < nLimit; ++loop) {
            // An id of zero or less means there is no further parent, so the walk ends without a
            // loader row.
            if (inReplyToStatusId <= 0) {
                break;
            }

            Status status = App.sStatusCache.get(inReplyToStatusId);
            if (status == null) {
                // add pager view
                OneStatusLoaderListData listData = new OneStatusLoaderListData(inReplyToStatusId);
                mStatusList.add(listData);
                needPager = true;
                break;
            } else {
                // add status
                appendStatusToList(status);

                // 次を処理
                inReplyToStatusId = status.getInReplyToStatusId();
            }
        }

        // ダミー要素を追加する
        addDummySpacer();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        DebugLog.logDebug("ConversationTimelineFragment: \u4f1a\u8a71\u81ea\u52d5\u30ed\u30fc\u30c9\u30ab\u30a6\u30f3\u30c8[" + mConversationAutoLoadCount + "]");
        // The automatic continuation waits 100 ms and is limited to five presses since the last
        // reset.
        if (needPager && mConversationAutoLoadCount < 5) {
            // 会話連続ロード
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mStatusList != null) {
                        // The count rises before the row is checked, so every delayed callback
                        // uses up one of the five attempts, even if it finds no loader row.
                        mConversationAutoLoadCount++;
                        final int nStatusListCount = mStatusList.size();
                        if (nStatusListCount >= 2) {
                            // This checks the second-to-last row, not the last, because the spacer
                            // was added after the loader row; startOneStatusLoadTask still shows a
                            // toast instead if another task is running.
                            final ListData lastListData = mStatusList.get(nStatusListCount - 2);
                            if (lastListData instanceof OneStatusLoaderListData) {
                                // pager だった場合は取得ボタンを押す
                                OneStatusLoaderListData oneStatusLoaderListData = (OneStatusLoaderListData) lastListData;
                                startOneStatusLoadTask(oneStatusLoaderListData);
                            }
                        }
                    }
                }
            }, 100L);
        }
    }

    /**
     * ステータス追加
     *
     * @param status 追加したい status
     */
    public void appendStatusToList(Status status) {

        DebugLog.logDebug("ConversationTimelineFragment.appendStatusToList[" + status.getId() + "]");

        // The status must be non-null. Its id also goes into mLoadedIdSet, which
        // doLoadConversation and removeExistingFutureTweets keep in step with the list.
        mStatusList.add(new StatusListData(status.getId(), status));
        mLoadedIdSet.add(status.getId());
    }

    @Override
    protected void onListItemClickLogic(ListData listData, View v, int pos) {
        switch (listData.type) {
            case ONE_STATUS_LOADER:
                // pager モードの場合は読み込み開始
                if (mPaneInfo.type == PaneInfo.PaneType.CONVERSATION) {
                    // A manual press restores the full five automatic continuations; loader rows
                    // in other pane types do nothing.
                    mConversationAutoLoadCount = 0;
                    startOneStatusLoadTask((OneStatusLoaderListData) listData);
                }
                break;
            default:
                super.onListItemClickLogic(listData, v, pos);
                break;
        }
    }

    @Override
    public void onRefresh() {
        DebugLog.logDebug("** ConversationTimelineFragment.onRefresh [" + mPaneTitle + "]");
        FragmentActivity activity = getActivity();
        // Skipped while the fragment has no activity, and only CONVERSATION panes reload.
        if (activity != null) {
            switch (mPaneInfo.type) {
                case CONVERSATION:
                    doLoadConversation(activity);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void startInitialDBLoadTask() {
        if (mPaneInfo != null) {
            String statusId = mPaneInfo.getParam("STATUS_ID");
            DebugLog.logDebug("ConversationTimelineFragment.startInitialDBLoadTask [" + statusId + "]");
            Status status = null;

            // cache から取得試行
            if (statusId != null) {
                long nStatusId = Long.parseLong(statusId);
                status = App.sStatusCache.get(nStatusId);
            }

            // A cached status without a user is treated like a cache miss and falls back to the
            // full reload.
            if (status == null || status.getUser() == null) {
                DebugLog.logDebug("ConversationTimelineFragment.startInitialDBLoadTask: no status");
                doLoadConversation(getActivity());
            } else {
                // ListData へ登録する
                long inReplyToStatusId;

                // 会話タイムライン検索＆指定ＩＤより未来のツイートを表示（reply-to でリンクが切れている分を補完）
                {
                    mConversationAutoLoadCount = 0;

                    // 親まで遡る
                    {
                        // 自分自身のステータスを先に追加する
                        appendStatusToList(status);

                        // リプライ先を遡って追加する
                        inReplyToStatusId = status.getInReplyToStatusId();
                        appendConversationStatusOrPager(inReplyToStatusId);
                    }

                    // @HEAVY: reply-to で繋がっていないがこのスレッドの一部のツイートを検索する
                    if (mPaneInfo.getParam("AUTO_SEARCH_REPLY_TWEETS") != null) {
                        // 未来のツイートを一気に取得する、リンクの切れている分を補完する
                        startFutureReplySearchTask();
                    }
                }
            }


            // The base load runs in both branches, after the conversation list has been started.
            super.startInitialDBLoadTask();

            // イメージURL自動再取得
            if (status != null) {
                ArrayList<Long> statusIds = new ArrayList<>();
                // For a retweet the media count is checked on the original tweet, but the id
                // queued is the outer status's id; only a status with exactly one media entity is
                // looked up.
                Status targetStatus = status.isRetweet() ? status.getRetweetedStatus() : status;
                if (targetStatus.getMediaEntities().length == 1) {
                    statusIds.add(status.getId());
                }
                if (statusIds.size() > 0) {
                    new LookupTweetForMultiImageTask(this, statusIds).parallelExecute();
                }
            }
        }
    }
}
