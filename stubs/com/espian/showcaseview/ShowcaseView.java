// Stand-in for ShowcaseView's old com.espian API (the served 5.x has another API): a plain overlay
// over the activity content with a title, a text and a button that hides it. No spotlight or
// gesture animation is drawn.
package com.espian.showcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.ViewTarget;

public class ShowcaseView extends RelativeLayout {

    /**
     * Only block and buttonLayoutParams exist in this stub; ShowcaseView's ConfigOptions has more
     * settings.
     */
    public static class ConfigOptions {
        public boolean block = true;
        public RelativeLayout.LayoutParams buttonLayoutParams = null;
    }

    private final Button mButton;

    private ShowcaseView(Activity activity, int titleId, int textId, ConfigOptions options) {
        super(activity);
        setBackgroundColor(0xcc000000);
        // blocking: the overlay takes every touch that misses the button
        setClickable(options.block);

        final LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        final int pad = (int) (24 * getResources().getDisplayMetrics().density);
        texts.setPadding(pad, pad, pad, pad);
        final TextView title = new TextView(activity);
        title.setText(titleId);
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        texts.addView(title);
        final TextView text = new TextView(activity);
        text.setText(textId);
        text.setTextSize(16);
        text.setTextColor(Color.WHITE);
        texts.addView(text);
        final RelativeLayout.LayoutParams textsLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textsLp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(texts, textsLp);

        mButton = new Button(activity);
        mButton.setText(android.R.string.ok);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        RelativeLayout.LayoutParams buttonLp;
        if (options.buttonLayoutParams != null) {
            buttonLp = new RelativeLayout.LayoutParams(options.buttonLayoutParams);
        } else {
            buttonLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        addView(mButton, buttonLp);
    }

    private static ShowcaseView insert(Activity activity, int titleId, int textId, ConfigOptions options) {
        final ShowcaseView sv = new ShowcaseView(activity, titleId, textId, options);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(sv,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return sv;
    }

    /**
     * Unlike ShowcaseView, which draws the showcase around its target, this stub ignores the
     * ViewTarget here and x and y below, so every overlay is laid out the same way.
     */
    public static ShowcaseView insertShowcaseView(ViewTarget target, Activity activity, int titleId, int textId, ConfigOptions options) {
        return insert(activity, titleId, textId, options);
    }

    public static ShowcaseView insertShowcaseView(float x, float y, Activity activity, int titleId, int textId, ConfigOptions options) {
        return insert(activity, titleId, textId, options);
    }

    public void overrideButtonClick(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void setButtonText(CharSequence text) {
        mButton.setText(text);
    }

    public void setScaleMultiplier(float scaleMultiplier) {
        // no spotlight is drawn
    }

    public void animateGesture(float startX, float startY, float endX, float endY) {
        // no gesture hand is drawn
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
