/*
 * Fetches one quoted tweet by id off the UI thread and stores it in App.sStatusCache and the
 * raw-JSON database. It then re-renders the quote area of the row that asked for it. The row's
 * view holder is held weakly, together with the position the holder showed when the task was
 * created. The result is applied only if four things hold: the fragment is alive for the same
 * account, the activity is in the foreground, the holder still exists, and it still shows that
 * position. A missing result becomes a short message in the quote area.
 */
package com.fennoria.ui.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.fennoria.App;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.RawDataUtil;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

class QuoteStatusLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Status, MyFragment> {
    private final long mTargetStatusId;
    private final int mCurrentPosition;
    /**
     * Held weakly, so a pending fetch does not keep a discarded row alive; a cleared reference
     * drops the result.
     */
    private final WeakReference<MyRowAdapterForTimeline.ViewHolder> mViewHolderWeakReference;

    public QuoteStatusLoadTask(MyFragment fragment, long targetStatusId, MyRowAdapterForTimeline.ViewHolder viewHolder, int currentPosition) {
        super(fragment);
        mTargetStatusId = targetStatusId;
        mViewHolderWeakReference = new WeakReference<>(viewHolder);
        mCurrentPosition = currentPosition;
    }

    @Override
    protected twitter4j.Status doInBackgroundWithInstanceFragment(Twitter twitter, MyFragment fennoRiaInterface, Void... voids) throws TwitterException {
        // The fragment and cancel checks below run only after this 300 ms pause.
        SystemClock.sleep(300);
        
        // Fragmentが死んだら何もせず終了
        if (fennoRiaInterface.isFragmentDeadOrTwitterUserIdChanged(this)) {
            DebugLog.logWarn("QuoteStatusLoadTask: バックグラウンドなので終了する(1)");
            cancel(true); // NOPMD
            return null;
        }

        // キャンセルされていたら終了する
        if (isCancelled()) {
            DebugLog.logDebug("QuoteStatusLoadTask: canceled[" + mTargetStatusId + "]");
            return null;
        }

        // 対象ツイートを読み出し
        twitter4j.Status status = twitter.showStatus(mTargetStatusId);

        // 見つかったら保存
        if (status != null) {
            // DBに保存する為json文字列を取得する
            String json = TwitterObjectFactory.getRawJSON(status);
            // getRawJSON returns JSON only when twitter4j's JSON store is enabled. Without it,
            // nothing is cached or saved and null is returned.
            if (json == null) {
                DebugLog.logError("QuoteStatusLoadTask: json is null, status[" + mTargetStatusId + "]");
                return null;
            }

            // キャッシュに保存
            App.sStatusCache.put(mTargetStatusId, status);

            // DB保存
            if (saveToDatabase(fennoRiaInterface, json) == false) {
                return null;
            }
        }

        return status;
    }

    /**
     * Returns false only when the fragment has no activity. Otherwise it returns true whatever
     * saveRawJson reports; that result only feeds the logged record count.
     */
    private boolean saveToDatabase(MyFragment fennoRiaInterface, String json) {
        // DB保存
        long start = System.currentTimeMillis();
        FragmentActivity fragmentActivity = fennoRiaInterface.getActivity();
        if (fragmentActivity == null) {
            return false;
        }

        int recordsUpdated = 0;
        if (RawDataUtil.saveRawJson(fragmentActivity, 0, mTargetStatusId, json)) {
            recordsUpdated = 1;
        }
        DebugLog.logDebugElapsed("QuoteStatusLoadTask: saved [" + recordsUpdated + "record] elapsed[{elapsed}ms]", start);
        return true;
    }

    @Override
    protected void onPostExecuteWithContextFragment(twitter4j.Status targetStatus, Context context, MyFragment fennoRiaInterface) {
        // 画面が切り替わっていたり、twitterユーザIDが変更されていたら何もしない（バックグラウンド扱い）
        if (fennoRiaInterface.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        FennoRiaBase fennoRiaActivityBase = fennoRiaInterface.getFennoRiaActivity();
        if (fennoRiaActivityBase == null || !fennoRiaActivityBase.mIsForeground) {
            // バックグラウンドなので終了する
            DebugLog.logWarn("QuoteStatusLoadTask: バックグラウンドなので終了する(2)");
            return;
        }

        MyRowAdapterForTimeline.ViewHolder viewHolder = mViewHolderWeakReference.get();
        if (viewHolder == null) {
            // キャッシュ切れで無視する
            return;
        }

        // The holder may have been reused for another row while the fetch ran. A different
        // position means the result belongs to some other row.
        if (viewHolder.currentPosition != mCurrentPosition) {
            DebugLog.logWarn("QuoteStatusLoadTask: skip c/s changed pos[" + viewHolder.currentPosition + "], [" + mCurrentPosition + "]");
            // ポジション変更されたので何もせず終了する
            return;
        }

        // レコードが見つからなかった場合はエラーメッセージを設定する
        if (targetStatus == null) {
            // mTwitterException comes from the base task. HTTP 404 with error code 144 is shown as
            // a removed tweet. Other exceptions show their error message, and a null result
            // without an exception shows a bare error.
            if (mTwitterException != null) {
                if (mTwitterException.getStatusCode() == 404 && mTwitterException.getErrorCode() == 144) {
                    DebugLog.logWarn("QuoteStatusLoadTask: user not found[" + mTargetStatusId + "]"); // NOPMD
                    // ツイートが物理削除されている場合
                    QuoteTweetAreaFormatter.__setQuoteMessage(fennoRiaInterface, viewHolder, "[Tweet Removed]");
                } else {
                    DebugLog.logWarn("QuoteStatusLoadTask: unknown error[" + mTargetStatusId + "]"); // NOPMD
                    QuoteTweetAreaFormatter.__setQuoteMessage(fennoRiaInterface, viewHolder,"[Error]" + "\n" + mTwitterException.getErrorMessage());
                }
            } else {
                DebugLog.logWarn("QuoteStatusLoadTask: another error[" + mTargetStatusId + "]"); // NOPMD
                QuoteTweetAreaFormatter.__setQuoteMessage(fennoRiaInterface, viewHolder, "[Error]");
            }
            return;
        }

        // 読み出し結果で上書き
        DebugLog.logDebug("QuoteStatusLoadTask: found result, update quote area");
        // The status is now in App.sStatusCache, so the renderer finds it there without another
        // fetch. The false argument selects the list text color rather than the detail one.
        QuoteTweetAreaFormatter.prepareQuoteTweetArea(fennoRiaInterface, false, viewHolder, mTargetStatusId);
    }
}
