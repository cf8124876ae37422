/*
 * Loads one direct-message conversation for a MessageThreadFragment from the local database and
 * puts it on screen. The background step first takes the fragment's DB-load running flag so that
 * two loads cannot overlap, then waits through delayForTabLoad. getTabRecords resolves the
 * received and sent DM tab ids, reads the conversation for the pane's USER_ID, loads the users and
 * preloads raw DirectMessage objects into mDMMap. On the UI thread,
 * onPostExecuteWithContextFragment rebuilds the fragment's list from those records, redraws it,
 * scrolls to the newest end, releases the flag only if this task holds it, and marks the initial
 * load as done.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MessageDBUtil;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.TabRecord;
import com.fennoria.debug.Stats;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.MessageThreadFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.util.MyTwitterAsyncTaskFragment;
import com.fennoria.util.PerfLogManager;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.Twitter4JUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;

/**
 * メッセージスレッド用タブレコード非同期ロードタスク
 */
public class DBLoadTaskForMessageThread extends MyTwitterAsyncTaskFragment<String, Void, List<TabRecord>, MessageThreadFragment> {

    /**
     * DirectMessage objects keyed by did, written on the background thread and read in
     * onPostExecute; a record with no entry here gives a ThreadData whose message is null.
     */
    @SuppressLint("UseSparseArrays")
	final HashMap<Long, DirectMessage> mDMMap = new HashMap<>();

    /**
     * Supplies USER_ID (-1 when absent), the tab key and the page title; when it is null the
     * background step returns null right after taking the flag.
     */
    private final PaneInfo mPaneInfo;

    /**
     * True once this task has taken the fragment's running flag, so that only the holder
     * releases it.
     */
    private boolean mRunningFlagAcquired = false;

    public DBLoadTaskForMessageThread(MessageThreadFragment fragment, Context context, PaneInfo pane) {
		super(fragment);

        mPaneInfo = pane;
    }

	/**
	 * Runs on the background thread and returns null if the fragment dies during loading; the
	 * access counter goes up before the try and the closed count in finally, so each access is
	 * paired even on an exception or an early return.
	 */
	private List<TabRecord> getTabRecords(String debugTag, FennoRiaBase activity, MessageThreadFragment fragment) {
        long startDrawMillis = System.currentTimeMillis();
        Stats.sDBAccessingCount++;
		try {
		    // 対象タブIDを取得する
		    SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
		    // Received and sent messages live under separate tabs, created if missing, and both
		    // ids go to getMessageThread so the conversation holds both directions.
		    long tabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
		    long sentTabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");

		    // DB読み込み
            List<TabRecord> tabRecordList = MessageDBUtil.getMessageThread(mContextRef.get(), tabId, sentTabId,
                                mPaneInfo.getParamAsLong("USER_ID", -1L),
                                TPConfig.showNewMessageFromBottom);
            // Loads user data for the account and the conversation partner; this can be slow,
            // which is why liveness is checked only after it.
            Twitter4JUtil.loadDMUsers(AccountUtil.getTwitterInstance(activity, fragment.mTabAccountId), fragment.mTabAccountId, mPaneInfo.getParamAsLong("USER_ID", -1L));
            DebugLog.logDebugElapsed("DBLoadTaskForMessageThread: [" + debugTag + "] loaded tab records, elapsed[" + "{elapsed}ms" + "]", startDrawMillis);

		    // A null result still reaches onPostExecute, which then releases the flag or reports
		    // "no DB" without touching the list.
		    if (fragment.isFragmentAlive() == false) {
		        // Fragment終了済みのためキャンセル
		        DebugLog.logDebug("DBLoadTaskForMessageThread: [" + debugTag + "] Fragment終了済みのためキャンセル");
		        return null;
		    }
		    
		    // 先頭N件について生データをロードしておく
		    final int viewPagerLoadCount = 0;
		    // Raw data is fetched only for the did values returned here, and only when there is at
		    // least one.
		    ArrayList<Long> didList = RawDataUtil.getDidOfFirstNItem(tabRecordList, viewPagerLoadCount);
		    if (didList.size() > 0) {
	            final int rawDataType = 1;
	            int loadedCount = RawDataUtil.loadRawDataToMap(activity, rawDataType, didList, null, mDMMap);
	            DebugLog.logDebugElapsed("DBLoadTask: [" + debugTag + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + loadedCount + "items] elapsed[" + "{elapsed}ms" + "]", startDrawMillis);
		    }

		    // Checked again because the raw data load may have outlasted the fragment.
		    if (fragment.isFragmentAlive() == false) {
		        // Fragment終了済みのためキャンセル
		        DebugLog.logDebug("DBLoadTask: [" + debugTag + "] Fragment終了済みのためキャンセル");
		        return null;
		    }

            DebugLog.logDebugElapsed("DBLoadTaskForMessageThread: [" + debugTag + "] loaded [" + mPaneInfo.getTabKey() + "] [" + tabRecordList.size() + "items] elapsed[" + "{elapsed}ms" + "]", startDrawMillis);
            return tabRecordList;
		}finally {
		    Stats.incClosedDBAccessCount();
        }
	}

