/*
 * ImageSpan that draws its drawable lifted above the text descent by a fraction of its own height.
 * The drawable is cached through a weak reference, and getDrawable is called again only after the
 * cached one has been collected.
 */
package com.fennoria.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/*
 * 縦位置を調整してイメージを描画する ImageSpan
 */
public class EmojiImageSpan extends ImageSpan {

    /**
     * Fraction of the drawable's height to lift it by; only the float constructor changes the
     * default of 0.1.
     */
    private float mShiftYRatio = 0.1f;
    private WeakReference<Drawable> mDrawableRef;

    public EmojiImageSpan(Drawable b) {
        super(b);
    }

    public EmojiImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public EmojiImageSpan(Drawable b, float shiftYRatio) {
        super(b);
        mShiftYRatio = shiftYRatio;
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();
        // An empty reference or a collected drawable both lead to a fresh getDrawable and a new
        // weak reference.
        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }

    /**
     * @see android.text.style.DynamicDrawableSpan#draw
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        // save and restore keep the translate from affecting later drawing on the shared canvas.
        canvas.save();
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();

        // Worked example: baseline y 100, bounds bottom 40, descent 8 and ratio 0.1 give 100 - 40
        // + 8 - 4 = 64. With bounds starting at 0, the image then spans 64 to 104, which is 4
        // pixels above the descent line at 108.
        y = (int) (y - b.getBounds().bottom + fmi.descent - b.getBounds().bottom * mShiftYRatio);
        canvas.translate(x, y);
        b.draw(canvas);
        canvas.restore();
    }
}
