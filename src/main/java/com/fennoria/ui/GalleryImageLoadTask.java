/*
 * Decodes one MediaStore image into a bitmap scaled down toward a target size, rotates it by its
 * stored orientation, and puts it in an ImageView. The caller tags the ImageView with the image
 * URI string before starting the task, and decoding runs in doInBackground. onPostExecute shows
 * the bitmap only if the views still exist and the ImageView still carries that tag, so a view
 * recycled for another image in the meantime is left alone.
 */
package com.fennoria.ui;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;

public class GalleryImageLoadTask extends DialogAsyncTask<String, Void, Bitmap> {

    /**
     * Views are held weakly, so a pending load does not keep a scrolled-away or closed screen
     * alive.
     */
    private final WeakReference<View> mViewRef;
    private final ContentResolver mContentResolver;
    private final WeakReference<ImageView> mImageRef;
    private final Uri mImageUri;
    private final int mImageWidth;
    private final int mImageHeight;
    /**
     * Snapshot of the tag taken at construction and compared against the ImageView's tag when the
     * load completes.
     */
    private final String mTag;

    public GalleryImageLoadTask(View rootView, ContentResolver contentResolver, ImageView imageView, Uri imageUri, int width, int height) {
        this.mViewRef = new WeakReference<View>(rootView);
        this.mContentResolver = contentResolver;
        this.mImageRef = new WeakReference<ImageView>(imageView);
        this.mImageUri = imageUri;
        this.mTag = imageUri.toString();
        this.mImageWidth = width;
        this.mImageHeight = height;
    }

    /**
     * Reads the image's ORIENTATION column in degrees, returning 0 when the query yields no
     * cursor.
     */
    private static int getOrientationBySimpleQuery(Uri uri, ContentResolver contentResolver) {
        int orientation = 0;
        final String[] columns = {android.provider.MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri, columns, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        DebugLog.logDebug("getOrientationBySimpleQuery: " + orientation);

        return orientation;
    }

    private Bitmap loadImageWithSample(final ContentResolver cr, Uri uri, int ideal_width, int ideal_height) {
        Bitmap bitmap = null;
        AssetFileDescriptor afd = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // This first pass reads only the dimensions into option, without allocating any
            // pixels.
            option.inJustDecodeBounds = true;

            afd = cr.openAssetFileDescriptor(uri, "r");
            BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, option);

            // inSampleSize を計算する
            option.inSampleSize = Math.max(option.outWidth / ideal_width, option.outHeight / ideal_height);
            option.inJustDecodeBounds = false;

            // The second pass on the same descriptor decodes the pixels at the computed sample
            // size.
            bitmap = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, option);
            afd.close();
            afd = null;

            // 画像の回転状態を取得する
            int degree = getOrientationBySimpleQuery(uri, mContentResolver);
            if (degree != 0) {
                DebugLog.logDebug(" rotate");

                // 回転させる
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // Yields a new bitmap whose width and height are swapped for 90 or 270 degrees;
                // filtering smooths the rotated pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Throwable e) {
            DebugLog.logErrorWithException(e);
            bitmap = null;
        } finally {
            // Closes the descriptor when an exception skipped the close above; after a normal
            // close, afd is already null.
            IoUtil.closeQuietly(afd);
        }

        return bitmap;
    }


    @Override
    protected Bitmap doInBackground(String... params) {
        final long startMs = System.currentTimeMillis();
        final ImageView imageView = mImageRef.get();
        Bitmap result = null;
        // If the ImageView has already been collected, no decoding is done and null is returned.
        if (imageView == null) {
            // 既に View が無い
        } else {
            // 画像を読み込む
            result = loadImageWithSample(mContentResolver, mImageUri, mImageWidth, mImageHeight);

            DebugLog.logDebugElapsed("image loaded [" + mImageUri + "], [{elapsed}ms]", startMs);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // メイン スレッドの ImageView にビットマップを表示します。 タグが、
        // まだそれを参照する ImageView に残っている場合にのみ表示されます。その他
        // タスクが再取得されている間に ImageView を再利用しました。
        final ImageView imageView = mImageRef.get();
        if (imageView == null || mViewRef.get() == null) {
            return;
        }
        String current_tag = (String) imageView.getTag();
        if (!mTag.equals(current_tag)) {
            DebugLog.logWarn(" tag mismatch");
            return;
        }

        // A failed load hides the view completely (GONE), unlike the INVISIBLE placeholder state
        // that callers set while loading.
        if (result == null) {
            // 失敗
            DebugLog.logWarn(" invalid result");
            imageView.setVisibility(View.GONE);
            return;
        }

        imageView.setImageBitmap(result);
        imageView.setVisibility(View.VISIBLE);
    }
}