	/**
	 * Every return after the flag is taken leaves the flag set; onPostExecute releases it, guided
	 * by mRunningFlagAcquired.
	 */
	@Override
	protected List<TabRecord> doInBackgroundFragment(final MessageThreadFragment fragment, String... params) {

        // Used only for logs and the perf entry, so a null pane yields a null tag rather than a
        // failure.
        String debugTag = mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(fragment.getActivity());

        PerfLogManager.LogItem li = App.sPerfLogManager.addLogItem(getClass().getSimpleName() + ":" + debugTag, "I");

        try {
            if (!fragment.setDBLoadTaskRunningFlag()) {
                DebugLog.logDebug("DBLoadTaskForMessageThread: [" + debugTag + "] 多重実行防止のため終了");
                return null;
            }

            // Set only after a successful take, so a task that lost the race never clears another
            // task's flag.
            mRunningFlagAcquired = true;

            DebugLog.logDebug("DBLoadTaskForMessageThread: [" + debugTag + "] start");

            if (mPaneInfo == null) {
                return null;
            }

            FennoRiaBase activity = fragment.getFennoRiaActivity();
            if (activity == null) {
                // すでに終了済み
                return null;
            }

            // A false result cancels this load and returns null.
            if (fragment.delayForTabLoad(this.getClass().getSimpleName()) == false) {
                return null;
            }

            // The "D" event marks that the delay has passed; li can be null, and finish runs in
            // finally on every exit path.
            if (li != null) {
                li.addEvent("D");
            }

            return getTabRecords(debugTag, activity, fragment);

        } finally {
            if (li != null) {
                li.finish();
            }
        }
	}
	
	@Override
	protected void onPostExecuteWithContextFragment(final List<TabRecord> tabRecordList, Context context, final MessageThreadFragment fragment) {

        final String debugTag = mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(fragment.getActivity());

        // Whole seconds since the fragment's last load, used only in the log below.
        long elapsed = (System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000;
        if (tabRecordList != null) {
		    DebugLog.logDebug("DBLoadTaskForMessageThread.onPostExecute: [" + debugTag + "] elapsed[" + elapsed + "sec]");
		}

        // On a dead fragment or a changed account the list and mInitialDBLoaded are left
        // untouched; the only work is releasing a flag this task holds.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            if (mRunningFlagAcquired) {
                fragment.unsetDBLoadTaskRunningFlag();
            }
            return;
        }

		// An empty list is handled like null: a warning is logged and the current list stays as it
		// is.
		if (tabRecordList != null && tabRecordList.size() != 0){
		    long t1 = System.currentTimeMillis();

			// 編集対象を念のためクリア
	        fragment.mStatusList.clear();
            fragment.mLoadedIdSet.clear();

            // タブレコードからデータをロードしてリストに追加
	        for (TabRecord rec : tabRecordList) {
	            final DirectMessage event = mDMMap.get(rec.did);

                // A did that occurs more than once is kept only at its first position.
                if (fragment.mLoadedIdSet.contains(rec.did)) {
                    // すでに追加済みなので無視する
                } else {
                    ThreadData o = new ThreadData(rec.did, event);
                    // Everything loaded at startup counts as read.
                    o.readStatus = ListData.ReadStatus.Read; // 起動時は全て既読として扱う
                    fragment.mStatusList.add(o);
                    fragment.mLoadedIdSet.add(rec.did);
                }
			}

		    DebugLog.logDebugElapsed("TwitterObjectFactory: " + "{elapsed}" + "ms [" + tabRecordList.size() + "objects]", t1);

		    fragment.addDummySpacer(2.0);

			// 全画面一括再描画
            if (fragment.mAdapter != null) {
			    fragment.mAdapter.notifyDataSetChanged();
			}

            // スクロールを表示下端or上端へセットする
            if (fragment.mSwipeRefreshLayout != null) {
                // 下から or 上から
                if (TPConfig.showNewMessageFromBottom) {
                    // When newest is at the bottom, scroll to the last entry of mStatusList (10
                    // entries gives position 9); otherwise scroll to the top.
                    RecyclerViewUtil.scrollToPositionWithOffset(fragment.mRecyclerView, fragment.mStatusList.size() - 1, 0);
                } else {
                    RecyclerViewUtil.scrollToPositionWithOffset(fragment.mRecyclerView, 0, 0);
                }

            }
		}else{
			DebugLog.logWarn("DBLoadTaskForMessageThread: [" + debugTag + "] done : DBがない");
		}

        FennoRiaBase activity = fragment.getFennoRiaActivity();
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }

        // The flag is released only by its holder, after the list and page-loaded callback are
        // done.
        if (mRunningFlagAcquired) {
            fragment.unsetDBLoadTaskRunningFlag();
        }

        // Set even when nothing was loaded, so the initial load counts as finished.
        fragment.mInitialDBLoaded = true;
	}
}
