/*
 * Shows a one-step guide overlay on the page configuration screen that highlights the drag handle
 * of a visible list row. show() returns early in landscape; otherwise it sets the activity's
 * mEnableShowcaseView flag to true and calls guideVerticalSwipe to pick the row and insert the
 * overlay. Every early exit in guideVerticalSwipe, and the overlay's button, set the flag back to
 * false, so it stays true only while the overlay is on screen.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.ViewTarget;
import com.fennoria.R;
import com.fennoria.ui.PageConfigActivity;
import com.fennoria.ui.ShowcaseViewUtil;

import jp.quasatro.util.DebugLog;

public class PageConfigShowcaseViewPresenter {

    private PageConfigActivity mPageConfigActivity;

    public PageConfigShowcaseViewPresenter(PageConfigActivity activity) {
        mPageConfigActivity = activity;
    }

    /**
     * Picks the row to highlight, finds its drag handle and inserts the overlay. Any failure along
     * the way is logged and clears mEnableShowcaseView, so the screen never waits on an overlay
     * that was not shown.
     */
    private void guideVerticalSwipe(int screenWidth, int screenHeight, ShowcaseView.ConfigOptions co) {
        if( mPageConfigActivity.mPaneInfoList.size() <= 0 ) {
            DebugLog.errorWithCaller("アイテムなし");
            mPageConfigActivity.mEnableShowcaseView = false;
            return;
        }

        int listRowIndex;
        // Uses the third row (index 2), or the last row when there are at most two entries; for
        // example, 2 entries gives index 1 and 5 entries gives index 2.
        if( mPageConfigActivity.mPaneInfoList.size() <= 2 ) {
            listRowIndex = mPageConfigActivity.mPaneInfoList.size() - 1;
        } else {
            listRowIndex = 2;
        }

        RecyclerView recyclerView = mPageConfigActivity.getRecyclerView();

        // getChildAt counts the RecyclerView's currently attached child views, not adapter
        // positions, so it returns null if that row has not been laid out yet.
        final View listRow = recyclerView.getChildAt(listRowIndex);
        if( listRow == null ) {
            DebugLog.errorWithCaller("listRow is null");
            mPageConfigActivity.mEnableShowcaseView = false;
            return;
        }

        View targetView = listRow.findViewById(R.id.drag_handle);
        if(targetView == null) {
            DebugLog.errorWithCaller("targetView is null");
            mPageConfigActivity.mEnableShowcaseView = false;
            return;
        }

        final ShowcaseView sc = ShowcaseView.insertShowcaseView(new ViewTarget(targetView),mPageConfigActivity, R.string.page_config_showcase_swipe_title, R.string.page_config_showcase_swipe_summary, co);
        // Scales the highlight around the drag handle by 0.3.
        sc.setScaleMultiplier(0.3f);
        // The button both hides the overlay and clears the flag that show() set.
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View view) {
                sc.hide();
                mPageConfigActivity.mEnableShowcaseView = false;
            }
        });
    }

    public void show() {
        // In landscape it returns before touching mEnableShowcaseView, so the flag keeps its
        // earlier value.
        if( mPageConfigActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            DebugLog.errorWithCaller("Landscapeなのでガイド表示しない");
            return;
        }
        mPageConfigActivity.mEnableShowcaseView = true;

        WindowManager wm = (WindowManager) mPageConfigActivity.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int screenWidth = disp.getWidth();
        int screenHeight = disp.getHeight();

        // 縦スワイプのガイド
        guideVerticalSwipe(screenWidth, screenHeight, ShowcaseViewUtil.createConfigOptions());
    }
}
