/*
 * A CirclePageIndicator whose touch handling catches a NullPointerException from the superclass.
 * It logs the exception and reports the event as not handled instead of crashing.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

import jp.quasatro.util.DebugLog;

public class MyCirclePageIndicator extends CirclePageIndicator {

    public MyCirclePageIndicator(Context context) {
        super(context);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        }catch(NullPointerException e){
            DebugLog.logErrorWithException(e);
        }

        // Returning false on ACTION_DOWN tells Android the gesture was not consumed, so its later
        // events are not delivered here.
        return false;
    }
}
