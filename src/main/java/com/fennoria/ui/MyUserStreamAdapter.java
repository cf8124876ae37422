/*
 * Receives user-stream callbacks for one timeline fragment. onStatus drops already-shown statuses
 * and retweets from muted users. It stores the rest in the database, queues them, raises reply
 * notifications, and schedules a flush on the fragment's handler at most once per interval.
 * reflectBackQueueToUI drains the queue onto the top of the fragment's list, then restores the
 * scroll position, updates the unread index and handles a pending gap. mStatusQueue is shared
 * between the stream thread and the handler and guarded by its own monitor. refreshFragment
 * rebinds the adapter to a new fragment instance.
 */
package com.fennoria.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fennoria.App;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.TabRecord;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.NoRetweetsIdsManager;

import java.util.Iterator;
import java.util.LinkedList;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.AndroidUtil;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;
import twitter4j.UserStreamAdapter;

@SuppressWarnings("WeakerAccess")
public class MyUserStreamAdapter extends UserStreamAdapter {
		private TimelineFragment mFragment;
		/**
		 * Minimum time in ms between two flushes of the queue to the list.
		 */
		private final long UI_UPDATE_INTERVAL = 3000L;
		/**
		 * Starting at 0 makes the first elapsed time exceed the interval, so the first flush is
		 * posted immediately.
		 */
		private long mLastNotifyTime = 0;
		/**
		 * True while a flush is posted but has not yet drained the queue; prevents posting a
		 * second one.
		 */
		private boolean mNotifyReserved = false;
		public final LinkedList<ListData> mStatusQueue = new LinkedList<>();

		/**
		 * Consumed by the next non-empty flush, which passes the added count to
		 * insertBetweenPaging and then clears it.
		 */
		public boolean mMakeGapAtNextStreamReceived = false;

		final private Context mAppContext;

		public MyUserStreamAdapter(Context appContext, TimelineFragment fragment) {
			super();
			mFragment = fragment;
			mAppContext = appContext;
		}

		/**
		 * Returns a new TabRecord only when the status was not yet in the tab, and null otherwise;
		 * the raw JSON is saved in both cases. If anything throws, the transaction is ended
		 * without being marked successful, so it rolls back, and the closed-access counter is
		 * still incremented in finally.
		 */
		private TabRecord saveToDatabase(Status status) {
			Context context = mAppContext;
			long t1 = System.currentTimeMillis();

			// 未登録の場合のみインサートする

			// 書き込み + ステータスJSON保存
			TabRecord tabRecord = null;
			// Resolved before the database is opened, because the tab may need to be created
			// first.
			long tabId = mFragment.getTabIdOrCreate(context);
			Stats.sDBAccessingCount++;
			SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
			SQLiteUtil.beginTransactionNonExclusive(db);
			try {
				// タブ内レコード
				if (! MyDatabaseUtil.hasTabRecord(db, tabId, 0, status.getId())) {
					tabRecord = MyDatabaseUtil.addTabRecord(db, tabId, 0, status.getId(), -1, null);
				}

				DebugLog.logDebugElapsed(" UserStream: onStatus, db wrote (check1 before get raw) [{elapsed}ms]", t1);
				// ステータス
				String statusJson = TwitterObjectFactory.getRawJSON(status);
				DebugLog.logDebugElapsed(" UserStream: onStatus, db wrote (check2 after get raw) [{elapsed}ms]", t1);
				RawDataUtil.saveRawJson(context, 0, status.getId(), statusJson);
				DebugLog.logDebugElapsed(" UserStream: onStatus, realm wrote (check3 after insert) [{elapsed}ms]", t1);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// Stats-db-transaction-end
				Stats.incClosedDBAccessCount();
			}
			DebugLog.logDebugElapsed("UserStream: onStatus, db wrote [{elapsed}ms]", t1);

			return tabRecord;
		}

		@Override
		public void onDirectMessage(DirectMessage directMessage) {
			super.onDirectMessage(directMessage);

			// Messages arriving before the fragment's list data exists are ignored.
			if (mFragment.mStatusList == null || mFragment.mLoadedIdSet == null) {
				DebugLog.logDebug("UserStream: onDirectMessage, but invalid data");
				return;
			}

			DebugLog.logDebug("UserStream: onDirectMessage, show notification");

			// 通知バーに表示
			FennoRiaBase activity = mFragment.getFennoRiaActivity();
			if (activity != null) {
				activity.showNewDMNotificationIfPrefEnabled(directMessage);
			}
		}

