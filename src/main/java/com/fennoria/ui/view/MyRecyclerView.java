/*
 * A RecyclerView that stops upward scrolling at the first non-muted row of a timeline adapter, so
 * rows above it cannot be scrolled back into view. It also ignores any NullPointerException thrown
 * by scrollBy.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.fennoria.ui.adapter.MyRowAdapterForTimeline;

public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // A direction of 0 takes this upward branch too.
        if (direction <= 0) {
            // 上方向です。

            if (!super.canScrollVertically(direction)) {
                // 標準では off の場合は上にスクロールし切った場合なので、スクロールできない。
                return false;

            } else {
                // 標準では on なのでさらに詳細チェックを行う。

                Adapter adapter = getAdapter();
                if (adapter instanceof MyRowAdapterForTimeline) {
                    MyRowAdapterForTimeline localAdapter = (MyRowAdapterForTimeline) adapter;
                    int firstNonMuteItemPosition = localAdapter.getFirstNonMuteItemPosition();
                    // The cast assumes a LinearLayoutManager whenever the adapter is a
                    // MyRowAdapterForTimeline.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    if (layoutManager.findFirstVisibleItemPosition() == firstNonMuteItemPosition) {
                        // 最上位のMute以外の項目までスクロールし切った、
                        // ここからさらに上にはいかないようにする。
                        View firstView = layoutManager.findViewByPosition(firstNonMuteItemPosition);
                        // Example: if the first non-muted position is 3, it is the first visible
                        // row and its top is 0, this returns false even though rows 0 to 2 exist
                        // above it; a row that is not found also blocks.
                        if (firstView == null || firstView.getTop() == 0) {
                            return false;
                        }
                    }
                }
                // Other adapters, or a first non-muted row that is not first visible or is partly
                // scrolled, keep the standard true.
                return true;
            }
        }

        // 下方向のチェック
        return super.canScrollVertically(direction);
    }

    @Override
    public void scrollBy(int x, int y) {
        try {
            super.scrollBy(x, y);
        }catch(NullPointerException e){
            // NullPointerException は無視する
        }
    }
}
