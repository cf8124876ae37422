/*
 * Loads one page of received or sent direct messages, chosen by the fragment's pane type, with the
 * Paging given by the caller. The background step fetches the page and loads the users of those
 * messages. It stops if the fragment's current job was cancelled, then saves the page to the tab
 * table and the raw JSON store and records the rate limit. The post-execute step updates the last
 * load time. While the activity is in the foreground it then shows an error toast on failure,
 * stops the refresh indicator and hands the result to NewDataReflector, and for the received
 * pane's first page it remembers the top DM id.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.PaneInfo;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MessageDBUtil;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.ui.fragments.MessageTimelineFragment;
import com.fennoria.ui.fragments.NewDataReflector;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class MessageLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<DirectMessage>, MessageTimelineFragment> {
	/**
	 * Used for the API call and again by NewDataReflector, so the list is updated for the same
	 * range that was requested.
	 */
	final Paging mPaging;

	public MessageLoadTask(MessageTimelineFragment parent, Paging paging) {
		super(parent);

		mPaging = paging;
	}

	private void saveToDatabase(MessageTimelineFragment fragment, Context activity, String tabType, List<DirectMessage> result) {
		long t = System.currentTimeMillis();
		long dbTabid = fragment.getTabIdOrCreate(activity);
		SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
		// With no writable database nothing is saved and no error is raised; the fetched page is
		// still returned.
		if (db != null) {
			// The last flag is true only for the received-DM pane, so one method serves both
			// directions.
			int n = MessageDBUtil.saveDMTabRecords(db, dbTabid, result, fragment.getPaneInfo().type == PaneInfo.PaneType.DM);
			DebugLog.logInfoElapsed("saved(meta) [" + tabType + "] tabid=[" + dbTabid +
					"][" + n + "records] elapsed[{elapsed}ms]", t);

			long t2 = System.currentTimeMillis();
			int nRaw = RawDataUtil.saveDMRawJson(fragment.getActivity(), result);
			DebugLog.logInfoElapsed("saved(realm) [" + tabType + "] tabid=[" + dbTabid +
					"][" + nRaw + "records] elapsed[{elapsed}ms]", t2);
		}
	}

	@Override
	protected ResponseList<DirectMessage> doInBackgroundWithInstanceFragment(Twitter twitter, MessageTimelineFragment fragment, String... params) throws TwitterException {
		//////////////////////////////////////////////////////////////////////////
		//
		// doInBackground
		//   この中でUIへのアクセスは禁止
		//
		//////////////////////////////////////////////////////////////////////////

		try {
			// FirebaseAnalytics
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());
			long twitterRequestStartedAt = System.currentTimeMillis();

			ResponseList<DirectMessage> result = null;

			switch (fragment.getPaneType()) {
				case DM:
					result = Twitter4JUtil.getDirectMessages(twitter, mPaging, fragment.mTabAccountId, true);
					fragment.setLastTwitterRequestProfile("getDirectMessages", twitterRequestStartedAt);
					break;
				case SENT_DM:
					result = Twitter4JUtil.getDirectMessages(twitter, mPaging, fragment.mTabAccountId, false);
					fragment.setLastTwitterRequestProfile("getSentDirectMessages", twitterRequestStartedAt);
					break;
				// Other pane types leave result null, which returns null below and ends as an
				// error toast.
				default:
					break;
			}

			if (result == null) {
				DebugLog.logInfo("result is null");
				return null;
			}
			Twitter4JUtil.loadDMUsers(twitter, result);

			// キャンセルされているか
			if (!fragment.isCurrentJobRunning()) {
				DebugLog.logInfo("task canceled");
				return null;
			}


			// 最新のステータスをデータベースに保存する
			String tabKey = fragment.getPaneInfo().getTabKey();
			saveToDatabase(fragment, fragment.getActivity(), tabKey, result);

			fragment.setLastRateLimitStatus(result.getRateLimitStatus());

			return result;

		} catch (TwitterException e) {
			// The rate limit is taken from the exception before rethrowing, so the fragment has it
			// even on failure.
			fragment.setLastRateLimitStatus(e.getRateLimitStatus());
			throw e;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(ResponseList<DirectMessage> result, Context context, MessageTimelineFragment fragment) {
		//////////////////////////////////////////////////////////////////////
		//
		// UI反映
		//
		//////////////////////////////////////////////////////////////////////

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;
		if (!fragment.unsetCurrentTask(this)) return;

		if (result != null) {
			// モニタリング開始日時更新
			fragment.mLastLoadedTime = System.currentTimeMillis();
			DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (MessageLoadTask)");
		}

        final FennoRiaBase fennoRia = fragment.getFennoRiaActivity();
		if (fennoRia == null || ! fennoRia.mIsForeground) {
			// バックグラウンドなので終了する
			DebugLog.logWarn("バックグラウンドなので終了する");
			return;
		}

		if (result == null) {
			// エラー発生
			// エラーメッセージをトーストで表示する
			showCommonTwitterErrorMessageToast();
		}

		// The steps from here also run on failure: the spinner is cleared and a null result is
		// still passed to reflectNewDataToList.
		fragment.setSwipeRefreshLayoutRefreshing(false);

		// 結果反映処理
		(new NewDataReflector(fragment)).reflectNewDataToList(result, mPaging, null);


		// 再描画
        fennoRia.onFennoRiaPageLoaded();

		// 直近の受信DM_IDを保存
		if (fragment.getPaneType() == PaneInfo.PaneType.DM) {
			// A max id of -1 means none was set, so only a load of the newest page updates the
			// stored id, and only with a non-empty result; the first element's id is stored.
			if (mPaging.getMaxId() == -1 && result != null && result.size() > 0) {
				fennoRia.setDMTopDataId(result.get(0).getId());
			}
		}

		TPUtil.dispatchGATracker();
	}

}
