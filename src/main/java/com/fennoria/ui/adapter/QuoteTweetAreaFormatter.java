/*
 * Fills the quoted-tweet box of a timeline row. The status-based entry point either caches an
 * embedded quoted status or derives the quoted id, then passes the id to the id-based renderer.
 * That renderer looks the status up in the cache, then in the database. As a last resort it shows
 * "Loading..." and starts a QuoteStatusLoadTask, which calls the renderer again once the status is
 * cached. With a status found, it builds the name line, the body or a mute notice, and one photo.
 * The body's right margin is set last because it depends on whether the photo stayed visible.
 */
package com.fennoria.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.App;
import com.fennoria.FontSize;
import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.db.RawDataUtil;
import com.fennoria.ui.MyImageGetterForRowAdapter;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.Twitter4JUtil;
import com.fennoria.util.TwitterImageUrlUtil;

import java.util.ArrayList;

import jp.quasatro.util.AndroidUtil;

import twitter4j.Status;
import twitter4j.User;

class QuoteTweetAreaFormatter {
    /**
     * Replaces the quote with plain text. The name line and photo are hidden first, so the margin
     * step picks the outer margin.
     */
    static void __setQuoteMessage(
            MyFragment fennoRiaInterface, MyRowAdapterForTimeline.ViewHolder viewHolder, String message) {
        viewHolder._showQuoteArea(true);
        viewHolder.quoteNameLineText.setVisibility(View.GONE);
        viewHolder.quotePhotoImage1.setVisibility(View.GONE);
        viewHolder.quotePhotoImage1VideoMark.setVisibility(View.GONE);
        ___setQuoteBodyMargins(fennoRiaInterface, viewHolder);
        viewHolder.quoteBodyText.setText(message);
    }

