/*
 * An AppBarLayout.ScrollingViewBehavior that adds no behavior of its own. Its constructors let it
 * be built in code or from layout attributes.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

public class MyScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public MyScrollingViewBehavior() {
    }

    public MyScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
