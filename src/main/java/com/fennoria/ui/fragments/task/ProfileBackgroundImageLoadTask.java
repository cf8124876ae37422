/*
 * Loads a profile header background image in the background, resizes it to the container's width
 * and draws it through a theme-dependent color filter. It then shows the result in that
 * container's background_image_view. The image comes from a local cache file when
 * isLocalImageCacheFileWithInKeepSec accepts that file. Otherwise it is downloaded, and the
 * unfiltered download is written to the cache. The fragment and container view are held weakly, so
 * each step checks for null and gives up with null when either is gone.
 */
package com.fennoria.ui.fragments.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.ImageLoadTaskDelegate;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.TPImageUtil;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

/**
 * プロフィールヘッダ部分の背景画像を読み込む
 */
public class ProfileBackgroundImageLoadTask extends DialogAsyncTask<Void, Void, Bitmap> {

	/**
	 * Weak, so the task does not keep the fragment reachable; get() returns null once it has been
	 * collected.
	 */
	private final WeakReference<ProfileFragment> mProfileFragmentRef;
	private final String mBackgroundImageUrl;
	/**
	 * Weak like the fragment reference; the view gives the target width in filter and the
	 * ImageView in onPostExecute.
	 */
	private final WeakReference<View> mViewRef;

	public ProfileBackgroundImageLoadTask(ProfileFragment profileFragment, String backgroundImageUrl, View containerView) {
		this.mProfileFragmentRef = new WeakReference<ProfileFragment>(profileFragment);
		this.mBackgroundImageUrl = backgroundImageUrl;
		this.mViewRef = new WeakReference<View>(containerView);
	}

	/**
	 * Scales src to the container view's current width, keeping the aspect ratio, and draws it
	 * through the lighting filter into a new bitmap. Returns null for a null src, a collected
	 * view, a zero width or height, or an OutOfMemoryError.
	 */
	private Bitmap filter(Bitmap src) {
	    if (src == null || mViewRef.get() == null) {
            return null;
        }

        final int viewWidth = mViewRef.get().getWidth();

		// 背景をコンテナのサイズにあわせてリサイズする
		int srcWidth = src.getWidth();
		int orgHeight = src.getHeight();
		// Integer math keeps the width ratio: a 1500x500 image in a 1080-wide view gives
		// 500*1080/1500 = 360.
		int newHeight = orgHeight * viewWidth / srcWidth;
		// A view with width 0 leaves nothing to draw into, so no bitmap is created.
		if (viewWidth == 0 || newHeight == 0) {
			DebugLog.logWarn("invalid width/height [" + viewWidth + ", " + newHeight + "]");
			return null;
		}
        Bitmap dest = null;
        try {
            dest = Bitmap.createBitmap(viewWidth, newHeight, src.getConfig());
            
            // フィルタ、リサイズしてセット
            Canvas c = new Canvas(dest);
            int filterColor = 0x00000000;
            if (ThemeColor.isLightTheme(TPConfig.theme)) {
                filterColor = 0x808080;
            } else {
                filterColor = 0x00000000;
            }
            // LightingColorFilter multiplies each RGB channel by the first color and adds the
            // second; the light theme adds the same value it multiplies by, the dark theme adds
            // nothing.
            LightingColorFilter filter = new LightingColorFilter(0x808080, filterColor);
            Paint p = new Paint();
            p.setColorFilter(filter);
            Matrix matrix = new Matrix();
            // Same ratio as newHeight but as a float, so the drawn image fills the new bitmap's
            // width.
            float scale = (float)viewWidth / srcWidth;
            matrix.postScale(scale, scale);
            c.drawBitmap(src, matrix, p);
        } catch (OutOfMemoryError e) {
            dest = null;
            DebugLog.logErrorWithException(e);
        }
		return dest;
	}

    @Override
	protected Bitmap doInBackground(Void... params) {
		// 一旦スリープして待つ
		SystemClock.sleep(300);

		// After a fixed 300 ms pause, a collected fragment or a fragment without an activity ends
		// the task with null.
		if (mProfileFragmentRef.get() == null) {
			return null;
        }
        final FragmentActivity context = mProfileFragmentRef.get().getActivity();
		if (context == null) {
			DebugLog.warnWithCaller("context is null");
			return null;
        }
        final String localImageCacheFilePath = TPImageUtil.getLocalImageCacheFilePath(context, mBackgroundImageUrl, 0);
        if (ImageLoadTaskDelegate.isLocalImageCacheFileWithInKeepSec(localImageCacheFilePath, mBackgroundImageUrl)) {
            try {
                Bitmap cachedBitmap = BitmapFactory.decodeFile(localImageCacheFilePath);
                // A cache file that decodes to null is deleted below, and the image is downloaded
                // instead.
                if (cachedBitmap != null) {
                    // キャッシュ有りなのでそれを読み込む
                    return filter(cachedBitmap);
                }
            } catch (OutOfMemoryError e) {
                DebugLog.logErrorWithException(e);
                // An OutOfMemoryError while decoding returns null without deleting the file or
                // downloading.
                return null;
            }
            // 読み込み失敗→キャッシュを破棄
            new File(localImageCacheFilePath).delete();
        }

        try {
            // ロードする
            Bitmap bmp = ImageLoader.downloadImage(context, mBackgroundImageUrl);
            // Only a non-null download is written to the cache; filter then turns a null bitmap
            // into a null result.
            if (bmp != null) {
                // キャッシュに保存
                ImageLoader.dumpBitmap(
                        TPUtil.makeLocalImageCacheFilename(mBackgroundImageUrl, 0),
                        bmp,
                        context);
            }
            return filter(bmp);
        } catch (IOException e) {
            DebugLog.logErrorWithException(e);
            return null;
        }
    }
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);

		// Nothing is shown when loading failed or the container view was collected.
		if (result != null && mViewRef.get() != null) {
			final ImageView image = (ImageView)mViewRef.get().findViewById(R.id.background_image_view);
			if (image != null) {
				image.setImageBitmap(result);
				image.setVisibility(View.VISIBLE);

				final int w = image.getDrawable().getIntrinsicWidth();
				final int h = image.getDrawable().getIntrinsicHeight();

				// The margins are zeroed and the size is set to the drawable's intrinsic width and
				// height, so the view takes the bitmap's own dimensions.
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
				mlp.topMargin = 0;
				mlp.bottomMargin = 0;
				mlp.leftMargin = 0;
				mlp.rightMargin = 0;
				mlp.width = w;
				mlp.height = h;
				image.setLayoutParams(mlp);
			}
		}
	}
}
