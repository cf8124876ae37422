/*
 * Merges a freshly fetched batch of tweets or direct messages into the owning TimelineFragment's
 * mStatusList, then repairs the pagers, the bottom spacer, the adapter and the scroll position.
 * reflectNewDataToList drives the sequence: it strips the trailing spacer and pager, asks
 * findInsertPos where the batch belongs, inserts only unseen ids through insertResult, and then
 * lets updatePager remove the pressed pager and decide whether a gap pager is needed.
 * mSkippedCount and mGapRequest are reset in each call and written by the helpers, so the helpers
 * only give meaningful results when run in that order inside the synchronized entry method.
 * mLoadedIdSet gets every inserted id, which is how duplicates are skipped across calls.
 */
package com.fennoria.ui.fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;

import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PagingListData;
import com.fennoria.ui.fragments.data.QueryListData;
import com.fennoria.ui.fragments.data.StatusListData;

import java.util.List;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.Status;
import twitter4j.DirectMessage;

public class NewDataReflector {
    private TimelineFragment mFragment;
    /**
     * Cleared at the start of each reflect call and set by updatePager when rows remain below the
     * inserted block after a maxId fetch; it selects the scroll and unread handling afterwards.
     */
    private boolean mGapRequest;
    /**
     * Counts batch items dropped by insertResult because their id was already in mLoadedIdSet;
     * reset to 0 just before insertResult and handed to updatePager.
     */
    private int mSkippedCount;

    public NewDataReflector(TimelineFragment fragment) {
        super();
        mFragment = fragment;
    }

    /**
     * 挿入先のIndexを求める。
     * @param newDataList (ステータスリストとDMリストがある)
     * @return 挿入すべき位置のIndex
     */
    private int findInsertPos(List<?> newDataList) {
        // An empty batch, or one whose first item is neither Status nor DirectMessage, gives position 0.
        int resultPos = 0;
        if (newDataList.size() > 0) {
            Object obj = newDataList.get(0);
            int currentListSize = mFragment.mStatusList.size();
            // Statuses are placed by id and direct messages by creation time, because each kind is
            // ordered differently in the list.
            if (obj instanceof Status) {
                // Status

                Status status = (Status)obj;
                long foundId = status.getId();
                // If the head of the batch is already loaded, the anchor moves to the first unseen
                // status, e.g. batch [105,104,103] with 105 loaded anchors on 104; if every status
                // is loaded, the first id stays as anchor.
                if (mFragment.mLoadedIdSet.contains(foundId)) {
                    DebugLog.logDebug("reflectNewDataToList: searching new data");
                    for (int i = 1; i < newDataList.size(); i++) {
                        Object o = newDataList.get(i);
                        if (o instanceof Status) {
                            Status newStatus = (Status)o;
                            if (!mFragment.mLoadedIdSet.contains(newStatus.getId())) {
                                // 見つけた
                                foundId = newStatus.getId();
                                DebugLog.logDebug("reflectNewDataToList: found new data[" + foundId + "]");
                                break;
                            }
                        }
                    }
                }
                DebugLog.logDebug("reflectNewDataToList: first result id[" + foundId + "]");
                // データを差し込む位置を求める（見つからなければ末尾）
                resultPos = currentListSize;
                // Takes the first STATUS row whose id is at or below the anchor, skipping rows
                // with id -1; e.g. list ids [110,100,90] with anchor 104 gives position 1.
                for (int i = 0; i < currentListSize; i++) {
                    ListData data = mFragment.mStatusList.get(i);
                    if (data.type == ListData.Type.STATUS) {
                        long listStatusId = data.getId();
                        if (listStatusId != -1L && listStatusId <= foundId) {
                            // この位置に入れる
                            resultPos = i;
                            DebugLog.logDebug("reflectNewDataToList: resolved insert pos[" + i + "]");
                            break;
                        }
                    }
                }
            }
            // Only the first message of the batch is compared, against the first DM row created at
            // or before it; getDM needs the activity.
            if (obj instanceof DirectMessage) {
                // DM
                DirectMessage firstDmInResultList = (DirectMessage)obj;

                // データを差し込む位置を求める（見つからなければ末尾）
                resultPos = currentListSize;
                for (int i = 0; i < currentListSize; i++) {
                    ListData data = mFragment.mStatusList.get(i);
                    if (data.type == ListData.Type.DM) {
                        DirectMessage listDm = data.as(DMListData.class)
                                .getDM(mFragment.getActivity());
                        if (listDm.getCreatedAt().getTime() <= firstDmInResultList
                                .getCreatedAt().getTime()) {
                            // この位置にいれる
                            resultPos = i;
                            DebugLog.logDebug("reflectNewDataToList: resolved insert pos[" + i + "]");
                            break;
                        }
                    }
                }
            }
        }
        return resultPos;
    }

