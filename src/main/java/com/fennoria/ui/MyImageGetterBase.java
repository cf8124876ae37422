/*
 * Supplies inline emoji drawables for Html-rendered text, sized from the current font size and the
 * configured emoji size. A cached bitmap is resized and returned at once. On a cache miss, a blank
 * placeholder of the same bounds is returned and an asynchronous load is started. The load's
 * completion is handed to the subclass's onAfterLoaded, which decides how to redraw.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;

import com.fennoria.FontSize;
import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.TPConfig;

import java.lang.ref.WeakReference;

import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.AndroidUtil;

public abstract class MyImageGetterBase implements Html.ImageGetter {

	/**
	 * Height basis in dp; setFontSize changes it for later getDrawable calls only.
	 */
	private float mFontSize = FontSize.listTitleSize;

	private final WeakReference<Context> mContextRef;

	public MyImageGetterBase(Activity context) {
		this.mContextRef = new WeakReference<Context>(context);
	}


	@Override
	public Drawable getDrawable(String url) {
		final Context context = mContextRef.get();
		if (context == null) return null;
		Bitmap bitmap = ImageCache.getImage(url);
		Drawable d = null;

		float dpHeight = mFontSize;
		int margin = 0;
		float rawHeight;
		// Small is one dp below the font size, Medium equals it, and any other value, including
		// null, is one dp above. Only Small keeps the fractional pixel value. Example: a 14dp font
		// at density 2 with Medium gives height 28 and width (int)(28 × 1.15) = 32.
		if ("Small".equals(TPConfig.emojiSize)) {
			rawHeight = AndroidUtil.dipToPixels(context, dpHeight - 1);
		} else if ("Medium".equals(TPConfig.emojiSize)) {
			rawHeight = (int) AndroidUtil.dipToPixels(context, dpHeight + 0);
		} else { // Large
			rawHeight = (int) AndroidUtil.dipToPixels(context, dpHeight + 1);
		}
		// The bounds are 15% wider than the square bitmap; top, centre-horizontal gravity places
		// the image within that extra width.
		int width = (int)(rawHeight * 1.15f);
		int height = (int)rawHeight;

		if (bitmap == null) {
			// 非同期で表示する
			new ImageLoadTaskForEmojiView(context, url, new ImageLoadTaskForEmojiView.OnAfterLoadLogicListener() {
				@Override
				public void onAfterLoad(Bitmap bitmap) {
					onAfterLoaded(bitmap);
				}
			}).parallelExecute();

			// 仮イメージを表示する
			d = context.getResources().getDrawable(R.drawable.blank_image_for_twitter_emoji);

		} else {
			int resizeWidth = (int)rawHeight;
			int resizeHeight = (int)rawHeight;
			bitmap = ImageLoader.resizeBitmap(bitmap, resizeWidth, resizeHeight);
			d = new BitmapDrawable(context.getResources(), bitmap);
			((BitmapDrawable)d).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		}

		// Setting the same bounds on the placeholder and the real image keeps the line layout
		// unchanged when the image arrives.
		d.setBounds(margin, margin, width, height);

		return d;
	}

	/**
	 * 非同期読み込み完了時のUI更新処理
	 *
	 * @param bitmap ロード成否。成功時はnon-null。失敗時はnull。
	 */
	protected abstract void onAfterLoaded(Bitmap bitmap);



	public void setFontSize(float fontSize) {
		mFontSize = fontSize;
	}
}
