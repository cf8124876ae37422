/*
 * Shows a pane of received or sent direct messages and loads them page by page. Refreshes build a
 * Paging with MakeNewPagerUseCase, pager rows reuse their own Paging, and both go through
 * doStartDMLoad, which starts a MessageLoadTask. Loads run only on DM and SENT_DM panes, and only
 * one load runs at a time. Clicks and long presses on message rows go to the base class handlers,
 * and all other rows fall through to the superclass.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PagingListData;
import com.fennoria.ui.fragments.task.MessageLoadTask;
import com.fennoria.usecase.MakeNewPagerUseCase;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Paging;

/**
 * DMタイムラインfragment
 */
public class MessageTimelineFragment extends MessageFragmentBase {

    private void doLoadDM(Context context) {
        // The Paging is built before the busy check, so it is also computed for a refresh that is
        // then rejected.
        Paging paging = new MakeNewPagerUseCase().makeNewPager(context, mPaneInfo, mStatusList, getTabAccountUserId());

        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }
        doStartDMLoad(paging);
    }

    private void doStartDMLoad(Paging paging) {
        MessageLoadTask task = new MessageLoadTask(this, paging);
        task.parallelExecute();
        // Registered as the current task so that isCurrentJobRunning blocks further loads until it
        // completes.
        setCurrentTask(task);
    }

    @Override
    protected void onListItemClickLogic(ListData item, View v, int position) {
        switch (item.type) {
        case DM: {
            final DirectMessage dm = ((DMListData) item).getDM(getActivity());
            onListItemDMClickLogic(dm);
            break;
        }
        default:
            super.onListItemClickLogic(item, v, position);
            break;
        }
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData item, View v, int position) {
        // Long presses are ignored while a pinch-zoom gesture is in progress.
        if (mMultiTouchZoomingFlag) {
            return false;
        }

        switch (item.type) {
        case DM: {
            final DirectMessage dm = ((DMListData) item).getDM(getActivity());
            return onListItemDMLongClickLogic(dm);
        }
        default:
            return super.onListItemLongClickLogic(item, v, position);
        }
    }

    @Override
    public void onRefresh() {
        DebugLog.logDebug("MessageTimelineFragment.onRefresh [" + mPaneTitle + "]");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Refresh does nothing for pane types other than DM and SENT_DM.
            switch (mPaneInfo.type) {
                case DM:
                case SENT_DM:
                    doLoadDM(activity);
                    break;
            }
        }
    }

    @Override
    public void startPager(PagingListData pagingListData, int position) {
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (mPaneInfo.type) {
            case DM:
            case SENT_DM:
                doStartDMLoad(pagingListData.paging);

                pagingListData.pagerLoading = true; // Pagerのロード中はダミーのスピナーをリストの末尾に表示する
                notifyAdapterItemChanged(position);
                break;
            default:
                // Pane types other than DM and SENT_DM are handled by the base class.
                super.startPager(pagingListData, position);
                break;
        }
    }
}
