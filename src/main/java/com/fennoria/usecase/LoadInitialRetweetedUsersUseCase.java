/*
 * Seeds the retweeted-users pane of a TimelineFragment. It parses STATUS_ID and takes the status
 * from App.sStatusCache or TPUtil.loadRawJson. If neither has it, a failure toast is shown and the
 * activity finishes. Otherwise it appends the status row, a loader row marked pagerLoading, and a
 * spacer. It queues a RetweetedUsersLoadTask for 100 ms later on mHandler and refreshes the
 * adapter if there is one.
 */
package com.fennoria.usecase;

import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.OneStatusLoaderListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.ui.fragments.task.RetweetedUsersLoadTask;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class LoadInitialRetweetedUsersUseCase {
    private final TimelineFragment fragment;

    public LoadInitialRetweetedUsersUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void load() {
        final String paramStatusId = fragment.mPaneInfo.getParam("STATUS_ID");

        // 初回ロード
        DebugLog.logDebug("loadInitialRetweetedUsers [" + paramStatusId + "]");

        // statusIdを数値に変換する
        final long statusId = Long.parseLong(paramStatusId);
        Status status = App.sStatusCache.get(statusId);
        if (status == null) {
            status = TPUtil.loadRawJson(fragment.getActivity(), statusId);
            if (status == null) {
                DebugLog.errorWithCaller("status is null");
                Toast.makeText(fragment.getActivity(), R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                fragment.getActivity().finish();
                return;
            }
        }

        // Row ids come from status.getId() rather than the parsed statusId.
        fragment.mStatusList.add(new StatusListData(status.getId(), status));
        fragment.mLoadedIdSet.add(status.getId());

        OneStatusLoaderListData oneStatusLoaderListData = new OneStatusLoaderListData(status.getId());
        // The loader row is marked as loading before the task has even been queued.
        oneStatusLoaderListData.pagerLoading = true;
        fragment.mStatusList.add(oneStatusLoaderListData);

        // 余白用ダミーデータ
        fragment.addDummySpacer();

        // ユーザデータ取得
        fragment.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // userList
                RetweetedUsersLoadTask task = new RetweetedUsersLoadTask(fragment, statusId);
                task.parallelExecute();
                fragment.setCurrentTask(task);
            }
        }, 100L);

        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        } else {
            DebugLog.logWarn("loadInitialRetweetedUsers: adapter is null");
        }
    }
}