		@Override
		public void onException(Exception ex) {
			super.onException(ex);
			DebugLog.logError("UserStream exception");
			DebugLog.logErrorWithException(ex);

			// 接続を再試行する
			mFragment.reconnectUserStream();
		}

		@Override
		public synchronized void onStatus(Status status) {
			super.onStatus(status);

			if (mFragment.mStatusList == null || mFragment.mLoadedIdSet == null) {
				DebugLog.logDebug("UserStream: onStatus, but invalid data");
				return;
			}

			DebugLog.logDebug("UserStream: onStatus[" + status.getId() + "]");

			// A status already in the list is skipped before any database write.
			if (mFragment.mLoadedIdSet.contains(status.getId())) {
				return;
			}

			// リツイート非表示ユーザーのリツイートはスキップする
			if (status.isRetweet()) {
				NoRetweetsIdsManager noRetweetsIdsManager = App.getNoRetweetsIdsManager(mFragment.getTabAccountUserId());
				// Muting is applied only after the no-retweets list has loaded; earlier retweets
				// pass through.
				if (noRetweetsIdsManager.isLoaded() && noRetweetsIdsManager.isMuting(status.getUser().getId())) {
					DebugLog.logDebug("UserStream: onStatus, but skip cause rt-user is in NoRetweetsIds[@"
							+ status.getUser().getScreenName() + "]");
					return;
				}
			}

			// データベースへ保存する
			TabRecord tabRecord = saveToDatabase(status);

			{
				synchronized (mStatusQueue) {
					StatusListData statusListData = new StatusListData(status.getId(), status);
					if (tabRecord != null) {
						statusListData.setRecordId(tabRecord.rid);
					}
					mStatusQueue.add(statusListData);
				}

				// 自分自身へのリプライなら通知バーに表示
				{
					// Compared against the stored account id, with 0 when none is stored.
					long myUserId = TPConfig.getSharedPreferences(mAppContext).getLong("TwitterUserId", 0);
					if (status.getInReplyToUserId() == myUserId) {
						DebugLog.logDebug("UserStream: onStatus, status for me");

						FennoRiaBase activity = mFragment.getFennoRiaActivity();
						if (activity != null) {
							activity.showNewReplyNotificationIfPrefEnabled(status);
						}
					}
				}

				// Without an adapter the status stays queued with no flush scheduled, until a
				// later call to reflectBackQueueToUI drains it.
				if (mFragment.mAdapter == null) {
					DebugLog.logDebug("UserStream: onStatus, but invalid UI");

				} else {
					// Only one flush is pending at a time; the flag is cleared when a flush
					// drains the queue. For example, a last flush 1200 ms ago gives a 1800 ms delay.
					if (mNotifyReserved) {
						DebugLog.logDebug(" UserStream: 予約済みなのでNotify不要");

					} else {
						mNotifyReserved = true;
						long elapsed = System.currentTimeMillis() - mLastNotifyTime;
						if (elapsed > UI_UPDATE_INTERVAL) {
							DebugLog.logDebug(" UserStream: すぐにNotify(elapsed=" + elapsed + "ms)");
							mFragment.mHandler.post(mReflectBackQueueToUI);
						} else {
							long delay = (UI_UPDATE_INTERVAL - elapsed);
							DebugLog.logDebug(" UserStream: 遅延Notify(" + delay + "ms)");
							mFragment.mHandler.postDelayed(mReflectBackQueueToUI, delay);
						}
					}
				}
			}
		}

		/**
		 * Posted to the fragment handler, so the drain runs there.
		 */
		private final Runnable mReflectBackQueueToUI = new Runnable() {
			@Override
			public synchronized void run() {
				reflectBackQueueToUI(true);
			}
		};

