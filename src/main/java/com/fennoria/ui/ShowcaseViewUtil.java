/*
 * Holds helpers for tutorial overlays: a ShowcaseView option set that blocks touches and places
 * its button at the bottom right, and a click listener that ignores clicks arriving within 1000 ms
 * of the last accepted one.
 */
package com.fennoria.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.espian.showcaseview.ShowcaseView;

public class ShowcaseViewUtil {

    public static ShowcaseView.ConfigOptions createConfigOptions() {
        ShowcaseView.ConfigOptions opt = new ShowcaseView.ConfigOptions();
        opt.block = true;

        // ボタンテキストの位置
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Margins of 20 on each side and 200 at the bottom keep the button well above the bottom
        // edge.
        int margin = ((Number) (20)).intValue();
        lps.setMargins(margin, margin, margin, margin * 10);
        opt.buttonLayoutParams = lps;
        return opt;
    }

    /**
     * チャタリング防止つきonClickListener
     */
    public static abstract class IgnoringChatteringOnClickListener implements View.OnClickListener {

        public abstract void onNonRepeatedClick(View view);

        // 連打防止のためのクリック済み記録
        private long mLastClicked = 0;

        @Override
        public void onClick(View view) {

            final long now = System.currentTimeMillis();
            // Example: clicks at t=5000, 5600 and 6000 ms; the first is accepted, 5600 is ignored,
            // and 6000 is accepted because the gap is exactly 1000.
            if (now - mLastClicked >= 1000) {
                // 1000ms以内のクリックは無視し、それ以外はクリック時間を記録して、イベントを通知する
                mLastClicked = now;

                onNonRepeatedClick(view);
            }
        }
    }

}
