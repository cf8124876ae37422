/*
 * A DrawerLayout that turns down every key event and treats any exception from the superclass's
 * touch interception as "not intercepted".
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.quasatro.util.DebugLog;

// KeyEvent などを無効にする DrawerLayout
public class MyDrawerLayout extends DrawerLayout {
    public MyDrawerLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        }catch(Exception e){
            DebugLog.logErrorWithException(e);
        }
        return false;
    }

    /**
     * Returning false for every key skips DrawerLayout's own key handling, such as closing an open
     * drawer with Back, and leaves keys to other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KeyEvent を無効化
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // KeyEvent を無効化
        return false;
    }
}
