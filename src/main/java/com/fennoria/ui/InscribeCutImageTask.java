/*
 * Crops a bitmap to a square on a background thread, stores the crop in ImageCache, and returns it
 * to the subclass's onPostExecute, which places it in a view. The source bitmap is held weakly. If
 * it has been collected, or any step throws, the result is null.
 */
package com.fennoria.ui;

import android.graphics.Bitmap;

import com.fennoria.ImageCache;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

// 画像を切り抜いてキャッシュに登録するタスクのベースクラス
public abstract class InscribeCutImageTask extends DialogAsyncTask<Void, Void, Bitmap> {

    protected final String mImageUrl;
    /**
     * Weak so a queued task does not keep a large bitmap alive; a collected bitmap ends the task
     * with a null result.
     */
    protected final WeakReference<Bitmap> mImageRef;

    protected InscribeCutImageTask(String imageUrl, Bitmap bitmap) {
        mImageUrl = imageUrl;
        mImageRef = new WeakReference<Bitmap>(bitmap);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmapRounded = null;
        try {
            // 対象 bitmap (ソース)
            Bitmap bitmap = mImageRef.get();
            if (bitmap == null) {
                return null;
            }

            // 無差別に正方形に切り抜き
            bitmapRounded = ImageLoader.cropToSquare(bitmap);

            // 時間計測
            long t1 = System.currentTimeMillis();

            // キャッシュに登録
            String cacheKey = mImageUrl + ":cut";
            // The cache key is the image URL with ":cut" appended, for example "a.png" becomes
            // "a.png:cut", so the cropped copy has a key of its own.
            ImageCache.setImage(cacheKey, bitmapRounded);

            // 時間計測
            DebugLog.logDebugElapsed("__prepareImageView[{elapsed}ms][" + mImageUrl + "], found cache, cut [" + bitmap.getWidth() + "," + bitmap.getHeight()
                    + "] => " + bitmapRounded.getWidth() + "," + bitmapRounded.getHeight() + "]", t1);

        } catch (Throwable e) {
            // Any Throwable, including an out-of-memory error from cropping, becomes a null result
            // that the subclasses show as no image.
            DebugLog.logErrorWithException(e);
            bitmapRounded = null;
        }

        return bitmapRounded;
    }

}