    /**
     * newDataListをmStatusListに挿入する。読み込み済みのデータは排除する。
     * @param newDataList
     * @param insertToPos
     * @return count of added new datum
     */
    private int insertResult(List<?> newDataList, int insertToPos) {
        int addedNewItemsCount = 0; // 実際に登録した新たなデータ数のカウント

        if (newDataList.size() > 0) {
            Object obj = newDataList.get(0);

            // status 処理
            if (obj instanceof Status) {

                @SuppressWarnings("unchecked")
                List<Status> newStatuses = (List<Status>)newDataList;
                addedNewItemsCount = 0;
                // The unchecked cast assumes every element has the type of the first. Kept items
                // are inserted at insertToPos plus the running count, so they form one block in
                // batch order: insertToPos 3 with [A(dup),B,C] puts B at 3 and C at 4, returns 2
                // and adds 1 to mSkippedCount.
                for (Status status : newStatuses) {
                    if (mFragment.mLoadedIdSet.contains(status.getId())) {
                        DebugLog.logDebug("reflectNewDataToList: 重複[" + status.getText()
                                + "][" + status.getId() + "]");
                        mSkippedCount++;
                    } else {
                        mFragment.mStatusList.add(insertToPos + addedNewItemsCount,
                                new StatusListData(status.getId(),
                                        status));
                        // Recording the id here keeps later batches, and later items of this
                        // batch, from inserting the same status twice.
                        mFragment.mLoadedIdSet.add(status.getId());

                        addedNewItemsCount++;
                    }
                }
            }

            // dm 処理
            if (obj instanceof DirectMessage) {
                @SuppressWarnings("unchecked")
                List<DirectMessage> newDms = (List<DirectMessage>)newDataList;
                for (DirectMessage dm : newDms) {
                    if (mFragment.mLoadedIdSet.contains(dm.getId())) {
                        DebugLog.logDebug("reflectNewDataToList: 重複[" + dm.getId() + "]");
                        mSkippedCount++;
                    } else {
                        mFragment.mStatusList.add(insertToPos + addedNewItemsCount, new DMListData(dm));
                        // DM ids share mLoadedIdSet with status ids.
                        mFragment.mLoadedIdSet.add(dm.getId());

                        addedNewItemsCount++;
                    }
                }
            }
        }
        return addedNewItemsCount;
    }

    /**
     * 指定されたPaginingのリストデータを削除する。
     * @param paging
     * @param lastPos
     * @param insertPos
     * @return 新しい位置
     */
    private int removeSelectedPager(Paging paging, int lastPos, int insertPos) {
        int newLastPos = lastPos;
        int currentListSize = mFragment.mStatusList.size();

        // 押下したページャを探す
        for (int i = Math.max(insertPos - 5, 0); i < currentListSize; i++) {
            ListData data = mFragment.mStatusList.get(i);
            if (data.type == ListData.Type.PAGER
                    && data.as(PagingListData.class).paging == paging) {
                DebugLog.traceWithCaller("押下したページャの削除, id[" + data.getId() + "]");
                mFragment.mStatusList.remove(i);
                // lastPos is shifted down by one to account for the removed row.
                newLastPos--;

                // DBから削除
                long dbRecordId = data.getRecordId();
                FragmentActivity activity = mFragment.getActivity();
                // A record id of -1 means the pager has no database row; the delete is also
                // skipped once the fragment has lost its activity.
                if (dbRecordId != -1L && activity != null) {
                    Stats.sDBAccessingCount++;
                    MyDatabaseUtil.deleteTabRecord(MyDatabaseUtil.getWritableDatabaseWithRetry(activity), dbRecordId);
                    Stats.incClosedDBAccessCount();
                }

                break;
            }
        }

        return newLastPos;
    }

