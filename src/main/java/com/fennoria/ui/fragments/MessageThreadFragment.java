/*
 * Shows the direct-message thread list and drives its loading. Refresh and pager taps start a
 * MessageThreadLoadTask, and when that task reports a non-null result the fragment starts
 * DBLoadTaskForMessageThread to reload the list from the database. A pager row's Paging decides
 * the load direction: a max id equal to the old-record marker means GetOldData. An activity result
 * for request 101 only sets a flag, and the DB reload then runs on the next resume.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PagingListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.ui.fragments.task.DBLoadTaskForMessageThread;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;

import jp.quasatro.util.DebugLog;

import twitter4j.Paging;

public class MessageThreadFragment extends MessageFragmentBase {

    /**
     * doStartThreadLoad compares a pager's max id with this marker, and resetLastPager puts it on
     * every pager after the first.
     */
    private static final long MAX_ID_FOR_GET_OLD_RECORD = 9999L;  // 9999 を MaxID に指定してレコードを取得すると古いツイートを取得する

    @Override
    protected boolean doForceReload() {
        // This fragment never asks the base class for a forced reload.
        return false;
    }

    /**
     * リロード指示フラグ
     * <p>
     * 次回 onResume 時に DB からリロードさせる
     */
    private boolean mReloadDBAfterNextResume = false;

    @Override
    protected void doResumeLogic(boolean isResumed) {
        super.doResumeLogic(isResumed);
        // The flag is consumed once, so later resumes do not reload again until another
        // request-101 result sets it.
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoadTask();
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    protected void doStartInitialDBLoadTask() {
        // Skipped while a DB load is already running, so a resume and a finished thread load
        // cannot start two DB loads at once.
        if (!mDBLoadTaskRunning) {
            new DBLoadTaskForMessageThread(this, getActivity(), mPaneInfo).parallelExecute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request 101 returning RESULT_OK is acted on, and the reload is deferred to
            // resume instead of starting here. Other codes and results are ignored.
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    mReloadDBAfterNextResume = true;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View vg = super.onCreateView(inflater, container, savedInstanceState);

        return vg;
    }

    @Override
    protected void onListItemClickLogic(ListData item, View v, int position) {
        // Thread rows are cast to ThreadData and get the DM menu; every other row type falls back
        // to the timeline behaviour.
        switch (item.type) {
            case DM_THREAD_DATA:
                onListItemDMClickLogic(((ThreadData) item).getDM(getActivity()));
                break;

            default:
                super.onListItemClickLogic(item, v, position);
                break;
        }
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData item, View v, int position) {
        final boolean result;
        if (mMultiTouchZoomingFlag) {
            // マルチタッチ/ピンチ操作中はタッチ抑止(誤操作対策)
            result = false;
        } else {
            switch (item.type) {
                case DM_THREAD_DATA:
                    // False when the message has no other-party user, so the long-press is
                    // reported as not handled.
                    result = onListItemDMLongClickLogic(((ThreadData) item).getDM(getActivity()));
                    break;

                default:
                    result = super.onListItemLongClickLogic(item, v, position);
                    break;
            }
        }
        return result;
    }

    @Override
    public void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRiaBase activity) {
        // A null result starts no DB reload; it only clears the pager's loading state.
        if (result != null) {
            // DB読み込みタスクを非同期で開始する
            doStartInitialDBLoadTask();
        } else {
            // Clears the loading state of every PAGER row so that they can be tapped again after a
            // failed or empty load.
            setAllPagerObjectsNotLoading(ListData.Type.PAGER);
        }
    }

    /**
     * 下にスクロールした時の次ページ取得処理
     *
     * @param pagingListData 次ページ項目データ
     * @param position       次ページ項目位置
     */
    @Override
    public void startPager(PagingListData pagingListData, int position) {
        // 次ページ読み込み
        if (isCurrentJobRunning()) {
            // すでにタスク起動中
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            // pager項目の Paging で開始
            doStartThreadLoad(pagingListData.paging);

            // pager項目に読み込み状態を設定
            pagingListData.pagerLoading = true;

            // pager項目を再描画
            notifyAdapterItemChanged(position);
        }
    }

    private void doLoadThreadList(Context context) {
        // スレッド一覧読み込み
        if (isCurrentJobRunning()) {
            // すでになんらかのロードタスクを起動中
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            // 最初から読み込み開始
            Paging paging = new Paging();
            // A new Paging has no max id set, so it never matches the marker and the load is
            // GetNewData.
            doStartThreadLoad(paging);
        }
    }

    private void doStartThreadLoad(Paging paging) {
        // スレッド読み込みタスクを起動する
        MessageThreadLoadTask task = new MessageThreadLoadTask(this,
                paging.getMaxId() == MAX_ID_FOR_GET_OLD_RECORD ? ThreadGetType.GetOldData : ThreadGetType.GetNewData);
        task.parallelExecute();
        // Registered as the current task after it starts, which is what the running-job checks in
        // startPager and doLoadThreadList see.
        setCurrentTask(task);
    }

    @Override
    public void onRefresh() {
        DebugLog.logDebug("MessageThreadFragment.onRefresh [" + mPaneTitle + "]");
        FragmentActivity activity = getActivity();
        // Ignored while the fragment has no activity.
        if (activity != null) {
            doLoadThreadList(activity);
        }
    }

    @Override
    public void resetLastPager() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // 生成済みの最後のダミースペーサとPagerを削除
            removeLastDummySpacerAndPager();

            final int count = TPConfig.getTweetGetCount(activity);

            // With an empty list the first pager is Paging(1, count) with no marker, which gives a
            // GetNewData load. Otherwise, with a count of 20, the pager is Paging(1, 21) with the
            // marker set, so tapping it loads GetOldData.
            if (mStatusList.size() == 0) {
                // timeline1行も読み取っていない
                mStatusList.add(new PagingListData(new Paging(1, count)));

            } else {
                // 最後の行
                final Paging paging = new Paging(1, count + 1);
                paging.setMaxId(MAX_ID_FOR_GET_OLD_RECORD);  // 9999 を MaxID に指定してレコードを取得すると古いツイートを取得する
                mStatusList.add(new PagingListData(paging));
            }
        }
    }
}
