/*
 * Variant of the base task bound to a Fragment: the Fragment's Activity becomes the Context, and
 * the Fragment itself is held weakly and handed to subclasses in both the background step and the
 * result step. Both final overrides return early once the Fragment has been collected, so subclass
 * hooks always receive a live Fragment.
 */
package com.fennoria.util;

import android.content.Context;

import com.fennoria.ui.fragments.MyFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

/**
 * AsyncTask.
 * <p/>
 * 対応するContextを持つ拡張版
 */
public abstract class MyTwitterAsyncTaskFragment<Params, Progress, Result, TheFragment extends MyFragment>
        extends MyTwitterAsyncTask<Params, Progress, Result> {

    /**
     * Checked separately from the Context reference in each phase, since the two weak references
     * are cleared independently.
     */
    protected final WeakReference<TheFragment> mFragmentRef;

    /**
     * コンストラクタ.
     *
     * @param f Fragment
     */
    public MyTwitterAsyncTaskFragment(TheFragment f) {
        // A Fragment not attached at this point yields a null Activity, after which onPostExecute
        // does nothing.
        super(f.getActivity());
        mFragmentRef = new WeakReference<>(f);
    }

    @Override
    protected final Result doInBackground(Params... params) {
        final TheFragment fragment = mFragmentRef.get();
        if (fragment == null) {
            // A cleared weak reference stays cleared, so the result step will also bail out and
            // subclass hooks never see this null.
            return null;
        }
        return doInBackgroundFragment(fragment, params);
    }

    /**
     * バックグラウンドで非同期処理.
     *
     * @param fragment Fragment,
     * @param params   Params
     * @return Result
     */
    protected abstract Result doInBackgroundFragment(TheFragment fragment, Params... params);

    @Override
    protected final void onPostExecuteWithContext(Result result, Context context) {
        final TheFragment fragment = mFragmentRef.get();
        if (fragment == null) {
            DebugLog.logWarn("MyTwitterAsyncTaskFragment.onPostExecuteWithContext: no fragment");
            // Unlike a missing Context, this case is logged, and the base onPostExecute still
            // rebuilds the toolbar afterwards.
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
