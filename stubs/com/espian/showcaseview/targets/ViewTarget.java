// Stand-in for ShowcaseView's (old com.espian API) ViewTarget: the view a showcase points at.
package com.espian.showcaseview.targets;

import android.app.Activity;
import android.view.View;

public class ViewTarget {
    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public ViewTarget(int viewId, Activity activity) {
        this(activity.findViewById(viewId));
    }
}
