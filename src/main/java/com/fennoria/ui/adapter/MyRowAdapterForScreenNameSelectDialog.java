/*
 * Binds UserInfo rows, each a name, an @screen name and a profile thumbnail, for a screen-name
 * selection list, recycling row views through a ViewHolder. getView fills the texts and calls
 * prepareThumbnail, which sizes the thumbnail square and calls prepareImageView. That method takes
 * the bitmap from ImageCache, crops a non-square one once and caches the crop under the key plus
 * ":cut", or starts a delayed background load when nothing is cached. The profile image URL serves
 * both as the cache key and as the ImageView tag.
 */
package com.fennoria.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.App;
import com.fennoria.FontSize;
import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.db.UserInfo;
import com.fennoria.ui.ImageLoadTaskForListView;

import java.util.LinkedList;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

public class MyRowAdapterForScreenNameSelectDialog extends ArrayAdapter<UserInfo> {

    // ユーザー情報エントリ
    static class ViewHolder {
        public TextView nameText;
        public TextView screenNameText;
        public ImageView thumbImage;
    }

    // UserInfo Item 一覧
    private LinkedList<UserInfo> items;

    // 親Context
    private Context mContext;

    // Row インフレータ
    private LayoutInflater inflater;

    public MyRowAdapterForScreenNameSelectDialog(final Context context, int textViewResourceId, LinkedList<UserInfo> objects) {
        super(context, textViewResourceId, objects);

        mContext = context;
        // The same list instance is passed to the superclass, so getView reads exactly the rows
        // the adapter was built with.
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Bitmap prepareImageView(final String key, final ImageView imageView, final int targetSize) {

        // The tag is set first on every path, so a recycled view always carries the key of the row
        // it now shows.
        imageView.setTag(key);

        final Bitmap image = ImageCache.getImage(key);

        Bitmap result = null;
        if (image != null) {
            // キャッシュにあり

            final int w = image.getWidth();
            final int h = image.getHeight();

            if (w == h) {
                // 切り抜き不要

                // そのまま使う
                DebugLog.logDebugElapsed("prepareImageView[{elapsed}ms][" + key + "], found cache, no need to cut [" + w + "," + h + "]", App.sStartedAt);
                result = image;

            } else {
                // 要切り抜きなのでキャッシュチェックする

                // キャッシュチェック
                Bitmap cachedCutBitmap = ImageCache.getImage(key + ":cut");
                // A non-square image's crop is looked up under key + ":cut", so it is computed
                // once per image; for key U the crop is stored as "U:cut" beside the uncropped
                // original under U.
                if (cachedCutBitmap != null) {
                    // 切り抜き済みキャッシュにあり
                    DebugLog.logDebugElapsed("prepareImageView[{elapsed}ms][" + key + "], found inscribe cut cache, no need to cut [" + w + "," + h + "]", App.sStartedAt);
                    result = cachedCutBitmap;

                } else {
                    // 切り抜く
                    try {
                        result = ImageLoader.cropToSquare(image);

                        // キャッシュに保存しておく
                        ImageCache.setImage(key + ":cut", result);

                    } catch (Throwable e) {
                        // Catching Throwable means a crop failure, including an out-of-memory
                        // error, hides the thumbnail and returns null rather than breaking list
                        // rendering.
                        DebugLog.logErrorWithException(e);

                        // 非表示にしておく
                        imageView.setImageBitmap(null);
                        imageView.setVisibility(View.INVISIBLE);

                        return null;
                    }
                    DebugLog.logDebugElapsed("prepareImageView[{elapsed}ms][" + key + "], found cache, cut [" + w + "," + h + "] => "
                            + result.getWidth() + "," + result.getHeight() + "]", App.sStartedAt);
                }
            }

            ImageLoader.setBitmapToView(imageView, result, TPConfig.useRoundedThumbnail);

            imageView.setVisibility(View.VISIBLE);

        } else {
            // キャッシュなし

            DebugLog.logDebugElapsed("prepareImageView[{elapsed}ms][" + key + "], cache not found", App.sStartedAt);

            // On a cache miss the view is cleared and hidden at once, so a recycled row does not
            // show the previous user's image while the load runs.
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.INVISIBLE);

            try {
                // The task gets a 500 ms delay and crop mode, and this branch returns null because
                // the bitmap only arrives later.
                final int delay = 500;
                DebugLog.logDebug("prepareImageView, load, delay[" + delay + "]");
                ImageLoadTaskForListView task =
                        new ImageLoadTaskForListView(mContext, imageView, key, targetSize, delay, TPConfig.useRoundedThumbnail);
                task.setPerfLogEventTitle("ImageLoadTask ScreenName");
                task.mInscribeCutMode = true;
                task.parallelExecute();
            } catch (Throwable e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return result;
    }

    /**
     * サムネイル取得
     */
    private void prepareThumbnail(final ImageView thumbnail, final String imageUrl) {
        // サムネイル表示サイズ
        int minDipSize = TPConfig.thumbnailSizeDip;

        // サムネイル処理
        if (imageUrl != null) {

            // 画像取得処理
            {
                // Target size 96 goes only to the background load; the shown size comes from
                // thumbnailSizeDip below, and the returned bitmap is not used.
                prepareImageView(imageUrl, thumbnail, 96);
            }

            // サイズ調整
            if (mContext != null) {
                // The cast requires the thumbnail's layout params to be MarginLayoutParams; width
                // and height both get thumbnailSizeDip converted to pixels, keeping the frame
                // square.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbnail.getLayoutParams();
                params.width = AndroidUtil.dipToPixelsInt(mContext, minDipSize);
                params.height = params.width;
                thumbnail.setLayoutParams(params);
            }

        } else {
            // 枠はあるが画像がない

            // 非表示にする
            thumbnail.setTag(null);
            // prepareImageView sets visibility on every later bind, so a recycled row hidden here
            // shows its thumbnail again for a user with an image.
            thumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        View view = convertView;
        // New rows are inflated and their child views looked up once; recycled rows reuse the
        // holder stored in the view tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_screen_name_select, null);
            holder = new ViewHolder();

            holder.nameText = (TextView) view.findViewById(R.id.name_text);
            holder.screenNameText = (TextView) view.findViewById(R.id.screen_name_text);
            holder.thumbImage = (ImageView) view.findViewById(R.id.thumb_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserInfo ui = items.get(position);
        if (ui != null) {
            // name
            TextView name = holder.nameText;
            name.setTextSize(FontSize.listTitleSize);
            name.setTextColor(ThemeColor.titleTextColor);
            name.setLines(1);
            name.setGravity(Gravity.FILL);
            {
                // The padding is a third of the title font size in pixels, truncated to int first;
                // if that size is 42 px, p is 14, giving the name 14 above and 7 below and the
                // screen name 7 above and 14 below, so the two lines sit closer to each other than
                // to the row edges.
                int p = 1 * (AndroidUtil.dipToPixelsInt(mContext, (int) FontSize.listTitleSize)) / 3;
                name.setPadding(p, p, p, p / 2);
            }
            name.setText(ui.name);
            App.setAppTypeface(name);

            // screen name
            TextView screenName = holder.screenNameText;
            screenName.setTextSize(FontSize.listTitleSize);
            screenName.setTextColor(ThemeColor.dateTextColor);
            screenName.setLines(1);
            screenName.setGravity(Gravity.FILL);
            {
                int p = 1 * (AndroidUtil.dipToPixelsInt(mContext, (int) FontSize.listTitleSize)) / 3;
                screenName.setPadding(p, p / 2, p, p);
            }
            screenName.setText("@" + ui.screenName);
            App.setAppTypeface(screenName);

            // thumb image
            ImageView thumbImage = holder.thumbImage;
            // After the thumbnail is set, the row gets 2 pixels of padding above and below, in raw
            // pixels, not dip.
            prepareThumbnail(thumbImage, ui.profileUrl);

            // 行の上下の余白を調整する
            view.setPadding(0, 2, 0, 2);
        }

        return view;
    }
}
