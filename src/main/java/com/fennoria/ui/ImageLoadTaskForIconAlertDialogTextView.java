/*
 * Loads an image for a TextView in an icon alert dialog and passes the bitmap, the icon item and
 * the rounding flag to IconAlertDialogHelper.setIconToView. The view's tag, as a string, goes to
 * the base class at construction. onPostExecute does nothing once the view is collected or
 * isTagNullOrEquals fails.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;

public class ImageLoadTaskForIconAlertDialogTextView
        extends ImageLoadTaskBase {


    private final WeakReference<TextView> mTextViewRef;
    /**
     * Held weakly, so it may be null by the time the result arrives; that null is passed to the
     * helper as is.
     */
    private final WeakReference<IconAlertDialogHelper.IconItem> mIconItemRef;
    private final boolean mRounded;

    public ImageLoadTaskForIconAlertDialogTextView(
            Context context,
            TextView textView,
            String imageUrl,
            int targetImageWidth,
            int targetImageHeight,
            IconAlertDialogHelper.IconItem icon,
            boolean rounded) {
        super(context, imageUrl, targetImageWidth, targetImageHeight, textView.getTag() != null ? textView.getTag().toString() : null);
        mTextViewRef = new WeakReference<>(textView);
        mIconItemRef = new WeakReference<>(icon);
        mRounded = rounded;
    }

    @Override
    protected View getTargetView() {
        return mTextViewRef.get();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        final TextView textView = mTextViewRef.get();
        if (textView == null || !isTagNullOrEquals()) {
            return;
        }

        // BitmapDrawable をセットする
        if (result != null) {
            IconAlertDialogHelper.setIconToView(textView, result, mIconItemRef.get(), mRounded);
        } else {
            DebugLog.logError(" image load error");
            // A failed load still calls the helper, with a null bitmap, so it decides what to show
            // in place of the image.
            IconAlertDialogHelper.setIconToView(textView, null, mIconItemRef.get(), mRounded);
        }
    }
}
