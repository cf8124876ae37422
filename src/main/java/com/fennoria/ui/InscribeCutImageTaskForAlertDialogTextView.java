/*
 * Puts the cropped bitmap into a dialog row's TextView as its icon through IconAlertDialogHelper.
 * The TextView's tag is recorded when the task is created and checked again after the crop. If the
 * view is gone, or the tag no longer matches because the row now shows another item, the result is
 * dropped.
 */
package com.fennoria.ui;

import android.graphics.Bitmap;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;

public class InscribeCutImageTaskForAlertDialogTextView extends InscribeCutImageTask {

    private final WeakReference<TextView> mTextViewRef;
    private final String mTag;
    private final WeakReference<IconAlertDialogHelper.IconItem> mIconItemRef;
    private final boolean mRounded;

    public InscribeCutImageTaskForAlertDialogTextView(String targetImageUrl, TextView tv, Bitmap cachedImage, IconAlertDialogHelper.IconItem iconItem, boolean rounded) {
        super(targetImageUrl, cachedImage);
        mTextViewRef = new WeakReference<TextView>(tv);
        // The view must already carry a tag, or toString throws here; the tag is kept as a String
        // snapshot for comparison later.
        mTag = tv.getTag().toString();
        mIconItemRef = new WeakReference<IconAlertDialogHelper.IconItem>(iconItem);
        mRounded = rounded;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A collected source bitmap means doInBackground produced nothing, so the view is left as
        // it is.
        Bitmap image = mImageRef.get();
        if (image == null) {
            return;
        }


        TextView tv = mTextViewRef.get();
        if (tv == null) {
            DebugLog.warnWithCaller("[" + mImageUrl + "] : tvが取得できないのでスルー");
        } else if (!mTag.equals(tv.getTag())) {
            DebugLog.warnWithCaller("[" + mImageUrl + "] : tagが変化したので行変化とみなしスルー [" + mTag + "][" + tv.getTag() + "]");
        } else {
            DebugLog.traceWithCaller(" 反映する[" + ((bitmap != null) ? "OK" : null) + "]");
            if (bitmap == null) {
                // A null result, from a failed crop, is still passed to the helper so the row gets
                // its null-icon treatment instead of a stale image.
                IconAlertDialogHelper.setIconToView(tv, null, mIconItemRef.get(), mRounded);
            } else {
                IconAlertDialogHelper.setIconToView(tv, bitmap, mIconItemRef.get(), mRounded);
            }
        }
    }

}
