/*
 * Loads the list of DM conversations for a MessageThreadListFragment from the local database. The
 * background step takes the fragment's DB-load running flag, waits through delayForTabLoad,
 * resolves the received and sent DM tab ids, deletes legacy rows whose target_user_id is NULL,
 * reads one item per conversation and loads the users for every partner plus the account. On the
 * UI thread, a non-empty result goes to the fragment through reflectNewDataToList together with
 * mDMMap. After 300 ms that case calls onActivatedOnViewPager, but only if this fragment is the
 * current pager page. An empty or null result instead starts a network refresh after 100 ms. Only
 * a task that took the flag updates the fragment or releases the flag.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MessageDBUtil;
import com.fennoria.db.MessageThreadItem;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.MessageThreadListFragment;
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
 * メッセージスレッド一覧用タブレコード非同期ロードタスク
 */
public class DBLoadTaskForMessageThreadList extends MyTwitterAsyncTaskFragment<String, Void, List<MessageThreadItem>, MessageThreadListFragment> {

    /**
     * Raw DirectMessage objects keyed by did, filled in the background and handed to
     * reflectNewDataToList on the UI thread.
     */
    @SuppressLint("UseSparseArrays")
	final HashMap<Long, DirectMessage> mDMMap = new HashMap<>();

    private final PaneInfo mPaneInfo;

    /**
     * Volatile because it is written on the background thread and read on the UI thread.
     */
    private volatile boolean mOwnsRunningFlag;

    public DBLoadTaskForMessageThreadList(MessageThreadListFragment fragment, Context context, PaneInfo pane) {
		super(fragment);

        mPaneInfo = pane;
    }

    /**
	 * 旧DM取得データの削除
	 *
	 * target_user_id が NULL の tab_record を削除する。
	 */
	private void deleteOldDMRecordsForMigration(SQLiteDatabase db, long tabId, long sentTabId, MessageThreadListFragment fragment) {
	    DebugLog.logDebug("DBLoadTaskForMessageThreadList.deleteOldDMRecords: start");

	    // An account id of 0 skips the cleanup entirely.
	    if (fragment.mTabAccountId == 0) {
            return;
        }

	    // 受信DM
	    {
            // Counts first and deletes only when the count is positive; the tab id is bound as a
            // String for the query and as an Object for execSQL.
            int oldDmCount = SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=? AND target_user_id IS NULL",
                                                    new String[]{"" + tabId}, 0);
            DebugLog.logDebug("DBLoadTaskForMessageThreadList.deleteOldDMRecords: null records on DM[" + oldDmCount + "]");
            if (oldDmCount > 0) {
                db.execSQL("DELETE FROM tab_record WHERE tabid=? AND target_user_id IS NULL", new Object[]{tabId});
            }

	    }

