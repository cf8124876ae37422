/*
 * Puts the cropped bitmap into an ImageView once the background crop finishes. The ImageView's tag
 * is recorded at creation and checked again afterward. If the view is gone or its tag has changed
 * because the row was reused, the result is dropped.
 */
package com.fennoria.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

public class InscribeCutImageTaskForImageView extends InscribeCutImageTask {

    private final WeakReference<ImageView> mPhotoImageRef;
    private final String mTag;

    public InscribeCutImageTaskForImageView(String imageUrl, ImageView iv, Bitmap cachedImage) {
        super(imageUrl, cachedImage);
        mPhotoImageRef = new WeakReference<ImageView>(iv);
        // The ImageView must already carry a tag, or toString throws; this snapshot is what
        // onPostExecute compares against.
        mTag = iv.getTag().toString();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        Bitmap image = mImageRef.get();
        if (image == null) {
            return;
        }


        ImageView iv = mPhotoImageRef.get();
        if (iv == null) {
            DebugLog.logWarn("__prepareImageViewByCache[" + mImageUrl + "]" + this.getClass().getSimpleName() + " : ImageViewが取得できないのでFragment終了とみなしスルーする");
        } else if (!mTag.equals(iv.getTag())) {
            DebugLog.logWarn("__prepareImageViewByCache[" + mImageUrl + "]" + this.getClass().getSimpleName() + " : tagが変化したので行変化とみなしスルーする [" + mTag + "][" + iv.getTag() + "]");
        } else {
            DebugLog.traceWithCaller(" 反映する[" + ((bitmap != null) ? "OK" : null) + "]");
            if (bitmap == null) {
                iv.setImageBitmap(null);
                // INVISIBLE hides a failed image but keeps its layout space, so the row does not
                // shift.
                iv.setVisibility(View.INVISIBLE);
            } else {
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

}
