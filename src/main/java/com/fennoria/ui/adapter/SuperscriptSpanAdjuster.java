package com.fennoria.ui.adapter;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Raises the text by the given ratio of its ascent, e.g. 0.14 lifts it by 14% of the font height.
 */
public class SuperscriptSpanAdjuster extends MetricAffectingSpan {

    private final double mRatio;

    public SuperscriptSpanAdjuster(double ratio) {
        mRatio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.baselineShift += (int) (paint.ascent() * mRatio);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.baselineShift += (int) (paint.ascent() * mRatio);
    }
}
