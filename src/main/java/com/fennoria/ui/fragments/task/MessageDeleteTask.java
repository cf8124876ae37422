/*
 * Deletes one direct message through the API and removes it from the received and sent DM tab
 * tables and from the fragment's list. The background step calls destroyDirectMessage and then the
 * database delete; a not-found error counts as already deleted, so the database delete still runs.
 * The post-execute step shows a deleted or already-deleted toast, removes the first list entry
 * whose DM id matches and notifies the adapter, or shows an error toast on other failures. When
 * the activity is available it then signals the page as loaded.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.MessageFragmentBase;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class MessageDeleteTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, DirectMessage, MessageFragmentBase> {

	/**
	 * The message to delete; only its id is read, for the API call and for matching database rows
	 * and list entries.
	 */
	private final DirectMessage dm;

	public MessageDeleteTask(MessageFragmentBase parent, DirectMessage dm) {
		super(parent);

		this.dm = dm;
	}
	
	private void deleteDatabaseRecord(Context context, MessageFragmentBase fragment) {
		long t = System.currentTimeMillis();

		// Each path below ends with incClosedDBAccessCount, the no-connection branch included, so
		// the two counters stay paired.
		Stats.sDBAccessingCount++;
		SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
		if (db == null) {
			DebugLog.logError("no db connection");
			Stats.incClosedDBAccessCount();
		} else {
			// Both deletes commit together only if setTransactionSuccessful is reached; an
			// exception before it makes endTransaction in the finally block roll them back.
			SQLiteUtil.beginTransactionNonExclusive(db);
			try {
				// 受信DMと送信DMの両方を削除する
				long recvDbTabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
				long sentDbTabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");

				MyDatabaseUtil.deleteTabRecord(db, recvDbTabId, 1, dm.getId());
				MyDatabaseUtil.deleteTabRecord(db, sentDbTabId, 1, dm.getId());

				db.setTransactionSuccessful();

				DebugLog.logDebugElapsed("deleteDatabaseRecord: deleted [" + fragment.getPaneInfo().getTabKey() + "] tabid=[" +
						recvDbTabId + "," + sentDbTabId +
						"][" + (1) + "records] elapsed[{elapsed}ms]", t);
			}
			finally {
				db.endTransaction();
				Stats.incClosedDBAccessCount();
			}
		}
	}

	@Override
	protected DirectMessage doInBackgroundWithInstanceFragment(Twitter twitter, MessageFragmentBase fragment, String... params) {
		DirectMessage result = null;

		try {
			
			// FirebaseAnalytics
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DestroyDM");

			long twitterRequestStartedAt = System.currentTimeMillis();
			result = twitter.destroyDirectMessage(dm.getId());
			fragment.setLastTwitterRequestProfile("destroyDirectMessage", twitterRequestStartedAt);

			// Runs only after the API call returns without throwing, so the local rows are kept
			// when deletion fails for any reason other than not-found.
			deleteDatabaseRecord(fragment.getActivity(), fragment);

		} catch (TwitterException e) {
			DebugLog.logErrorWithException(e);

			// Kept so onPostExecuteWithContextFragment can tell a not-found failure, shown as
			// already deleted, from other errors.
			mTwitterException = e;

			if (e.resourceNotFound()) {
				// リソースが存在しない ＝ 対象のDMがない
				// すでに削除済みと考えて、エラーとせず後続処理を継続する。また、DB削除を実行する
				deleteDatabaseRecord(fragment.getActivity(), fragment);
			}

			// 結果は null のままエラー処理タイミングへ移動する
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecuteWithContextFragment(DirectMessage result, Context context, MessageFragmentBase fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;
		if (! fragment.unsetCurrentTask(this)) return;

		// すでに削除済み
		boolean alreadyDeleted = mTwitterException != null && mTwitterException.resourceNotFound();

		if (result != null || alreadyDeleted) {
			Toast.makeText(fragment.getActivity(), alreadyDeleted ? R.string.already_deleted_message : R.string.deleted_message, Toast.LENGTH_SHORT).show();

			// タイムライン上の削除対象のステータスを削除し、adapterに反映する
			int size = fragment.mStatusList.size();
			for (int i = 0; i<size; ++i) {
				ListData listData = fragment.mStatusList.get(i);
				DirectMessage status = null;
				// Only DM and DM_THREAD_DATA entries carry a message; other entry types leave
				// status null and are passed over.
				switch (listData.type) {
				case DM:
					status = ((DMListData)listData).getDM(fragment.getActivity());
					break;
				case DM_THREAD_DATA:
					status = ((ThreadData)listData).getDM(fragment.getActivity());
					break;
				default:
					break;
				}

				if (status != null) {
					if (status.getId() == this.dm.getId()) {
						// 一致
						fragment.mStatusList.remove(i);
						// The break is required: size was read before the loop, so going on after
						// remove would shift later entries and index past the end of the list.
						break;
					}
				}
			}

			if (fragment.mAdapter != null) {
				fragment.mAdapter.notifyDataSetChanged();
			}


		} else {
			// エラー発生
			showCommonTwitterErrorMessageToast();
		}
		
		// 再描画
        final FennoRiaBase fennoRia = fragment.getFennoRiaActivity();
        if (fennoRia != null) {
            fennoRia.onFennoRiaPageLoaded();
        }
	}

}
