/*
 * Loads an image into a single ImageView and then runs the delegate's load listener. Nothing
 * happens when the delegate reports cancellation, the view has been collected or isTagNullOrEquals
 * fails. On success the bitmap is set and the view is sized and shown.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.ui.adapter.MyRowAdapterUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

public class ImageLoadTaskForImageViewer
        extends ImageLoadTaskBase {

    private final WeakReference<ImageView> mImageViewRef;

    public ImageLoadTaskForImageViewer(
            Context context,
            ImageView imageView,
            String imageUrl,
            int targetImageWidth,
            int targetImageHeight) {
        super(context, imageUrl, targetImageWidth, targetImageHeight, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
    }

    @Override
    protected View getTargetView() {
        return mImageViewRef.get();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Checked first, so a canceled load neither touches the view nor runs the listener.
        if (delegate.isImageLoadCanceled()) {
            // 画像読み込み完了処理をせずに終了
            DebugLog.traceWithCaller("load canceled");
            return;
        }

        final ImageView imageView = mImageViewRef.get();
        if (imageView == null || !isTagNullOrEquals()) {
            return;
        }

        // BitmapDrawable をセットする
        if (result != null) {
            // The view is sized to the bitmap before it is made visible.
            imageView.setImageBitmap(result);

            // ImageViewの縦横サイズを調整する
            MyRowAdapterUtil.myAdjustImageSize(imageView, result);

            imageView.setVisibility(View.VISIBLE);
        } else {
            DebugLog.logError(" image load error");
            // On failure the view keeps whatever image it already shows; the listener below still
            // runs, with null.
            DebugLog.logDebug(" keep first image.");
        }

        // 画像ロードリスナを実行
        delegate.execOnImageLoadListener(result);
    }
}
