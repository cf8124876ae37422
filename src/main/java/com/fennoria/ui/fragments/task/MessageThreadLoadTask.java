/*
 * Loads one page each of received and sent direct messages, stores them, and builds the
 * conversation thread list from the database. The background step finds the tab ids for both
 * directions and sets up two Pagings. It fetches and saves received messages, checks for
 * cancellation, then does the same for sent ones. Last it reads the thread list from both tabs and
 * loads the users of both lists; a null fetch, missing activity or cancellation returns null
 * instead. The post-execute step updates the last load time and, in the foreground, shows an error
 * toast on null, stops the refresh indicator and passes the result to the fragment.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MessageDBUtil;
import com.fennoria.db.MessageThreadItem;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.MessageFragmentBase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.Twitter4JUtil;

import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class MessageThreadLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, MessageThreadLoadTask.Result, MessageFragmentBase> {

	/**
	 * GetNewData fetches the newest messages; any other value fetches messages older than the
	 * oldest ones already stored.
	 */
	private final MessageFragmentBase.ThreadGetType mGetType;


	/**
	 * 結果格納クラス
	 */
	public class Result {
		/**
		 * Built from the database after both saves, so it covers earlier stored messages too, not
		 * only this fetch.
		 */
		public List<MessageThreadItem> threadList;
		public ResponseList<DirectMessage> recvMessages;
		public ResponseList<DirectMessage> sentMessages;

		/**
		 * The Paging objects actually sent, with any max id and the count cap applied, returned
		 * alongside the messages.
		 */
		public Paging pagingRecv;
		public Paging pagingSent;
	}

	public MessageThreadLoadTask(MessageFragmentBase parent, MessageFragmentBase.ThreadGetType getType) {
		super(parent);

		// パラメータ
		mGetType = getType;
	}

	private void saveToDatabase(Context context, SQLiteDatabase db, String tabType, long dbTabid, List<DirectMessage> messages) {
		long t = System.currentTimeMillis();
		// The flag is true only for the "dm" tab, matching MessageLoadTask, which passes true only
		// for the received pane.
		int n = MessageDBUtil.saveDMTabRecords(db, dbTabid, messages, tabType.equals("dm"));
		DebugLog.logInfoElapsed("saved(meta) [" + tabType + "] tabid=[" + dbTabid +
			"][" + n + "records] elapsed[{elapsed}ms]", t);

		long t2 = System.currentTimeMillis();
		int nRaw = RawDataUtil.saveDMRawJson(context, messages);
		DebugLog.logInfoElapsed("saved(realm) [" + tabType + "] tabid=[" + dbTabid +
			"][" + nRaw + "records] elapsed[{elapsed}ms]", t2);
	}

	@Override
	protected Result doInBackgroundWithInstanceFragment(Twitter twitter, MessageFragmentBase fragment, String... params) throws TwitterException {
		try {
			// FirebaseAnalytics
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + fragment.getPaneType());

			// Paired with incClosedDBAccessCount in the finally block, so the counters stay
			// matched on every return and on exceptions.
			Stats.sDBAccessingCount++;
			try {
				{
					SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContextRef.get());

					long logTime;

					logTime = System.currentTimeMillis();
					Result result = new Result();

					Context context = fragment.getActivity();
					// A missing activity returns null before any request is sent, which ends in
					// the error toast.
					if (context == null) {
						DebugLog.errorWithCaller("context is null");
						return null;
					} else {
						int count = TPConfig.getTweetGetCount(mContextRef.get());

						{
							long dmDbTabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
							long sentDmDbTabId = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");

							// Both start at page 1 with the configured count; max id and count may
							// be changed below before the requests.
							Paging pagingLocalRecv = new Paging(1, count);
							result.pagingRecv = pagingLocalRecv;
							Paging pagingLocalSent = new Paging(1, count);
							result.pagingSent = pagingLocalSent;

							if (mGetType != MessageFragmentBase.ThreadGetType.GetNewData) {
								// DBにあるものは取得済みなので、DB内で最も古いIDより前を取得する
								long sqId;

								// Example: if the oldest stored received did is 1000, maxId
								// becomes 1000 and the request asks for messages no newer than it;
								// an empty tab gives -1, leaves maxId unset and so fetches the
								// newest page.
								sqId = SQLiteUtil.getLongVal(db, "SELECT did FROM tab_record WHERE tabid=? ORDER BY did ASC LIMIT 1", new String[]{String.valueOf(dmDbTabId)}, -1);
								if (sqId != -1) pagingLocalRecv.setMaxId(sqId);

								sqId = SQLiteUtil.getLongVal(db, "SELECT did FROM tab_record WHERE tabid=? ORDER BY did ASC LIMIT 1", new String[]{String.valueOf(sentDmDbTabId)}, -1);
								if (sqId != -1) pagingLocalSent.setMaxId(sqId);
							}

							// 取得件数は最大30件とする
							if (count > 30) {
								pagingLocalRecv.setCount(30);
								pagingLocalSent.setCount(30);
							}

							DebugLog.logDebugElapsed("MessageThreadLoadTask: pagers ready: recv[" + pagingLocalRecv.getCount() + ",max=" + pagingLocalRecv.getMaxId() + ",since=" + pagingLocalRecv.getSinceId() + "] sent[" + pagingLocalSent.getCount() + ",max=" + pagingLocalSent.getMaxId() + ",since=" + pagingLocalSent.getSinceId() + "] elapsed[{elapsed}ms]", logTime);


							// 生成した Paging を使って、受信DMと送信DMを取得する
							result.recvMessages = Twitter4JUtil.getDirectMessages(twitter, pagingLocalRecv, fragment.mTabAccountId, true);
							if (result.recvMessages == null) {
								DebugLog.logInfo("resultRecv is null");
								return null;
							}

							DebugLog.logDebugElapsed("MessageThreadLoadTask: recv direct messages loaded[" + result.recvMessages.size() + "], elapsed[{elapsed}ms]", logTime);

							// Received messages are saved before the sent request, so a later
							// failure or cancellation still leaves them in the database.
							saveToDatabase(context, db, "dm", dmDbTabId, result.recvMessages);

							// キャンセルされているか
							if (!fragment.isCurrentJobRunning()) {
								DebugLog.logInfo("task canceled(recv)");
								return null;
							}

							result.sentMessages = Twitter4JUtil.getDirectMessages(twitter, pagingLocalSent, fragment.mTabAccountId, false);
							if (result.sentMessages == null) {
								DebugLog.logInfo("resultSent is null");
								return null;
							}

							DebugLog.logDebugElapsed("MessageThreadLoadTask: sent direct messages loaded[" + result.sentMessages.size() + "], elapsed[{elapsed}ms]", logTime);

							saveToDatabase(context, db, "sent_dm", sentDmDbTabId, result.sentMessages);

							// キャンセルされているか
							if (!fragment.isCurrentJobRunning()) {
								DebugLog.logInfo("task canceled(sent)");
								return null;
							}

							// check rate limit
							fragment.setLastRateLimitStatus(result.sentMessages.getRateLimitStatus());

							// Read after both saves so the threads include the messages just
							// fetched alongside those already stored.
							result.threadList = MessageDBUtil.getMessageThreadList(mContextRef.get(), dmDbTabId, sentDmDbTabId);
							Twitter4JUtil.loadDMUsers(twitter, result.recvMessages);
							Twitter4JUtil.loadDMUsers(twitter, result.sentMessages);
							return result;
						}
					}
				}
			}
			finally {
				Stats.incClosedDBAccessCount();
			}

		} catch (TwitterException e) {
			fragment.setLastRateLimitStatus(e.getRateLimitStatus());
			throw e;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(Result result, Context context, MessageFragmentBase fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;
		if (! fragment.unsetCurrentTask(this)) return;

		if (result != null) {
			// モニタリング開始日時更新
			fragment.mLastLoadedTime = System.currentTimeMillis();
			DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (MessageThreadLoadTask)");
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

		fragment.setSwipeRefreshLayoutRefreshing(false);

		// Called with a null result as well, after the error toast.
		fragment.onPostExecuteThreadLoadTask(result, fennoRia);
	}

}