    /**
     * 指定されたPaginingのリストデータを更新する（重複検出など）。
     * @param paging
     * @param lastPos
     * @param insertPos
     * @param newItemCount
     * @return 新しい位置
     */
    private int updatePager(Paging paging, int lastPos, int insertPos, int newItemCount) {
        int newLastPos = lastPos;

        // ページャの作成・移動処理

        // 全件取得数+1で取れた場合のみ重複が含まれているはず
        boolean existDuplicatedItem = false;
        // Duplicate detection is active only when the request asked for one more than the
        // configured count, e.g. setting 200 with a count of 201.
        if (paging.getCount() == TPConfig.getTweetGetCount(mFragment.getActivity()) + 1) {
            existDuplicatedItem = true;
        }
        DebugLog.logDebug("reflectNewDataToList[{elapsed}ms]: update pager: 重複検出["
                + (existDuplicatedItem ? "有効" : "無効") + "]");

        long sinceId = paging.getSinceId();
        long maxId = paging.getMaxId();

        // -1 means the id was not set on the Paging: neither set is a plain reload, maxId alone
        // fetches older data or a gap, and sinceId alone fetches newer data.
        if (sinceId == -1L) {
            if (maxId == -1L) {
                // リロード
                DebugLog.logDebug("reflectNewDataToList: update pager: type=初期ロード");
            } else {
                // 過去データ取得、またはギャップ取得

                // 引数のページャーを削除
                DebugLog.logDebug("reflectNewDataToList: update pager: type=「過去データ取得」または「ギャップ取得」");
                newLastPos = removeSelectedPager(paging, newLastPos, insertPos);

                // 挿入したデータの後ろにまだデータがあればギャップ取得とみなす
                if (mFragment.mStatusList.size() > newLastPos + 1) {
                    mGapRequest = true;
                }

                // スキップ数が1以下で重複検出が有効ならページャを挿入する
                if (newItemCount <= 1 && existDuplicatedItem) {
                    mFragment.insertBetweenPaging(newLastPos);
                }
            }
        } else if (maxId == -1L) {
            // 上部に未取得分がある
            DebugLog.logDebug("reflectNewDataToList: update pager: type=「継続データの取得」");

            // スキップがなく重複検出が有効ならページャを挿入する
            if (newItemCount == 0 && existDuplicatedItem) {
                mFragment.insertBetweenPaging(newLastPos);
            }
        } else {
            // 想定外
            DebugLog.logWarn("reflectNewDataToList: invalid pager");
        }
        return newLastPos;
    }

