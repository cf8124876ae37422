/*
 * Force reload for the direct-message thread list, whose records sit under two tabs of the
 * account: "dm" for received and "sent_dm" for sent. It keeps the parent's whole reload flow and
 * replaces only the database step, so both tabs are cleared.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.MessageThreadListFragment;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.DebugLog;

public class ForceReloadTaskForMessageThreadList extends ForceReloadTask {

	/**
	 * Kept with its concrete type so the account id field used for the tab lookups can be read.
	 */
	private MessageThreadListFragment mMessageThreadListFragment;

	public ForceReloadTaskForMessageThreadList(MessageThreadListFragment fragmentToWeakReference, Context context) {
		super(fragmentToWeakReference, context);
		mMessageThreadListFragment = fragmentToWeakReference;
	}

	@Override
	protected void doDeleteTableRecords(long start, Context context, TimelineFragment fragment) {
		// 受信/送信DMタブの tab_record レコードを削除

		Stats.sDBAccessingCount++;
		try {
			SQLiteDatabase wdb = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
			if (wdb == null) {
				return;
			}

			// Each tab is looked up by account id and tab kind, and the received and sent tabs are
			// then cleared one after the other.
			long tabIdRecv = MyDatabaseUtil.getTabIdOrCreate(wdb, mMessageThreadListFragment.mTabAccountId, "dm");
			long tabIdSent = MyDatabaseUtil.getTabIdOrCreate(wdb , mMessageThreadListFragment.mTabAccountId, "sent_dm");

			int numRecv = wdb.delete("tab_record", "tabid=?", new String[]{String.valueOf(tabIdRecv)});
			DebugLog.logDebugElapsed("ForceReloadTaskForMessageThreadList: tab_record(RECV) deleted [" + numRecv + "] [{elapsed}ms]", start);

			int numSent = wdb.delete("tab_record", "tabid=?", new String[]{String.valueOf(tabIdSent)});
			DebugLog.logDebugElapsed("ForceReloadTaskForMessageThreadList: tab_record(SENT) deleted [" + numSent + "] [{elapsed}ms]", start);

			// Runs once, after both deletes.
			RawDataUtil.doRemoveOldAndNotRelatedRawData(context, wdb);
			DebugLog.logDebugElapsed("ForceReloadTaskForMessageThreadList: raw_data deleted [{elapsed}ms]", start);
		} finally {
			Stats.incClosedDBAccessCount();
		}
	}

}
