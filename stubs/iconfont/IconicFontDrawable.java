// Stand-in for the icon-font library's drawable (IconicDroid-style IconicFontDrawable). No font is
// drawn: each icon shows as a solid rounded square in the icon colour, inside the padding.
package iconfont;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class IconicFontDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Icon mIcon;
    private int mPadding;
    private int mIntrinsicWidth = -1;
    private int mIntrinsicHeight = -1;

    /**
     * The context is ignored because no typeface is loaded, whereas the library's drawable needs
     * it to load the icon font.
     */
    public IconicFontDrawable(Context context) {
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setIcon(Icon icon) {
        mIcon = icon;
        invalidateSelf();
    }

    public void setIconColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setIconPadding(int padding) {
        mPadding = padding;
        invalidateSelf();
    }

    public void setIntrinsicWidth(int width) {
        mIntrinsicWidth = width;
    }

    public void setIntrinsicHeight(int height) {
        mIntrinsicHeight = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mIcon == null) {
            return;
        }
        final Rect b = getBounds();
        final RectF r = new RectF(b.left + mPadding, b.top + mPadding, b.right - mPadding, b.bottom - mPadding);
        final float radius = Math.min(r.width(), r.height()) / 4;
        canvas.drawRoundRect(r, radius, radius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
