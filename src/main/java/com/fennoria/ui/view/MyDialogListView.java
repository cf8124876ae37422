/*
 * A ListView that keeps its own item-click listener and calls it directly from performItemClick.
 * super.performItemClick is never called, so ListView's built-in click handling, such as
 * choice-mode updates, does not run.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.quasatro.util.DebugLog;

// 項目タップを自前のリスナーで処理する ListView
public class MyDialogListView extends ListView {
    /**
     * Set only through setOnItemClickListener; while it is null, every item click is reported as
     * unhandled.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public MyDialogListView(Context context) {
        super(context);
    }

    public MyDialogListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDialogListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        DebugLog.infoWithCaller("position[" + position + "]");
        boolean handled = false;
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, position, id);
            handled = true;
        }
        return handled;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
