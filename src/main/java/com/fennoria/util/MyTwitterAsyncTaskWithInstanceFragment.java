/*
 * Combines the per-account client of the instance task with a weakly held Fragment: the Fragment
 * supplies the Activity as Context and, in the one-argument form, its pane account id. Both final
 * hooks return early once the Fragment has been collected, so subclasses receive a live Fragment
 * along with the Twitter client or the Context.
 */
package com.fennoria.util;

import android.content.Context;

import com.fennoria.ui.fragments.MyFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * AsyncTask.
 * <p/>
 * 対応するContextを持つ拡張版
 */
public abstract class MyTwitterAsyncTaskWithInstanceFragment<Params, Progress, Result, TheFragment extends MyFragment>
        extends MyTwitterAsyncTaskWithInstance<Params, Progress, Result> {

    protected final WeakReference<TheFragment> mFragmentRef;

    /**
     * コンストラクタ.
     *
     * @param f Fragment
     */
    public MyTwitterAsyncTaskWithInstanceFragment(TheFragment f) {
        // The account is read from getPaneAccountId once, here; a later change of the pane's
        // account does not affect this task.
        super(f.getActivity(), f.getPaneAccountId());
        mFragmentRef = new WeakReference<>(f);
    }

    /**
     * コンストラクタ.
     *
     * @param f Fragment
     */
    public MyTwitterAsyncTaskWithInstanceFragment(TheFragment f, long accountId) {
        // Uses the given account instead of the pane's, while still binding to this Fragment and
        // its Activity.
        super(f.getActivity(), accountId);
        mFragmentRef = new WeakReference<>(f);
    }

    @Override
    protected final Result doInBackgroundWithInstance(Twitter twitter, Params... params) throws TwitterException {
        final TheFragment fragment = mFragmentRef.get();
        if (fragment == null) {
            // Returning null skips the request, but the base doInBackground's finally still closes
            // the statistics and timing.
            return null;
        }
        // A TwitterException from the subclass propagates to the base doInBackground, which stores
        // it in mTwitterException.
        return doInBackgroundWithInstanceFragment(twitter, fragment, params);
    }

    /**
     * バックグラウンドで非同期処理.
     *
     * @param twitter  Twitter
     * @param fragment Fragment,
     * @param params   Params
     * @return Result
     */
    protected abstract Result doInBackgroundWithInstanceFragment(Twitter twitter, TheFragment fragment, Params... params) throws TwitterException;

    @Override
    protected final void onPostExecuteWithContext(Result result, Context context) {
        final TheFragment fragment = mFragmentRef.get();
        if (fragment == null) {
            DebugLog.logWarn("MyTwitterAsyncTaskWithInstanceFragment.onPostExecuteWithContext: no fragment");
            // The base onPostExecute still rebuilds the toolbar after this return.
            return;
        }
        onPostExecuteWithContextFragment(result, context, fragment);
    }

    /**
     * 非同期処理後の処理.
     *
     * @param result   処理結果
     * @param context  Context。null でないことを確認済み。
     * @param fragment fragment
     */
    protected abstract void onPostExecuteWithContextFragment(Result result, Context context, TheFragment fragment);
}
