/*
 * Forces a timeline to reload from scratch. In the background it deletes the pane's cache file
 * and, for follow and follower panes, restarts the friend/follower id load. It then clears the app
 * and image caches and removes the tab's stored records through doDeleteTableRecords, which
 * subclasses override. Back on the UI thread it empties the fragment's status list and loaded-id
 * set, refreshes the adapter and calls doReload, with a progress dialog shown around the whole
 * run.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.App;
import com.fennoria.ImageCache;
import com.fennoria.PaneInfo;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.DebugLog;

public class ForceReloadTask extends MyTwitterAsyncTaskFragment<Void, Void, Void, TimelineFragment> {

	public ForceReloadTask(TimelineFragment fragmentToWeakReference, Context context) {
		super(fragmentToWeakReference);
	}

	/**
	 * Overridable database step. start is the task's start time and is used only for elapsed-time
	 * logging.
	 */
	protected void doDeleteTableRecords(long start, Context context, TimelineFragment fragment) {
		// tab_record テーブルから該当タブのレコードを削除
		long tabId = fragment.getTabIdOrCreate(context);
		// -1 means no tab id was obtained, and nothing is deleted.
		if (tabId == -1) {
			return;
		}

		{
			SQLiteDatabase wdb = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
			if (wdb == null) {
				return;
			}
			// The access counter is raised before the database work, and the closed counter after
			// it.
			Stats.sDBAccessingCount++;

			// delete returns the number of rows removed, for example 0 when the tab had no stored
			// records. The count is only logged.
			int num = wdb.delete("tab_record", "tabid=?", new String[]{String.valueOf(tabId)});
			DebugLog.logDebugElapsed("ForceReloadTask: tab_record deleted [" + num + "] [{elapsed}ms]", start);
			// This runs after the tab_record delete, so raw data left unrelated by that delete can
			// be removed as well.
			RawDataUtil.doRemoveOldAndNotRelatedRawData(context, wdb);
			DebugLog.logDebugElapsed("ForceReloadTask: raw_data deleted [{elapsed}ms]", start);
			Stats.incClosedDBAccessCount();
		}
	}

	@Override
	protected Void doInBackgroundFragment(TimelineFragment fragment, Void... params) {
		long start = System.currentTimeMillis();

		// パネルごとのキャッシュファイルをクリア
		PaneInfo paneInfo = fragment.getPaneInfo();
		// With no pane info no cache or database data is touched, but onPostExecute still clears
		// the list and reloads.
		if (paneInfo != null) {

			String cacheFilename = paneInfo.getCacheFilename();
			if (cacheFilename != null) {
				File cacheFolder = fragment.getTabAccountCacheFile(cacheFilename);
				if (cacheFolder != null && cacheFolder.exists()) {
					cacheFolder.delete();
				}
			}
			DebugLog.logDebugElapsed("ForceReloadTask: cache file deleted[{elapsed}ms]", start);

			if (paneInfo.type == PaneInfo.PaneType.FOLLOW || paneInfo.type == PaneInfo.PaneType.FOLLOWER) {
				// フォロー/フォロワーIDを強制再取得
				fragment.getFennoRiaActivity().loadFriendFollowerIds(true);
				DebugLog.logDebugElapsed("ForceReloadTask: start force reload of friend/follower ids[{elapsed}ms]", start);
			}

			App.clearAllCache();
			ImageCache.clear();
			DebugLog.logDebugElapsed("ForceReloadTask: app all cache cleared[{elapsed}ms]", start);

			// DBのタブレコードを削除
			doDeleteTableRecords(start, fragment.getActivity(), fragment);
		}

		return null;
	}

	@Override
	protected void onPostExecuteWithContextFragment(Void result, Context context, TimelineFragment fragment) {
		myCloseProgressDialog();

		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		// タイムライン部分をクリア
		{
			// Both collections are emptied first, so doReload rebuilds the timeline from an empty
			// state.
			fragment.mStatusList.clear();
			fragment.mLoadedIdSet.clear();
			if (fragment.mAdapter != null) {
				fragment.mAdapter.notifyDataSetChanged();
			}

			DebugLog.logDebug("** ForceReloadTask: 削除完了後のリロード開始");
			fragment.doReload();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The fragment reference may already be cleared; in that case no dialog is shown.
		if (mFragmentRef.get() != null) {
			myShowProgressDialog(mFragmentRef.get().getActivity(), "Loading...");
		}
	}

}
