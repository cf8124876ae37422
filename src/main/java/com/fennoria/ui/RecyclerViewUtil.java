/*
 * Saves and restores a timeline RecyclerView's scroll position. getScrollInfo records the first
 * visible adapter position, its pixel top offset and that row's item id. restoreScrollPos looks
 * the id up in the adapter's current items, falling back to the saved position when it is gone.
 * Both methods require a LinearLayoutManager and a MyRowAdapterForTimeline.
 */
package com.fennoria.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.fragments.data.ListData;

import java.util.LinkedList;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;

public class RecyclerViewUtil {
    public static ScrollInfo getScrollInfo(RecyclerView rv) {
        // Returns RecyclerView.NO_POSITION (-1) when no item is visible.
        int pos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        int y = 0;
        if (0 < rv.getChildCount()) {
            View firstVisibleItemView = rv.getChildAt(0);
            // Child 0 is the topmost laid-out row. Its top is zero or negative when it is partly
            // scrolled off.
            y = firstVisibleItemView.getTop();
        }
        long firstVisibleItemId = -1L;
        if (0 < rv.getChildCount()) {
            MyRowAdapterForTimeline adapter = (MyRowAdapterForTimeline) rv.getAdapter();
            if (adapter == null) {
                // noop
            } else {
                // The bounds check and the catch keep the id at -1 when the position is outside
                // the adapter's list.
                if (pos < adapter.renderer.items.size()) {
                    try {
                        firstVisibleItemId = adapter.renderer.items.get(pos).getId();
                    } catch (IndexOutOfBoundsException e) {
                        DebugLog.logErrorWithException(e);
                    }
                }
            }
        }
        
        ScrollInfo scrollInfo = new ScrollInfo();
        scrollInfo.pos = pos;
        scrollInfo.y = y;
        scrollInfo.firstVisibleItemId = firstVisibleItemId;
        DebugLog.traceWithCaller("pos[" + scrollInfo.pos + "], y[" + scrollInfo.y + "], firstVisibleItemId[" + scrollInfo.firstVisibleItemId + "]");
        return scrollInfo;
    }

    // スクロール位置の復帰を行う
    //
    // 保存時の先頭アイテムIDが見つかればその位置へ、見つからなければ保存時のポジションへスクロールする
    public static void restoreScrollPos(Context context, RecyclerView rv, ScrollInfo scrollInfo) {
        DebugLog.traceWithCaller(
                "request: pos[" + scrollInfo.pos + "], y[" + scrollInfo.y +
                        "], firstVisibleItemId[" + scrollInfo.firstVisibleItemId + "]");

        int newPos = scrollInfo.pos;
        // An id of -1 means none was recorded, so the saved position is used as is.
        if (0 <= scrollInfo.firstVisibleItemId) {
            LinkedList<ListData> adapterData = ((MyRowAdapterForTimeline)rv.getAdapter()).renderer.items;
            final int n = adapterData.size();
            for (int index = 0; index < n; index++) {
                ListData listData = adapterData.get(index);
                if(scrollInfo.firstVisibleItemId==listData.getId()) {
                    // found this data
                    DebugLog.traceWithCaller("found the last firstVisibleItemId[" + scrollInfo.firstVisibleItemId + "]");
                    newPos = index;
                    break;
                }
            }
        }
        // A zero offset is replaced by 38dp, so a row exactly at the top is restored 38dp lower.
        // At density 2 that is 76px. This also changes the caller's ScrollInfo.
        if (scrollInfo.y==0) {
            // オフセット未設定時は38dpとする
            int ad_view_height_for_adjust_last_position_dp = 38;
            scrollInfo.y = AndroidUtil.dipToPixelsInt(context, ad_view_height_for_adjust_last_position_dp);
        }
        scrollToPositionWithOffset(rv, newPos, scrollInfo.y);
    }

    public static void scrollToPositionWithOffset(RecyclerView rv, int pos, int y) {
        DebugLog.traceWithCaller("moved, pos[" + pos + "], offset[" + y + "]");
        ((LinearLayoutManager)(rv.getLayoutManager())).scrollToPositionWithOffset(pos, y);
    }

    // スクロール位置・オフセット値の保存先
    public static class ScrollInfo {
        public int pos;
        public int y;
        public long firstVisibleItemId;
    }
}