        // 送信DM
        {
            // Applies the same rule to the sent-DM tab.
            int oldDmCount = SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=? AND target_user_id IS NULL",
                                                    new String[]{"" + sentTabId}, 0);
            DebugLog.logDebug("DBLoadTaskForMessageThreadList.deleteOldDMRecords: null records on SentDM[" + oldDmCount + "]");
            if (oldDmCount > 0) {
                db.execSQL("DELETE FROM tab_record WHERE tabid=? AND target_user_id IS NULL", new Object[]{sentTabId});

            }
        }
    }

	/**
	 * Runs on the background thread and may write to the database, because the legacy cleanup runs
	 * on every load and before the read, so rows without a target user never reach the list.
	 */
	private List<MessageThreadItem> getTabRecords(String debugTag, FennoRiaBase activity, MessageThreadListFragment fragment) {
        long startDrawMillis = System.currentTimeMillis();

        Stats.sDBAccessingCount++;
		try {
		    // 対象タブIDを取得する
		    SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
		    long tabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
		    long sentTabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");

            // 旧DM取得データの削除
            deleteOldDMRecordsForMigration(db, tabId, sentTabId, fragment);
            DebugLog.logDebugElapsed("DBLoadTaskForMessageThreadList: [" + debugTag + "] deleteOldDMRecords elapsed[" + "{elapsed}ms" + "]", startDrawMillis);

		    // DB読み込み
            List<MessageThreadItem> messageThreadItemList = MessageDBUtil.getMessageThreadList(mContextRef.get(), tabId, sentTabId);
            // One slot per conversation partner plus a last slot for the account: 3 conversations
            // give length 4, with partners at 0 to 2 and the account at 3, and an empty list gives
            // a single slot holding only the account.
            long[] userIds = new long[messageThreadItemList.size() + 1];
            for (int i = 0; i < messageThreadItemList.size(); i++) userIds[i] = messageThreadItemList.get(i).dmUserId;
            userIds[userIds.length - 1] = fragment.mTabAccountId;
            Twitter4JUtil.loadDMUsers(AccountUtil.getTwitterInstance(activity, fragment.mTabAccountId), userIds);
            DebugLog.logDebugElapsed("DBLoadTaskForMessageThreadList: [" + debugTag + "] loaded tab records, elapsed[" + "{elapsed}ms" + "]", startDrawMillis);

		    // Checked after the database and user loading, which may have outlasted the fragment.
		    if (fragment.isFragmentAlive() == false) {
		        // Fragment終了済みのためキャンセル
		        DebugLog.logDebug("DBLoadTaskForMessageThreadList: [" + debugTag + "] Fragment終了済みのためキャンセル");
		        return null;
		    }
		    
		    // 先頭N件について生データをロードしておく
		    final int viewPagerLoadCount = 0;
		    // Raw data is loaded only for the did values returned here, and only when there is at
		    // least one.
		    ArrayList<Long> didList = RawDataUtil.getDidOfFirstNItem(messageThreadItemList, viewPagerLoadCount);
		    if (didList.size() > 0) {
	            final int rawDataType = 1;
	            int loadedCount = RawDataUtil.loadRawDataToMap(activity, rawDataType, didList, null, mDMMap);
	            DebugLog.logDebugElapsed("DBLoadTask: [" + debugTag + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + loadedCount + "items] elapsed[" + "{elapsed}ms" + "]", startDrawMillis);
		    }

		    // Checked again after the raw data load for the same reason.
		    if (fragment.isFragmentAlive() == false) {
		        // Fragment終了済みのためキャンセル
		        DebugLog.logDebug("DBLoadTask: [" + debugTag + "] Fragment終了済みのためキャンセル");
		        return null;
		    }

            DebugLog.logDebugElapsed("DBLoadTaskForMessageThreadList: [" + debugTag + "] loaded [" + mPaneInfo.getTabKey() + "] [" + messageThreadItemList.size() + "items] elapsed[" + "{elapsed}ms" + "]", startDrawMillis);
            return messageThreadItemList;
		}finally {
		    Stats.incClosedDBAccessCount();
        }
	}

	/**
	 * Every return after the flag is taken leaves it set for onPostExecute to release; returns
	 * before that leave mOwnsRunningFlag false.
	 */
	@Override
	protected List<MessageThreadItem> doInBackgroundFragment(final MessageThreadListFragment fragment, String... params) {

        String debugTag = mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(fragment.getActivity());

        PerfLogManager.LogItem li = App.sPerfLogManager.addLogItem(getClass().getSimpleName() + ":" + debugTag, "I");

        try {
            if (!fragment.setDBLoadTaskRunningFlag()) {
                DebugLog.logDebug("DBLoadTaskForMessageThreadList: [" + debugTag + "] 多重実行防止のため終了");
                return null;
            }

            // Recorded only after a successful take.
            mOwnsRunningFlag = true;

            DebugLog.logDebug("DBLoadTaskForMessageThreadList: [" + debugTag + "] start");

            if (mPaneInfo == null) {
                return null;
            }

            FennoRiaBase activity = fragment.getFennoRiaActivity();
            if (activity == null) {
                // すでに終了済み
                return null;
            }

            // A false result cancels this load.
            if (fragment.delayForTabLoad(this.getClass().getSimpleName()) == false) {
                return null;
            }

            // li can be null; it is finished in finally on every exit path.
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
	protected void onPostExecuteWithContextFragment(final List<MessageThreadItem> tabRecordList, Context context, final MessageThreadListFragment fragment) {

        final String debugTag = mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(fragment.getActivity());

        // A task that never took the flag returns before doing anything, so it neither releases
        // another task's flag nor sets mInitialDBLoaded.
        if (!mOwnsRunningFlag) {
            return;
        }

        long elapsed = (System.currentTimeMillis() - fragment.mLastLoadedTime) / 1000;
        if (tabRecordList != null) {
		    DebugLog.logDebug("DBLoadTaskForMessageThreadList.onPostExecute: [" + debugTag + "] elapsed[" + elapsed + "sec]");
		}

        // The release here needs no ownership check because the guard above already ensured it.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            fragment.unsetDBLoadTaskRunningFlag();
            return;
        }

		if (tabRecordList != null && tabRecordList.size() != 0){
            fragment.reflectNewDataToList(tabRecordList, true, mDMMap);


            // The activity is looked up again when the callback runs, because it may have gone in
            // the meantime; activation runs only when this fragment's pager position equals the
            // current index.
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FennoRiaBase currentActivity = fragment.getFennoRiaActivity();
                    if (currentActivity != null && fragment.mPositionInViewPager == currentActivity.getCurrentFragmentIndex()) {
                        fragment.onActivatedOnViewPager();
                    } else {
                        DebugLog.logDebug("カレントタブではないのでオートリロードしない[" + fragment.getPaneTitle() + "]");
                    }

                }
            }, 300);
		}else{
			// With nothing stored locally, loading moves to the network.
			DebugLog.logDebug("DBLoadTaskForMessageThreadList: [" + debugTag + "] done : DBがないので自動ロードする");

            final String paneTitle = debugTag;
            // The delayed callback checks liveness itself, shows the refresh indicator and calls
            // onRefresh.
            fragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isFragmentAlive() == false) {
                        DebugLog.logDebug("DBLoadTaskForMessageThreadList: [" + paneTitle + "] Fragment終了済みのためキャンセル(3)");
                    } else {
                        fragment.setSwipeRefreshLayoutRefreshing(true);
                        fragment.onRefresh();
                    }
                }
            }, 100);
		}

        FennoRiaBase activity = fragment.getFennoRiaActivity();
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }

        // Released after the follow-up work is scheduled; the delayed callbacks run later
        // regardless of the flag.
        fragment.unsetDBLoadTaskRunningFlag();

        // Set whether or not anything was loaded.
        fragment.mInitialDBLoaded = true;
	}
}
