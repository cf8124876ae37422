/*
 * Emoji image getter for timeline rows. When an emoji finishes loading, it asks the row adapter to
 * rebind, so the text is rendered again.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.fennoria.ui.adapter.MyRowAdapterForTimeline;

import java.lang.ref.WeakReference;

public class MyImageGetterForRowAdapter extends MyImageGetterBase {

    /**
     * Held weakly so a pending emoji load does not keep the adapter reachable; setAdapter replaces
     * it.
     */
    private WeakReference<MyRowAdapterForTimeline> mAdapterRef;

    public MyImageGetterForRowAdapter(Activity activity, MyRowAdapterForTimeline adapter) {
        super(activity);
        setAdapter(adapter);
    }

    /**
     * 非同期読み込み完了時のUI更新処理
     *
     * @param bitmap ロード成否。成功時はnon-null。失敗時はnull。
     */
    @Override
    public void onAfterLoaded(Bitmap bitmap) {
        // A null bitmap means the load failed, so nothing is redrawn and the placeholder stays.
        if (bitmap != null) {
            // 項目を再表示する
            MyRowAdapterForTimeline adapter = mAdapterRef.get();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setAdapter(MyRowAdapterForTimeline adapter) {
        mAdapterRef = new WeakReference<>(adapter);
    }
}
