/*
 * Loads a timeline tab's cached rows from the local database on a background thread and fills the
 * fragment's list with them on the UI thread. The background step takes the fragment's running
 * flag to block parallel loads. It then reads the tab's stored unread id and a limited number of
 * tab records, and works out a start index from the unread position. It loads raw tweets or direct
 * messages into mStatusMap and mDMMap, and checks between steps whether the fragment is still
 * alive. The post step builds one list row per record, adds paging rows, scrolls to the unread or
 * search-target item and may schedule an automatic refresh. With no rows it schedules a refresh
 * after 100 ms instead. The running flag is released at the end of the post step or when the
 * fragment is found dead or switched to another user.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.DBLoadTaskUtil;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.TabRecord;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PagingListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.MyTwitterAsyncTaskFragment;
import com.fennoria.util.PerfLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Status;

public class DBLoadTask extends MyTwitterAsyncTaskFragment<String, Void, List<TabRecord>, TimelineFragment> {

    /**
     * Status objects keyed by data id, filled in the background and read when a row of type 0 is
     * built; a record with no entry here passes null to StatusListData.
     */
    @SuppressLint("UseSparseArrays")
    final HashMap<Long, twitter4j.Status> mStatusMap = new HashMap<>();

    /**
     * Direct messages keyed by data id, filled and read in the same way for rows of type 1.
     */
    @SuppressLint("UseSparseArrays")
    final HashMap<Long, DirectMessage> mDMMap = new HashMap<>();

    /**
     * The tab's stored unread data id, -1 until loaded. The post step may replace it with the
     * search-target id and restores the scroll position only when it is 0 or more.
     */
    private long mUnreadDataId = -1;
    /**
     * This is set when another load already holds the fragment's running flag; the post step then
     * returns at once and leaves the flag to that other load.
     */
    private boolean mAlreadyRunning = false;
    private final PaneInfo mPaneInfo;

    public DBLoadTask(TimelineFragment fragment, Context context, PaneInfo paneInfo) {
        super(fragment);
        this.mPaneInfo = paneInfo;
    }

    private int _getLimit(String tabKey) {
        int limit;
        // A MYTWEET pane with a SEARCH_TARGET_STATUS_ID parameter reads 300 records; otherwise the
        // "timeline" tab key uses one config count and every other tab key uses the other.
        if (mPaneInfo.type == PaneInfo.PaneType.MYTWEET &&
                mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1) != -1) {
            // 前後ツイート検索モードの場合は多めに取得
            limit = 300;
        } else if ("timeline".equals(tabKey)) {
            limit = TPConfig.saveRecordCountForTimeline; // タイムラインは多め
        } else {
            limit = TPConfig.saveRecordCountWithoutTimeline;
        }
        return limit;
    }

    private List<TabRecord> getTabRecords(String paneTitle, FennoRiaBase aa, TimelineFragment fragment) {
        long start = System.currentTimeMillis();

        // DBからロード
        String tabKey = mPaneInfo.getTabKey();

        long tabId = fragment.getTabIdOrCreate(aa);
        // With no tab id the result is null, and if the fragment is still alive the post step
        // schedules a refresh from the network.
        if (tabId == -1) {
            return null;
        }

        mUnreadDataId = MyDatabaseUtil.getUnreadDataId(aa, tabId);
        DebugLog.logDebugElapsed("DBLoadTask: [" + paneTitle + "] loaded unread did [" + mUnreadDataId + "][" + tabId + "] elapsed[{elapsed}ms]", start);

        // キャンセルチェック
        if (!fragment.isFragmentAlive()) {
            DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        int limit = _getLimit(tabKey);
        DebugLog.traceWithCaller("DBLoadTask: limit[" + limit + "]");

        List<TabRecord> tabRecordList = MyDatabaseUtil.getTabRecordList(aa, tabId, tabKey, limit);
        int dbItemCount = tabRecordList.size();
        if (dbItemCount > 0) {
            // The first record's updatedAt becomes mLastLoadedTime, which the post step uses to
            // log elapsed seconds.
            fragment.mLastLoadedTime = tabRecordList.get(0).updatedAt;
            DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (CacheFileLoadTask)");
        }

        DebugLog.logDebugElapsed("DBLoadTask: [" + paneTitle + "] loaded tab records [" + tabId + "] elapsed[{elapsed}ms]", start);

        // キャンセルチェック
        if (!fragment.isFragmentAlive()) {
            DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        // 未読位置を基準にロード開始位置を決める
        int startCursor = DBLoadTaskUtil.getLoadStartIndex(tabRecordList, dbItemCount, mUnreadDataId);

        DebugLog.logDebugElapsed("DBLoadTask: [" + paneTitle + "] load start cursor[" + startCursor + "] elapsed[{elapsed}ms]", start);

        // キャンセルチェック
        if (!fragment.isFragmentAlive()) {
            // Each alive check sits between slower database steps, so a closed fragment stops the
            // load early; the post step then returns early after releasing the flag.
            DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        // TwitterオブジェクトをDBからロードする
        {
            // When this id list is empty no raw data is read, both maps stay empty, and every
            // built row gets a null object.
            ArrayList<Long> didList = RawDataUtil.getDidOfFirstNItem(tabRecordList, startCursor);
            if (didList.size() > 0) {
                // TwitterオブジェクトをDBからロードしてインフレートする
                long loadRawStartTime = System.currentTimeMillis();

                // DM and SENT_DM panes use object type 1 and every other pane type uses 0; the
                // type is passed to loadRawDataToMap along with both maps.
                int objectType = 0;
                switch (mPaneInfo.type) {
                    case DM:
                    case SENT_DM:
                        objectType = 1;
                        break;
                }
                int count = RawDataUtil.loadRawDataToMap(aa, objectType, didList, mStatusMap, mDMMap);

                DebugLog.logDebugElapsed("realm, DBLoadTask: [" + paneTitle + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + count + "items] elapsed[{elapsed}ms]", loadRawStartTime);
            }
        }

        // キャンセルチェック
        if (!fragment.isFragmentAlive()) {
            DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
            return null;
        }

        DebugLog.logDebugElapsed("DBLoadTask: [" + paneTitle + "] loaded [" + mPaneInfo.getTabKey() + "] tabid=[" + tabId + "][" + tabRecordList.size() + "items] elapsed[{elapsed}ms]", start);

        return tabRecordList;
    }

    /**
     * Stores the unread id as mLastListViewDataId, then looks for the first row in mStatusList
     * whose id matches it. If no row matches, nothing scrolls. A null mSwipeRefreshLayout is taken
     * to mean the list view does not exist yet, so only a warning is logged.
     */
    private void restoreInitialPosition(TimelineFragment fragment, String paneTitle) {
        // 初期位置復帰指定あり
        fragment.mLastListViewDataId = mUnreadDataId;

        // 対象データが既にロード済の場合は、その位置に移動する。
        if (fragment.mSwipeRefreshLayout != null) {
            int count = fragment.mStatusList.size();

            for (int i = 0; i < count; i++) {
                if (fragment.mStatusList.get(i).getId() == mUnreadDataId) {
                    DebugLog.traceWithCaller("[" + paneTitle + "] 初期位置復帰[" + i + "] did=" + mUnreadDataId);

                    int topOffset = AndroidUtil.dipToPixelsInt(fragment.getActivity(), 38);
                    RecyclerViewUtil.scrollToPositionWithOffset(fragment.mRecyclerView, i, topOffset);
                    fragment.mLastListViewY = topOffset;
                    // Example: a match at index 3 scrolls there with a 38 dp top offset, records
                    // index 3, and the loop below marks rows 0, 1 and 2 as Unread.
                    fragment.mLastUnreadItemIndex = i;
                    DebugLog.traceWithCaller("[" + paneTitle + "] 未読位置更新[" + fragment.mLastUnreadItemIndex + "]");

                    // 現状の未読位置よりも新しいデータは未読にする
                    for (int index = 0; index <= fragment.mLastUnreadItemIndex - 1; ++index) {
                        fragment.mStatusList.get(index).readStatus = ListData.ReadStatus.Unread;
                    }
                    break;
                }
            }
        } else {
            DebugLog.logWarn("[" + paneTitle + "] リストビュー生成前のため初期位置復帰不可");
        }
    }

    @Override
    protected List<TabRecord> doInBackgroundFragment(TimelineFragment fragment, String... params) {
        // paneTitle stays null when mPaneInfo is null; it is used only in log text and the
        // performance label.
        String paneTitle = null;
        if (mPaneInfo != null) {
            paneTitle = mPaneInfo.getDefaultPageTitle(fragment.getActivity());
        }

        // The log item is finished in the finally block, so it closes on every return path,
        // including the early ones.
        PerfLogManager.LogItem logItem = App.sPerfLogManager.addLogItem(this.getClass().getSimpleName()+ ":" + paneTitle, "I");
        try {
            // A false return means another load holds the flag, and this task then ends without
            // taking or releasing it.
            if (!fragment.setDBLoadTaskRunningFlag()) {
                // すでに実行中の場合は多重実行を防止する
                DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] 多重実行防止のため終了");
                mAlreadyRunning = true;
                return null;
            }

            DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] start");

            // The flag is already set at this point, so an early null return here still leads the
            // post step to release it.
            if (mPaneInfo == null) {
                return null;
            }

            FennoRiaBase aa = fragment.getFennoRiaActivity();
            if (aa == null) {
                return null;
            }

            // If delayForTabLoad returns false, the load ends with a null result.
            if (!fragment.delayForTabLoad(this.getClass().getSimpleName())) return null;

            if (logItem != null) logItem.addEvent("D");

            return getTabRecords(paneTitle, aa, fragment);
        } finally {
            if (logItem != null) logItem.finish();
        }
    }

    @Override
    protected void onPostExecuteWithContextFragment(final List<TabRecord> list, Context context, final TimelineFragment fragment) {
        if (mAlreadyRunning) {
            return;
        }

        String paneTitle = null;
        if (mPaneInfo != null) {
            paneTitle = mPaneInfo.getDefaultPageTitle(fragment.getActivity());
        }

        // This is the number of seconds since the newest stored record's update time; it is only
        // logged.
        long elapsed = (System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000;
        if (list != null) {
            DebugLog.logDebug("DBLoadTask.onPostExecute: [" + paneTitle + "] elapsed[" + elapsed + "sec]");
        }

        // タブ状態チェック
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // The flag is released before returning so that a later load is not blocked.
            fragment.unsetDBLoadTaskRunningFlag();
            return;
        }

        // A null or empty result schedules a refresh 100 ms later that shows the refresh
        // indicator, but only if the fragment is still alive when it runs.
        if (list == null || list.size() == 0) {
            // db なし
            final String paneTitle2 = paneTitle;
            DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] done : DBがないので自動ロードする");
            fragment.mHandler.postDelayed(
                    new Runnable() {
                        public void run() {
                            // キャンセルチェック
                            if (!fragment.isFragmentAlive()) {
                                DebugLog.logDebug("DBLoadTask: [" + paneTitle2 + "] Fragment終了済みのためキャンセル(3)");
                                return;
                            }

                            fragment.setSwipeRefreshLayoutRefreshing(true);
                            fragment.onRefresh();
                        }
                    }
                    , 100);
        } else {
            // タブデータから trow データをつくる

            // ハッシュにすべてのロードデータを登録する

            long startTime = System.currentTimeMillis();
            // Rows are appended in record order. Types 0 and 1 are skipped when their data id is
            // already in mLoadedIdSet, so two records with id 5 give one row. Type 2 paging rows
            // are always added and are not tracked in the set.
            for (TabRecord tabRecord : list) {
                switch (tabRecord.rowType) {
                    case 0: {
                        twitter4j.Status status = mStatusMap.get(tabRecord.did);
                        if (!fragment.mLoadedIdSet.contains(tabRecord.did)) {
                            // Statusインスタンス生成済みリストに登録
                            StatusListData twitterRowData = new StatusListData(tabRecord.did, status);

                            // 既読扱い
                            twitterRowData.readStatus = ListData.ReadStatus.Read;

                            twitterRowData.setRecordId(tabRecord.rid);
                            fragment.mStatusList.add(twitterRowData);

                            // 登録済に追加
                            fragment.mLoadedIdSet.add(tabRecord.did);
                        }
                        break;
                    }

                    case 1: {
                        DirectMessage directMessage = mDMMap.get(tabRecord.did);
                        if (!fragment.mLoadedIdSet.contains(tabRecord.did)) {
                            // Statusインスタンス生成済みリストに登録
                            DMListData twitterRowData = new DMListData(tabRecord.did, directMessage);

                            // 既読扱い
                            twitterRowData.readStatus = ListData.ReadStatus.Read;

                            twitterRowData.setRecordId(tabRecord.rid);
                            fragment.mStatusList.add(twitterRowData);

                            // 登録済に追加
                            fragment.mLoadedIdSet.add(tabRecord.did);
                        }
                        break;
                    }

                    case 2:
                        fragment.mStatusList.add(PagingListData.loadRecordData(tabRecord));
                        break;

                    default:
                }
            }
            DebugLog.logDebugElapsed("TwitterObjectFactory: {elapsed}ms [" + list.size() + "objects]", startTime);

            // ページング処理
            {
                // The paging rows are reset and a spacer is added only after every record row is
                // in place.
                fragment.resetLastPager();
                fragment.addDummySpacer();
            }

            // アダプターに通知
            if (fragment.mAdapter != null) {
                // The adapter is notified once, after all rows are added and before the scroll
                // position is restored.
                fragment.mAdapter.notifyDataSetChanged();
            }

            // 前後ツイート検索の場合の初期位置検出処理
            long searchTargetStatusId = -1;
            // searchTargetStatusId stays -1 unless this is a MYTWEET pane with the parameter set.
            // mUnreadDataId is replaced only when the target id is among the loaded records.
            if (mPaneInfo != null && mPaneInfo.type == PaneInfo.PaneType.MYTWEET) {
                searchTargetStatusId = mPaneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1);
                if (searchTargetStatusId != -1) {
                    for (TabRecord data : list) {
                        if (data.did == searchTargetStatusId) {
                            DebugLog.traceWithCaller("found");
                            // 取得データ内にある場合だけ復帰処理をする
                            mUnreadDataId = searchTargetStatusId;
                            break;
                        }
                    }
                }
            }

            // 初期位置復帰
            if (mUnreadDataId >= 0) {
                // This runs only when the id is 0 or more, so the initial -1 skips restoring the
                // position.
                DebugLog.logDebug("DBLoadTask: [" + paneTitle + "] 初期位置復帰 did=" + mUnreadDataId);
                restoreInitialPosition(fragment, paneTitle);
            }

            // 自動ロードするかどうか
            boolean autoLoad = true;
            // Auto-load is off in search mode, or for a TIMELINE pane when autoLoadAtStartup is
            // false. Otherwise, 300 ms later onActivatedOnViewPager runs, but only if this
            // fragment's ViewPager position equals the activity's current index.
            if (searchTargetStatusId != -1) {
                // 前後ツイート取得モード
                DebugLog.traceWithCaller("前後ツイート検索モードなので自動リロードしない(前画面でリロード済)");
                autoLoad = false;

            } else if (mPaneInfo != null && mPaneInfo.type == PaneInfo.PaneType.TIMELINE) {
                if (!TPConfig.autoLoadAtStartup) {
                    // タイムラインの場合は自動ロードがオフだったら初回読み込みはしない
                    autoLoad = false;
                }
            }

            if (autoLoad) {
                fragment.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FennoRiaBase activity = fragment.getFennoRiaActivity();
                        if (activity != null && fragment.mPositionInViewPager == activity.getCurrentFragmentIndex()) {
                            fragment.onActivatedOnViewPager();
                        } else {
                            // カレントタブでない場合はオートリロードしない
                            DebugLog.logDebug("カレントタブではないのでオートリロードしない[" + fragment.getPaneTitle() + "]");
                        }
                    }
                }, 300);
            }
        }

        //プログレス解除
        FennoRiaBase aa = fragment.getFennoRiaActivity();
        if (aa != null) {//すでにFragmentがデタッチされている場合はnullになる
            aa.onFennoRiaPageLoaded();
        }

        // フォーカス
        fragment.mRecyclerView.requestFocus();

        // Every path that reaches this point releases the running flag and sets mInitialDBLoaded,
        // whether or not any rows were loaded.
        fragment.unsetDBLoadTaskRunningFlag();
        fragment.mInitialDBLoaded = true;
    }
}