    /**
     * Steps run in a fixed order: capture scroll, drop old spacer and pager, find the position,
     * insert, update pagers, add the query marker or bottom pager, restore the spacer, notify the
     * adapter, scroll, then update the unread index.
     */
    public synchronized void reflectNewDataToList(final List<?> newDataList, // 取得したデータ
            Paging paging, // 最後のpaging
            Query query) { // 現在のquery

        // 取得データの反映
        if (this.mFragment.mAdapter == null) {
            DebugLog.logWarn("reflectNewDataToList: mAdapter is null");
            return;
        }
        // A null list means the fetch failed, so pagers leave their loading state and the list is
        // left alone.
        if (newDataList == null) {
            // 全てのページャをRETRYに設定しなおす
            this.mFragment.setAllPagerObjectsNotLoading(ListData.Type.PAGER);
            return;
        }

        // スクロールの記録
        RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(this.mFragment.mRecyclerView);

        long start = System.currentTimeMillis();

        // 前回のダミーのダミースペーサとページャを削除
        this.mFragment.removeLastDummySpacerAndPager();
        DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: remove last pager", start);

        // 取得結果の情報
        int insertPos = 0;
        {
            insertPos = findInsertPos(newDataList);

            DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: insert pos["
                    + insertPos + "]", start);
        }

        // True when the batch lands at the very end, i.e. older data is appended at the bottom.
        boolean updateView = mFragment.mStatusList.size() == insertPos;
        mSkippedCount = 0;
        int newItemCount = insertResult(newDataList, insertPos);

        // データの挿入が終わった位置
        int lastPos = insertPos + newItemCount;

        DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: loaded, new["
                + newDataList.size() + "] size[" + mFragment.mStatusList.size()
                + "] skiped[" + mSkippedCount + "]", start);

        // スクロール先の設定
        mGapRequest = false;

        // ギャップ要求かどうかを求める
        if (paging != null) {
            // updatePager may lower lastPos by one when it removes the pressed pager.
            lastPos = updatePager(paging, lastPos, insertPos, mSkippedCount);
        }

        // 検索結果を表す要素をセット
        if (this.mFragment.mPaneInfo.type == PaneInfo.PaneType.SEARCH) {
            if (query != null) {
                this.mFragment.mStatusList.add(new QueryListData(query));
            }
        } else {
            if (paging == null) {
                DebugLog.logDebug("ページャ生成処理スキップ");
                // さらに読み込むボタンは不要
            } else if (updateView && paging.getSinceId() == -1 && paging.getMaxId() != -1
                    && newDataList.size() < paging.getCount() - 1) {
                // 末尾への追加で取得件数が不足している場合は最後まで読み込んだとみなしてページャを作らない
                DebugLog.logDebug("末尾への追加で件数が足りないのでページャを作らない result["
                        + newDataList.size() + "], request-count[" + paging.getCount() + "]");
                // Example: count 201 with 150 results is below 200, so the end of the older data
                // is assumed and no bottom pager is made.
                this.mFragment.removeLastDummySpacerAndPager();
            } else if (paging.getSinceId() == -1 && paging.getMaxId() == -1
                    && newDataList.size() < paging.getCount() - 1) {
                // 通常ロードで取得件数不足なら最後のページャを作らない
                DebugLog.logDebug("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない");
                this.mFragment.removeLastDummySpacerAndPager();
            } else {
                DebugLog.logDebug("ページャ再生成");
                // Every other case with a Paging gets its bottom pager recreated.
                this.mFragment.resetLastPager();
            }
        }

        DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: paging updated", start);

        // 最下部のダミースペーサを復活
        this.mFragment.addDummySpacer();
        DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: added dummy spacer", start);

        if (this.mFragment.mAdapter != null) {
            DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: notify", start);
            this.mFragment.mAdapter.notifyDataSetChanged();
        } else {
            DebugLog.logWarnElapsed("reflectNewDataToList[{elapsed}ms]: mAdapter is null", start);
        }

        // リストの再描画後にスクロール設定
        FennoRiaBase fennoRia = this.mFragment.getFennoRiaActivity();
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)this.mFragment.mRecyclerView
                .getLayoutManager();
        if (mGapRequest) {
            // ギャップを取得した場合
            if (TPConfig.getScrollPosAfterAcquiredGapTweets(this.mFragment.getActivity()) == 2) {
                // ギャップ取得後の新しいデータの最後の位置が見えるようにする
                int scrollIndex = lastPos - 1;
                // The row after the last inserted item is lastPos, so lastPos - 1 is the last new
                // row, shown 38dp below the top.
                int offsetPx = AndroidUtil.dipToPixelsInt(this.mFragment.getActivity(), 38);
                linearLayoutManager.scrollToPositionWithOffset(scrollIndex, offsetPx);
                DebugLog.logDebugElapsed(
                        "reflectNewDataToList[{elapsed}ms]: gap, moved to last pos in new tweets["
                                + scrollIndex + "][" + offsetPx + "]", start);
            } else {
                // 現在の表示位置を復元
                RecyclerViewUtil.restoreScrollPos(fennoRia, this.mFragment.mRecyclerView,
                        scrollInfo);
                DebugLog.logDebugElapsed(
                        "reflectNewDataToList[{elapsed}ms]: gap, restored scroll pos", start);
            }
        } else {
            // maxId -1 means the newest data was requested, either a plain reload or a sinceId
            // fetch.
            if (paging != null && paging.getMaxId() == -1) {
                // 一番上のデータをリクエストした場合の処理
                // - 単純リロード（パラメータ未指定）
                // - 上側（未取得）データの取得

                if (TPConfig.getScrollPosAfterAcquiredNewTweets(this.mFragment.getActivity()) == 2) {
                    // 現在の表示位置を復元
                    RecyclerViewUtil.restoreScrollPos(fennoRia, this.mFragment.mRecyclerView,
                            scrollInfo);
                    DebugLog.logDebugElapsed(
                            "reflectNewDataToList[{elapsed}ms]: 単純リロードまたは上側データ取得, "
                                    + "restored scroll pos", start);
                } else {
                    // 新しいデータの挿入位置へ移動する
                    linearLayoutManager.scrollToPositionWithOffset(insertPos, 0);
                    DebugLog.logDebugElapsed(
                            "reflectNewDataToList[{elapsed}ms]: 新着データ取得, moved[" + insertPos
                                    + "]", start);
                }
            } else {
                // 現在の表示位置を復元
                RecyclerViewUtil.restoreScrollPos(fennoRia, this.mFragment.mRecyclerView,
                        scrollInfo);
                DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: restored scroll pos",
                        start);
            }
        }

        // 最下部以外のデータ挿入の場合は未読に設定する
        if (paging != null) {
            long sinceId = paging.getSinceId();
            // && binds tighter than ||, so this reads maxId -1, or sinceId -1 together with a gap
            // fetch; bottom appends without a gap leave the unread index as it is.
            if (paging.getMaxId() == -1 || sinceId == -1 && mGapRequest) {
                // 未読位置を更新
                this.mFragment.mLastUnreadItemIndex = lastPos;
                DebugLog.logDebugElapsed("reflectNewDataToList[{elapsed}ms]: 未読位置更新["
                        + this.mFragment.mLastUnreadItemIndex + "]", start);
                if (fennoRia != null) {
                    fennoRia.onFennoRiaPageLoaded();
                }
            }
        }
    }
}
