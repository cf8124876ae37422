/*
 * Seeds a TimelineFragment for a search-around-tweets pane. It takes the target status from
 * App.sStatusCache, or failing that from TPUtil.loadRawJson. It then appends a read row for the
 * status, a pager row built from its id, creation time and author, and a bottom spacer. Finally it
 * refreshes the adapter and sets mInitialDBLoaded. If the status cannot be found, it returns with
 * the list unchanged and mInitialDBLoaded not set.
 */
package com.fennoria.usecase;

import com.fennoria.App;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.SearchAroundTweetsPagerListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class LoadInitialListForSearchAroundTweetsUseCase {
    private final TimelineFragment fragment;

    public LoadInitialListForSearchAroundTweetsUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void init() {
        //
        // 【初期表示】
        //     [status:target]
        //     [pagerList:search_around_tweets]
        //

        final long targetStatusId = fragment.mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L);
        Status status = App.sStatusCache.get(targetStatusId);

        if (status == null) {
            status = TPUtil.loadRawJson(fragment.getActivity(), targetStatusId);
            if (status == null) {
                DebugLog.errorWithCaller("status is null");
                return;
            }
        }

        // 対象ツイート
        StatusListData initialList = new StatusListData(targetStatusId, status);
        initialList.readStatus = ListData.ReadStatus.Read;  // 既読にする
        initialList.setRecordId(targetStatusId);
        fragment.mStatusList.add(initialList);
        // The id is recorded in mLoadedIdSet alongside the row added to the list.
        fragment.mLoadedIdSet.add(targetStatusId);

        // add pager list
        SearchAroundTweetsPagerListData initialPagerList = new SearchAroundTweetsPagerListData(
                targetStatusId, status.getCreatedAt(), status.getUser().getId(), status.getUser().getScreenName());
        fragment.mStatusList.add(initialPagerList);

        // 下部の余白用ダミーデータ
        fragment.addDummySpacer();

        // The refresh is skipped when no adapter exists yet.
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }

        // 初回ロード済み
        fragment.mInitialDBLoaded = true;
    }
}