		/**
		 * restoreListPos true keeps the reader's place, unless auto-scroll is on and this fragment
		 * is current.
		 */
		public void reflectBackQueueToUI(boolean restoreListPos) {
			DebugLog.logDebug("UserStream: キューデータをUIに反映する, restoreListPos[" + restoreListPos + "], [" + mStatusQueue.size() + "]");

			if (mFragment.mAdapter == null) {
				DebugLog.logDebug("UserStream: キューデータをUIに反映する => adapter is null");
				return;
			}

			// An empty queue returns without touching the reservation flag or the last-flush time.
			if (mStatusQueue.size() == 0) {
				DebugLog.logDebug("UserStream: skip (no data)");
				return;
			}

			try {
				RecyclerView recyclerView = mFragment.mRecyclerView;

                // 再描画前のページ状態を取得して受信キューへの追加処理を行う
                int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int y = 0;
                if (recyclerView.getChildCount() > 0) {
                    y = recyclerView.getChildAt(0).getTop();
                }

				FragmentActivity activity = mFragment.getActivity();
				int added = 0;
				synchronized (mStatusQueue) {
					// Each item is inserted at index 0, so queue order A, B, C yields a list
					// starting C, B, A. Items whose id is already loaded are skipped and not
					// counted in added.
					for (ListData data : mStatusQueue) {
						if (data.type == ListData.Type.STATUS) {
							Status status = ((StatusListData)data).getStatus(activity);
							if (status != null && mFragment.mLoadedIdSet.contains(status.getId())) {
								continue;
							}
						}

						// リストの先頭に追加
						mFragment.mStatusList.add(0, data);
						if (data.type == ListData.Type.STATUS) {
							Status status = ((StatusListData)data).getStatus(activity);
							if (status != null) {
								mFragment.mLoadedIdSet.add(status.getId());
							}
						}
						++ added;
					}
					// Drained while the lock is held, so statuses arriving later wait for the next
					// flush.
					mStatusQueue.clear();
					mNotifyReserved = false;
				}

				// ストリーム接続後にどっかでギャップ処理の要求があった場合
				if (mMakeGapAtNextStreamReceived) {
					DebugLog.logDebug("UserStream.reflectBackQueueToUI: mMakeGapAtNextStreamReceived");
					mFragment.insertBetweenPaging(added);

					// リセット
					mMakeGapAtNextStreamReceived = false;
				}

				boolean pageLoaded = false;
				// && binds tighter than ||, so a fragment that is not current always keeps its
				// position, whatever restoreListPos is.
				if (restoreListPos && !TPConfig.autoScrollOnUserStreamNewStatus || !mFragment.isCurrentFragment()) {
					// リスト位置を保持するパターン

					// 未読位置更新など、リスト位置・最終表示位置を保持する

					mFragment.mAdapter.notifyDataSetChanged();

					// 現在位置を復帰する
                    if (y == 0) {
                        // An offset of 0 is replaced by 24dp, which is 48 px at density 2.
                        y = AndroidUtil.dipToPixelsInt(activity, 24);
                    }
                    // Shifting by the number of prepended items keeps the same item on screen:
                    // first visible 5 with 3 added scrolls to 8.
                    RecyclerViewUtil.scrollToPositionWithOffset(recyclerView, pos + added, y);
                    DebugLog.traceWithCaller("UserStream: スクロール位置復帰 pos[" + pos + "], newPos[" + (pos + added) + "], y[" + y + "]");

					// 新たにロードした件数を最終未読位置に加算する
					if (mFragment.mLastUnreadItemIndex <= 0) {
						// 未読無しの場合は初期化
						mFragment.mLastUnreadItemIndex = added;
					} else {
						// 未読有りの場合は加算更新
						mFragment.mLastUnreadItemIndex += added;
					}

					// 最終未読位置を表示
					DebugLog.logDebug("UserStream: reflectBackQueueToUI: 未読位置更新[" + mFragment.mLastUnreadItemIndex + "]");

                    // 他のストリームフラグメントへの更新通知を行う
                    FennoRiaBase fennoRiaActivity = mFragment.getFennoRiaActivity();
                    if (fennoRiaActivity != null) {
                        fennoRiaActivity.onFennoRiaPageLoaded();

                        // Records that the activity was already notified, so the rate-limit branch
                        // below does not notify it twice.
                        pageLoaded = true;
                    }

				} else {
					// 現在表示中のタブかつ自動スクロールの場合はコンテンツ更新のみ行う
					mFragment.mAdapter.notifyDataSetChanged();
				}

                if (!pageLoaded && TPConfig.showRateLimitOnTitle) {
                    FennoRiaBase fennoRiaActivity = mFragment.getFennoRiaActivity();
                    if (fennoRiaActivity != null) {
                        fennoRiaActivity.onFennoRiaPageLoaded();
                    }
                }

			} catch (Throwable e) {
				DebugLog.logErrorWithException(e);
			}

			mNotifyReserved = false;
			// Start of the next interval that onStatus uses to decide between an immediate and a
			// delayed flush.
			mLastNotifyTime = System.currentTimeMillis();
		}

		/**
		 * Later callbacks and flushes use the new fragment's list, adapter and handler.
		 */
		public void refreshFragment(TimelineFragment fragment) {
			DebugLog.logDebug("UserStream: refreshFragment");
			this.mFragment = fragment;
		}
    }
