/*
 * Fragment-bound variant: the account comes from the fragment's tab account id, and errors are
 * delivered only while the fragment is still reachable and its current job is running.
 */
package com.fennoria.rx;

import com.fennoria.ui.fragments.MyFragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.lang.ref.WeakReference;

public class SingleWithTwitterInstanceFragment extends SingleWithTwitterInstance {

    private final WeakReference<MyFragment> mFragmentRef;

    public SingleWithTwitterInstanceFragment(MyFragment fragment) {
        // The context is the fragment's activity at construction time, held weakly by the parent
        // class.
        super(fragment.getActivity());
        mFragmentRef = new WeakReference<>(fragment);
    }

    public <T> Single<T> create(final SingleHandlerWithTwitterInstance<T> handler) {
        // タブのアカウントIDを取得
        return super.create(mFragmentRef.get().mTabAccountId, handler);
    }

    @Override
    protected <T> void handleError(SingleEmitter<T> e, Throwable ex) {
        // Fragmentチェック
        if (!TPRxUtil.checkAlive(mFragmentRef.get())) {
            return;
        }

        // super処理
        super.handleError(e, ex);
    }
}