    public static void prepareQuoteTweetArea(
            MyFragment fennoRiaInterface, boolean isDetailFragment,
            MyRowAdapterForTimeline.ViewHolder viewHolder, long quoteTweetStatusId) {
        // Without a fragment there is no activity or resources for the lookups, so the views are
        // left as they were.
        if (fennoRiaInterface == null) {
            return;
        }

        View quoteAreaBorder = viewHolder.quoteAreaBorder;
        TextView quoteNameLineText = viewHolder.quoteNameLineText;
        TextView quoteBodyText = viewHolder.quoteBodyText;

        // 色設定
        quoteAreaBorder.setVisibility(View.VISIBLE);
        quoteBodyText.setVisibility(View.VISIBLE);
        // Quote text is 85% of the list title size; a title size of 16 gives 13.6.
        quoteBodyText.setTextSize(FontSize.listTitleSize * 0.85F);
        MyRowAdapterUtil.setBodyTextLineSpacing(quoteBodyText);
        if (isDetailFragment) {
            quoteBodyText.setTextColor(ThemeColor.bodyTextColor);
        } else {
            quoteBodyText.setTextColor(ThemeColor.readTextColor);
        }

        App.setAppTypeface(quoteBodyText);

        // ステータスが見つかったら処理する
        // 1) キャッシュ上に有ればそれを使う
        Status quoteTweetStatus = App.sStatusCache.get(quoteTweetStatusId);

        // 2) なければDBから検索
        if (quoteTweetStatus == null) {
            final ArrayList<Long> darray = new ArrayList<Long>();
            darray.add(quoteTweetStatusId);
            quoteTweetStatus = RawDataUtil.loadStatuses(fennoRiaInterface.getActivity(), quoteTweetStatusId, darray, App.sStatusCache);
        }

        // 3) DBにもない場合はWebに読みに行く
        if (quoteTweetStatus == null) {
            // ステータスが見つからない場合はダミーを設定する
            quoteNameLineText.setVisibility(View.GONE);
            viewHolder.quotePhotoImage1.setVisibility(View.GONE);
            viewHolder.quotePhotoImage1VideoMark.setVisibility(View.GONE);
            quoteBodyText.setText("Loading...");

            // Webから読みだし
            QuoteStatusLoadTask task = new QuoteStatusLoadTask(fennoRiaInterface, quoteTweetStatusId, viewHolder, viewHolder.currentPosition);
            task.parallelExecute();
            viewHolder.tasks.add(task);
            // This runs after the photo is hidden, because ___setQuoteBodyMargins reads the
            // photo's visibility.
            ___setQuoteBodyMargins(fennoRiaInterface, viewHolder);
            return;
        }

        User user = quoteTweetStatus.getUser();

        // ○ xxx@yyyy
        // xxxがuser.getName()、yyyがuser.getScreenName()
        if (user == null) {
            quoteNameLineText.setVisibility(View.GONE);

        } else {
            // 色を設定する
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int startIndex;

            // The display name gets the user's label color at the list date size. " @screenName"
            // gets 85% of that size in the date color. Both sizes are converted from sp and
            // truncated to whole pixels.
            startIndex = builder.length();
            builder.append(user.getName()); // 表示名
            int fontSize1 = (int) AndroidUtil.spToPixels(fennoRiaInterface.getActivity(), FontSize.listDateSize);
            builder.setSpan(new AbsoluteSizeSpan(fontSize1), startIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int color = LabelColor.getUserColor(user.getId());
            // A black label color is swapped for the theme title color.
            if (color == Color.BLACK) {
                // 黒の場合はタイトル色を使う
                color = ThemeColor.titleTextColor;
            }
            builder.setSpan(new ForegroundColorSpan(color), startIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex = builder.length();
            builder.append(" @" + user.getScreenName());
            int fontSize = (int) AndroidUtil.spToPixels(fennoRiaInterface.getActivity(), FontSize.listDateSize * 0.85f);
            builder.setSpan(new AbsoluteSizeSpan(fontSize), startIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), startIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            quoteNameLineText.setVisibility(View.VISIBLE);
            quoteNameLineText.setTextSize(FontSize.listTitleSize * 0.85f);

            App.setAppTypeface(quoteNameLineText);
            quoteNameLineText.setText(builder);
        }

        // ツイート本文
        boolean isMuted = MyRowAdapterUtil.isMuteTweet(quoteTweetStatus, -1);
        if (isMuted) {
            quoteBodyText.setVisibility(View.VISIBLE);
            quoteBodyText.setText("(Mute)");
            viewHolder.quotePhotoImage1.setVisibility(View.GONE);
            viewHolder.quotePhotoImage1VideoMark.setVisibility(View.GONE);
        } else {
            // Only a TimelineFragment supplies an image getter; other fragments render without
            // one. The hashtag flag is true when the status has hashtag entities.
            MyImageGetterForRowAdapter imageGetter = fennoRiaInterface instanceof TimelineFragment ? ((TimelineFragment) fennoRiaInterface).getImageGetter() : null;
            StatusFormatter.setTextWithSpans(quoteBodyText, quoteTweetStatus.getText(), quoteTweetStatus, imageGetter, quoteTweetStatus.getHashtagEntities().length > 0, null);
            __prepareQuotePhotoArea(fennoRiaInterface, quoteTweetStatus, viewHolder);
        }
        ___setQuoteBodyMargins(fennoRiaInterface, viewHolder);
    }

    private static void ___setQuoteBodyMargins(MyFragment fennoRiaInterface, MyRowAdapterForTimeline.ViewHolder viewHolder) {
        View quoteBodyText = viewHolder.quoteBodyText;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) quoteBodyText.getLayoutParams();

        // Any visibility but GONE, including INVISIBLE, still takes space. So the body uses the
        // inner margin beside the photo, and the outer margin once the photo is gone.
        if (viewHolder.quotePhotoImage1.getVisibility() != View.GONE) {
            lp.rightMargin = fennoRiaInterface.getResources().getDimensionPixelSize(R.dimen.quote_inner_margin);
        } else {
            lp.rightMargin = fennoRiaInterface.getResources().getDimensionPixelSize(R.dimen.quote_outer_margin);
        }

        quoteBodyText.setLayoutParams(lp); // transfer changes
    }

    private static void __prepareQuotePhotoArea(MyFragment fennoRiaInterface, Status status, MyRowAdapterForTimeline.ViewHolder viewHolder) {
        ImageView quotePhotoImage1 = viewHolder.quotePhotoImage1;
        ImageView quotePhotoImage1VideoMark = viewHolder.quotePhotoImage1VideoMark;

        // Both views get the same placeholder tag before any early return below.
        quotePhotoImage1.setTag("dummy image url1");
        quotePhotoImage1VideoMark.setTag("dummy image url1");

        // A photoSizePercent of zero or less turns quote photos off.
        if (TPConfig.photoSizePercent <= 0) {
            // 設定でOFFが指定されている場合は非表示にする
            quotePhotoImage1.setVisibility(View.GONE);
            quotePhotoImage1VideoMark.setVisibility(View.GONE);
            return;
        }

        // 1枚の写真を表示する
        ArrayList<TwitterImageUrlUtil.UrlEntityResult> appUrlEntityList = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsOrNull(status);
        if (appUrlEntityList == null || appUrlEntityList.size() == 0) {
            // URLがない場合は非表示にする
            quotePhotoImage1.setVisibility(View.GONE);
            quotePhotoImage1VideoMark.setVisibility(View.GONE);
            return;
        }

        // サムネイル生成
        Activity activity = fennoRiaInterface.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The available width is the display width minus the thumbnail size plus 40 dip, and the
        // quote photo gets half of it. Example: a 1080 px display with 48 dip thumbnails at 3 px
        // per dip gives 1080 - 264 = 816, so photoSize is 408.
        int width = display.getWidth() - AndroidUtil.dipToPixelsInt(activity, TPConfig.thumbnailSizeDip + 30 + 10);

        // 引用部分はもうちょい小さく
        int photoSize = width / 2;
        // Only the first image URL found for the status is shown.
        TimelineRenderer.__prepareOnePhotoArea(activity, fennoRiaInterface, appUrlEntityList.get(0), quotePhotoImage1, quotePhotoImage1VideoMark, photoSize, viewHolder);

        // 引用部分内で右マージンを確保する
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) quotePhotoImage1.getLayoutParams();
        // The right margin is applied after __prepareOnePhotoArea, so it holds whatever that call
        // set.
        lp.rightMargin = fennoRiaInterface.getResources().getDimensionPixelSize(R.dimen.quote_image_right_margin);
        quotePhotoImage1.setLayoutParams(lp); // transfer changes
    }

    static void prepareQuoteTweetArea(MyFragment fennoRiaInterface, boolean isDetailFragment, Status status, MyRowAdapterForTimeline.ViewHolder viewHolder) {
        // 対象ツイートが引用してるツイートを読み出し
        if (status.getQuotedStatusId() >= 0 && status.getQuotedStatus() != null) {
            // 引用ツイートを取得できた場合はそのまま表示する
            Status quotedStatus = status.getQuotedStatus();
            long quotedStatusId = status.getQuotedStatusId();

            // キャッシュに保存
            App.sStatusCache.put(quotedStatusId, quotedStatus);

            // 画面に表示
            prepareQuoteTweetArea(fennoRiaInterface, isDetailFragment, viewHolder, quotedStatusId);
            return;
        }
        
        long quoteTweetStatusId = Twitter4JUtil.getQuoteTweetStatusId(status);
        // -1 means no quoted tweet was found, so the whole quote area is hidden.
        if (quoteTweetStatusId == -1) {
            viewHolder._showQuoteArea(false);
            return;
        }

        // 引用ツイートを表示する
        prepareQuoteTweetArea(fennoRiaInterface, isDetailFragment, viewHolder, quoteTweetStatusId);
    }
}
