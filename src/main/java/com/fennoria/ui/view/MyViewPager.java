/*
 * A ViewPager whose swipe paging can be turned off with setSwipeEnabled. When it is off, both
 * touch entry points return false without calling the superclass, so the pager neither intercepts
 * nor consumes touches. setCurrentItem still changes pages.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.quasatro.util.DebugLog;

/**
 * スワイプによるパン（水平スクロール）が無効化可能な ViewPager
 */
public class MyViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts like a plain ViewPager until swiping is disabled.
     */
    private boolean mSwipeEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean retValue = false;

        // Any exception from the superclass is logged and treated as not intercepted.
        if (mSwipeEnabled) {
            try {
                retValue = super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        }

        return retValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retValue = false;

        // Here only ArrayIndexOutOfBoundsException is caught; any other exception propagates.
        if (mSwipeEnabled) {
            try {
                retValue = super.onTouchEvent(ev);

            } catch (ArrayIndexOutOfBoundsException e) {
                DebugLog.logErrorWithException(e);
            }
        }

        return retValue;
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }
}
