/*
 * Loads a list-row image into an ImageView, optionally rounded. On success the bitmap is sized to
 * the view and set. On failure a dummy drawable scaled to a square of the delegate's shrunk size
 * is set instead and stored in ImageCache under the tag. In both cases the view may fade in and is
 * made visible, and the listener gets the original result, which is null when the dummy was used.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.adapter.MyRowAdapterUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.WrappedException;

public class ImageLoadTaskForListView
        extends ImageLoadTaskBase {

    private final WeakReference<ImageView> mImageViewRef;
    private final boolean mRounded;

    public ImageLoadTaskForListView(Context context, ImageView imageView, String imageUrl, int targetImageWidth, int targetImageHeight, boolean rounded) {
        super(context, imageUrl, targetImageWidth, targetImageHeight, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
        mRounded = rounded;
    }

    /**
     * Fades from 0.1 to full opacity over 500 ms, only when TPConfig.useImageAlphaAnimation is
     * set.
     */
    private void setAlphaAnimationIfNeeded(ImageView imageView) {
        if(TPConfig.useImageAlphaAnimation) {
            final AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(500);
            imageView.setAnimation(anim);
        }
    }

    @Override
    protected View getTargetView() {
        return mImageViewRef.get();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A canceled load returns before touching the view or running the listener.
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
            // ImageViewの縦横サイズを調整する
            MyRowAdapterUtil.myAdjustImageSize(imageView, result);

            if (mRounded) {
                ImageLoader.setBitmapToView(imageView, result, true);
            } else {
                ImageLoader.setBitmapToView(imageView, result, false);
            }
        } else {
            DebugLog.logError(" image load error");

            // mContextRef belongs to the base class. Without a context the dummy cannot be
            // decoded, so the view is left as is and the listener does not run.
            final Context context = mContextRef.get();
            if (context == null) {
                return;
            }

            Bitmap dummy;
            try {
                // If decoding or scaling fails, the method returns here and also skips the fade,
                // the visibility change and the listener.
                dummy = BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy_image);
                // Both sides are delegate.mShrinkedImageSize, so the dummy is square; below it is
                // cached under mTag, the view's tag string, rather than under the URL.
                dummy = ImageLoader.scaleToFill(dummy, delegate.mShrinkedImageSize, delegate.mShrinkedImageSize);
            } catch (OutOfMemoryError e) {
                DebugLog.logErrorWithException(e);
                return;
            } catch (WrappedException e) {
                DebugLog.logErrorWithException(e);
                return;
            }

            // メモリキャッシュに登録する
            ImageCache.setImage(mTag, dummy);

            // 画像をセットする
            if (mRounded) {
                ImageLoader.setBitmapToView(imageView, dummy, true);
            } else {
                ImageLoader.setBitmapToView(imageView, dummy, false);
            }
        }

        setAlphaAnimationIfNeeded(imageView);

        // フェード表示する
        imageView.setVisibility(View.VISIBLE);

        // 画像ロードリスナを実行
        delegate.execOnImageLoadListener(result);
    }
}
