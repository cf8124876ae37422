/*
 * Static helpers for timeline rows. They put cached bitmaps into image views and crop non-square
 * ones in the background. They build row backgrounds, with an optional two-color vertical
 * gradient, and size image views to a bitmap's aspect ratio. They hide dividers around the
 * trailing spacer row and decide whether a tweet is muted. Positive mute verdicts are stored in
 * App.sMuteStatusIdCache by status id, and isMuteTweet checks that cache before any rule.
 */
package com.fennoria.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.App;
import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.InscribeCutImageTaskForImageView;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import java.util.LinkedList;

import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.AndroidUtil;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class MyRowAdapterUtil {

    /**
     * Returns the bitmap actually placed in the view, or null while nothing is shown; bitmap must
     * not be null. A square image goes in as is. A non-square one is replaced by its cropped copy
     * cached under the key plus ":cut". If that copy is absent, a cropping task starts and the
     * view is cleared and made INVISIBLE, which keeps its layout space. Rounding needs both a
     * profile icon and the rounded-thumbnail setting.
     */
    public static Bitmap __prepareImageViewByCache(String chacheKey, ImageView imageView, Bitmap bitmap, boolean isProfileIcon) {
        boolean showRound;
        if (bitmap.getWidth() == bitmap.getHeight()) {
            // 正方形の場合はそのまま設定する
            showRound = isProfileIcon && TPConfig.useRoundedThumbnail;
            ImageLoader.setBitmapToView(imageView, bitmap, showRound);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // 正方形でない場合、キャッシュがあれば切り出し画像を設定、なければ切り出し処理を実施
            Bitmap cutImage = ImageCache.getImage(chacheKey + ":cut");
            if (cutImage != null) {
                showRound = isProfileIcon && TPConfig.useRoundedThumbnail;
                ImageLoader.setBitmapToView(imageView, cutImage, showRound);
                imageView.setVisibility(View.VISIBLE);
                bitmap = cutImage;
            } else {
                new InscribeCutImageTaskForImageView(chacheKey, imageView, bitmap).parallelExecute();

                imageView.setImageBitmap(null);
                imageView.setVisibility(View.INVISIBLE);
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Selected, focused and pressed states share one highlight color. A StateListDrawable uses the
     * first state set that matches, so the empty set, which matches everything, has to come last
     * as the default. A gradDiffLevel of 0 or 256 gives a flat color. Any other value fades from
     * color at the top to makeBottomGradColor's result at the bottom.
     */
    static StateListDrawable createStateListDrawable(int color, int gradDiffLevel) {
        StateListDrawable res = new StateListDrawable();

        // 選択時
        res.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(0xff83d1ed));
        // フォーカス時
        res.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0xff83d1ed));
        // プレス時
        res.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xff83d1ed));
        // 通常時
        if (gradDiffLevel == 256 || gradDiffLevel == 0) {
            // グラデも何もない場合はそのまま
            res.addState(new int[] {}, new ColorDrawable(color));
        } else {
            int bottomColor = makeBottomGradColor(color, gradDiffLevel);
            int[] colors = new int [] {color, bottomColor};
            GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            res.addState(new int[] {}, normalDrawable);
        }
        return res;
    }

    /**
     * Checks the start view first, then each parent in turn. It returns null once a parent is
     * absent or is a ViewParent that is not a View, as at the top of the hierarchy.
     */
    public static View findRootView(View targetView) {
        // 対象を含む行のルートViewを探す
        while (true) {
            if (targetView.getId() == R.id.list_row_root) {
                // found
                return targetView;
            }
            if (targetView.getParent() == null) {
                // not found
                return null;
            }
            if (targetView.getParent() instanceof View == false) {
                // not found
                return null;
            }
            targetView = (View) targetView.getParent();
        }
    }

    /**
     * Client names match as case-sensitive substrings of the source name. Mute words match
     * case-insensitively, because both the word and the URL-expanded tweet text are upper-cased.
     */
    public static boolean isMuteClientWord(Status status) {
        // ミュートクライアント
        String srcName = TPUtil.getSourceName(status.getSource());
        for (String ignoreClient: TPConfig.muteClients) {
            if (srcName.contains(ignoreClient)) {
                return true;
            }
        }

        // ミュートワード
        String statusText = Twitter4JUtil.getStatusTextWithExpandedURLs(status).toUpperCase();
        for (String ignoreWord: TPConfig.muteWords) {
            String ignoreWordUpperCase = ignoreWord.toUpperCase();
            if (statusText.contains(ignoreWordUpperCase)) {
                return true;
            } else if (ignoreWordUpperCase.startsWith("#")) {
                String ignoreJpWord = "\uff03" + ignoreWordUpperCase.substring(1, ignoreWordUpperCase.length());
                if (statusText.contains(ignoreJpWord)) {
                    return true;
                }
            }
        }

        // ミュートユーザは別ルーチンで処理

        // not ignored
        return false;
    }

    public static boolean isMuteUser(User user) {
        if (user == null) {
            return false;
        }

        // Mute users are stored with a leading '@' and matched exactly, case included. A null user
        // was already answered false above.
        String screenName = "@" + user.getScreenName();
        return TPConfig.muteUsersSet.contains(screenName);
    }

    /**
     * The checks run in a fixed order: cached verdict, own tweet, user rule, then client and word
     * rules. A cached verdict therefore wins even over the own-tweet exemption. Only positive
     * verdicts are cached, so an unmuted status is re-evaluated on every call.
     */
    public static boolean isMuteTweet(Status status, long myUserId) {
        User user = status.getUser();
        long statusId = status.getId();

        // まずキャッシュをチェック
        if (App.sMuteStatusIdCache.get(statusId) != null) {
            DebugLog.logDebug("mute by cache[STATUS][" + statusId + "]");
            return true;
        }

        // 自分のツイートは無視しない
        if (user != null && user.getId() == myUserId) {
            DebugLog.logDebug("do not mute cause it's my tweet");
            return false;
        }

        // ミュートユーザ
        if (isMuteUser(user)) {
            App.sMuteStatusIdCache.put(statusId, true);
            DebugLog.logDebug("put mute cache[STATUS] [" + statusId + "]");
            return true;
        }

        // ミュートクライアント/ワード
        if (isMuteClientWord(status)) {
            App.sMuteStatusIdCache.put(statusId, true);
            DebugLog.logDebug("put mute cache[STATUS] [" + statusId + "]");
            return true;
        }

        // mute判定されなかった
        return false;
    }

    /**
     * Reads profile_<screenName>.json from this account's cache files. It returns null when the
     * file is absent or the JSON fails to parse; parse errors are logged, not thrown.
     */
    public static User loadProfileCacheFile(Context context, long accountId, final String screenName) {
        final String fileName = "profile_" + screenName + ".json";

        String jsonObject = TPUtil.loadAccountCacheFile(context, accountId, fileName);
        if (jsonObject != null) {
            try {
                return TwitterObjectFactory.createUser(jsonObject);
            } catch (TwitterException e) {
                DebugLog.logErrorWithException(e);
            } finally {
                DebugLog.logDebug("loadProfileCacheFile: cache file loaded[" + screenName + "]");
            }
        }

        return null;
    }

    /**
     * Shifts each RGB channel by gradDiffLevel and clamps it to 0..255, and the result is always
     * opaque. Example: 0x336699 with level 32 gives 0x5386B9. A red of 240 plus 32 clamps to 255.
     */
    public static int makeBottomGradColor(int color, int gradDiffLevel) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red += gradDiffLevel;
        green += gradDiffLevel;
        blue += gradDiffLevel;

        if (red > 255) {
            red = 255;
        } else if (red < 0) {
            red = 0;
        }

        if (green > 255) {
            green = 255;
        } else if (green < 0) {
            green = 0;
        }

        if (blue > 255) {
            blue = 255;
        } else if (blue < 0) {
            blue = 0;
        }

        return Color.rgb(red, green, blue);
    }

    /**
     * 縦横比を維持したまま縮小・拡大する
     *
     * @param imageView imageView
     * @param bitmap bitmap
     */
    public static void myAdjustImageSize(ImageView imageView, Bitmap bitmap) {
        // The cast throws unless the params are MarginLayoutParams. The old sizes are kept to
        // detect a change.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();

        int oldImageWidth = lp.width;
        int oldImageHeight = lp.height;

        // 幅高さに合うアスペクトでbitmapサイズを作成する
        if (bitmap != null) {

            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();

            // The width is kept when the bitmap is at least as wide as it is tall, and the height
            // otherwise. The other side is derived with integer division. Example: width 200 and a
            // 400x300 bitmap give height 200*300/400 = 150.
            if (bw >= bh) {
                // 横長画像
                lp.height = lp.width * bh / bw;

            } else {
                // 縦長画像
                lp.width = lp.height * bw / bh;
            }

            // サイズが変わっていれば更新する
            if (lp.width == oldImageWidth && lp.height == oldImageHeight) {

                DebugLog.logDebug(" adjust image size : [" + lp.width + "," + lp.height + "], [" + bw + "," + bh + "], not changed");
                
            } else {

                DebugLog.logDebug(" adjust image size : [" + lp.width + "," + lp.height + "], [" + bw + "," + bh + "], old[" + oldImageWidth + "," + oldImageHeight + "]");

                // LayoutParamsを更新する
                imageView.setLayoutParams(lp);

            }
        }
    }

    /**
     * A retweet takes priority over a mention line. Non-status rows and statuses missing from
     * App.sStatusCache fall through to the normal color. Each drawable is built once per holder
     * and reused, so the theme colors read on first use stay with that holder.
     */
    public static void prepareBackground(MyRowAdapterForTimeline.ViewHolder holder, ListData listData, boolean isMentionLine) {
        if (listData.type == ListData.Type.STATUS) {
            Status status = App.sStatusCache.get(listData.getId());
            if (status != null) {
                if (status.isRetweet()) {
                    if (holder.backgroundDrawableRT == null) {
                        holder.backgroundDrawableRT = createStateListDrawable(ThemeColor.bgRtColor, ThemeColor.bgGradDiffLevel);
                    }
                    AndroidUtil.setBackgroundCompat(holder.itemView, holder.backgroundDrawableRT);
                    return;

                } else if (isMentionLine) {
                    if (holder.backgroundDrawableMention == null) {
                        holder.backgroundDrawableMention = createStateListDrawable(ThemeColor.bgMentionColor, ThemeColor.bgGradDiffLevel);
                    }
                    AndroidUtil.setBackgroundCompat(holder.itemView, holder.backgroundDrawableMention);
                    return;

                }
            }
        }
        // 通常
        if (holder.backgroundDrawableNormal == null) {
            holder.backgroundDrawableNormal = createStateListDrawable(ThemeColor.bgColor, ThemeColor.bgGradDiffLevel);
        }
        AndroidUtil.setBackgroundCompat(holder.itemView, holder.backgroundDrawableNormal);
    }

    protected static void prepareDivider(View divider, Drawable dividerDrawable, int position, ListData listData, LinkedList<ListData> mListData) {
        // Example with 10 items whose last is a spacer: positions 8 and 9 get an INVISIBLE
        // divider, and the others a visible one with the drawable applied.
        if (position == mListData.size() - 2 && mListData.get(position + 1).type == ListData.Type.DUMMY_SPACER) {
            // 次が末尾のスペーサーの場合は非表示にする
            divider.setVisibility(View.INVISIBLE);

        } else if (position == mListData.size() - 1 && listData.type == ListData.Type.DUMMY_SPACER) {
            // この行が末尾のスペーサーの場合は非表示にする
            divider.setVisibility(View.INVISIBLE);

        } else {
            // divider設定
            divider.setVisibility(View.VISIBLE);

            AndroidUtil.setBackgroundCompat(divider, dividerDrawable);
        }
    }

    static void setBodyTextLineSpacing(TextView bodyText) {
        // lineSpacing is a percentage used as the multiplier, so 150 gives 1.5. A value of 0
        // leaves the view's spacing untouched.
        if (TPConfig.lineSpacing != 0) {
            float f = (float) TPConfig.lineSpacing / 100.0f;
            bodyText.setLineSpacing(0.0f, f);
        }
    }

}
