/*
 * Base task for calls made with the Twitter client of one chosen account: the background step
 * fetches that client, optionally waits, then passes it to doInBackgroundWithInstance. The caught
 * failures become a null result, and a TwitterException is also kept in mTwitterException for the
 * base class's UI-side helpers. Each run is counted in the network statistics and timed by the
 * performance log, and both are closed in finally.
 */
package com.fennoria.util;

import android.content.Context;
import android.os.SystemClock;

import com.fennoria.App;
import com.fennoria.debug.Stats;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * AsyncTask.
 * <p/>
 * 対応するContextを持つ拡張版
 */
public abstract class MyTwitterAsyncTaskWithInstance<Params, Progress, Result>
        extends MyTwitterAsyncTask<Params, Progress, Result> {

    protected final long mAccountId;    // 指定されたAccountId

    /**
     * Zero by default, meaning no delay; read once in doInBackground, so it must be set before the
     * task starts.
     */
    private long mSleepTimeBeforeRun;

    /**
     * コンストラクタ.
     *
     * @param context Context
     */
    public MyTwitterAsyncTaskWithInstance(Context context, long accountId) {
        super(context);
        mAccountId = accountId;
    }

    @Override
    protected final Result doInBackground(Params... params) {

        DebugLog.logDebug(this.getClass().getSimpleName() + ": start");

        // The Context is passed as read, possibly null; when no client comes back, the task ends
        // before statistics or timing start, so the counters stay balanced.
        Twitter twitter = AccountUtil.getTwitterInstance(mContextRef.get(), mAccountId);
        if (twitter == null) {
            return null;
        }

        // 処理時間計測開始
        PerfLogManager.LogItem perfLog = App.sPerfLogManager.addLogItem(this.getClass().getSimpleName(), "I");
        try {
            // Incremented inside the try, so the close count in finally always pairs with it.
            Stats.sNetworkConnections++;
            if (mSleepTimeBeforeRun > 0) {
                // Example: setSleepTimeBeforeRun(500) makes this worker thread wait half a second
                // before the request; zero or negative values skip the wait.
                SystemClock.sleep(mSleepTimeBeforeRun);
            }

            if (perfLog != null) {
                // Marks, within the timed entry, the point where the wait ended and the request
                // began.
                perfLog.addEvent("T");
            }

            return doInBackgroundWithInstance(twitter, params);
        } catch (NullPointerException e) {
            DebugLog.logErrorWithException(e);
            return null;
        } catch (OutOfMemoryError e) {
            // eat.
            DebugLog.logErrorWithException(e);
            return null;
        } catch (IllegalStateException e) {
            DebugLog.logWarnWithException(e);
            return null;
        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
            mTwitterException = e;
            return null;
        } finally {
            Stats.incClosedNetworkConnections();
            if (perfLog != null) {
                perfLog.finish();
            }
        }
    }

    /**
     * バックグラウンドで非同期処理.
     *
     * @param twitter Twitterインスタンス
     * @param params  Params
     * @return Result
     * @throws TwitterException TwitterException
     */
    protected abstract Result doInBackgroundWithInstance(Twitter twitter, Params... params) throws TwitterException;

    // 非同期処理に入る前にスリープさせる時間（この時間だけ非同期実行を遅らせる）
    public void setSleepTimeBeforeRun(long sleepTimeBeforeRun) {
        this.mSleepTimeBeforeRun = sleepTimeBeforeRun;
    }
}
