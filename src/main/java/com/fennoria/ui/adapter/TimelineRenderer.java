/*
 * Renders one row of a timeline-style list into a reused MyRowAdapterForTimeline.ViewHolder.
 * render is the entry point: it picks the row layout from the ListData type, then hands off to a
 * preparer for tweets, retweets, direct messages, users, user lists, spacers or pager rows. Tweet
 * rows take their Status from App.sStatusCache or from the database, together with nearby rows,
 * then pass mute checks before the name line, date, body, like/source line, photos and quote area
 * are filled. Images and reply-user profiles load in delayed background tasks. Those tasks check a
 * tag on the target view so a recycled row is not overwritten. mTweetForMe is instance state set
 * while a tweet row is prepared and read at the end of render to choose the row background.
 */
package com.fennoria.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import iconfont.FontAwesomeIcon;
import iconfont.IconicFontDrawable;
import com.fennoria.App;
import com.fennoria.FontSize;
import com.fennoria.ImageCache;
import com.fennoria.LabelColor;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.RawDataUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.EmojiImageSpan;
import com.fennoria.ui.ImageLoadTaskDelegate;
import com.fennoria.ui.ImageLoadTaskForListView;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.DummySpacerListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.RetweetUserListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.ui.fragments.data.ThreadListData;
import com.fennoria.ui.fragments.data.UserListData;
import com.fennoria.ui.fragments.data.UserlistListData;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.FriendFollowerIdsManager;
import com.fennoria.util.ProfileImageUtil;
import com.fennoria.util.ProfileUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;
import com.fennoria.util.Twitter4JUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.DirectMessage;
import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;

/**
 * Holds what every row needs to render: the host activity and fragment, the account, the shared
 * item list and the adapter config. One instance serves many rows in turn, so per-row state such
 * as mTweetForMe is overwritten on each render.
 */
public class TimelineRenderer {

	public final Activity mActivity;
	/**
	 * The adapter's own row list, used for divider decisions and to find neighbouring ids when a
	 * tweet must be read from the database.
	 */
	public final LinkedList<ListData> items;
	public final MyRowAdapterForTimeline.Config config;
	public final MyFragment mFragment;
	/**
	 * -1 means "use the TwitterUserId stored in preferences"; getCurrentAccountId and
	 * getMutualFollowMarkIcon both resolve it that way.
	 */
	public final long mAccountId;

	public TimelineRenderer(Activity activity, MyFragment fragment, long accountId, LinkedList<ListData> items, MyRowAdapterForTimeline.Config config) {
		this.items = items;
		this.mActivity = activity;
		this.mFragment = fragment;
		this.mAccountId = accountId;
		this.config = config;
	}

	/**
	 * Set to true only in __prepareViewForStatusLine, when the tweet mentions config.myUserId and
	 * was not written by that user. It is reset there for each tweet row. Other row types leave it
	 * as the last tweet row set it, and render passes it to prepareBackground.
	 */
	public boolean mTweetForMe = false;

	/**
	 * Builds the small line under the body: a like icon with an optional count, then the "source"
	 * and "reply to" texts, each sized and coloured separately with spans.
	 */
	private void ___prepareFavoriteSourceLineText(final Status status, final MyRowAdapterForTimeline.ViewHolder holder) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();

		// お気に入り [★数]
		final int favoriteCount = status.getFavoriteCount();
		// A tweet with zero likes that the account has not liked gets no icon at all. One the
		// account liked with zero likes still gets the icon, and there is no count after it.
		if (status.isFavorited() || favoriteCount > 0) {
			// お気に入りアイコン
			final int start = sb.length();

			// Only the first character of this padding is replaced by the icon span. With no
			// count, the second space keeps a gap before the source text. With a count, the digits
			// follow the icon directly.
			sb.append(favoriteCount > 0 ? " " : "  ");
			final IconicFontDrawable starDrawable = MenuItemFactory.createIcon(mActivity,
					status.isFavorited() ? TPConfig.getLikeIcon() : TPConfig.getRemoveLikeIcon(),
                    32, TPConfig.getLikeIconColor(
                        ThemeColor.dateTextColor,
                        status.isFavorited()
                    )
            );
			starDrawable.setIconPadding((int) AndroidUtil.spToPixels(mActivity, 2));
			// The icon is sized one step below the date text size, using the same formula as the
			// name-line marks (see getMutualIconFontSize).
			final int size = getMutualIconFontSize(FontSize.listDateSize - 1);
			starDrawable.setBounds(0, 0, size, size);

			// The cast happens before the division, so this is float maths. Worked through: list
			// font size 100 gives 1.0*0.17-0.14 = 0.03, and 200 gives 0.34-0.14 = 0.20, so the
			// icon is adjusted more as the list font grows.
			final float relativeSize = ((float) TPConfig.fontSizeList/100)*0.17f - 0.14f;
			sb.setSpan(new EmojiImageSpan(starDrawable, relativeSize), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (favoriteCount > 0) {
				// ★数の表示
				final int start2 = sb.length();
				sb.append(String.valueOf(favoriteCount));
				{
					final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize - 1);
					sb.setSpan(new AbsoluteSizeSpan(px), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					// The count uses a smaller adjuster value (0.08) than the screen name on the
					// name line (0.14).
					sb.setSpan(new SuperscriptSpanAdjuster(0.08), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		// ソース＋返信先を一行で表示
		final StringBuilder sourceInfoText = new StringBuilder();

		// ソース
		final String source = TPUtil.getSourceName(status.getSource());
		// The source app name appears only when enabled in settings. The reply target is added
		// whenever the tweet has one. A single space is inserted only when both are present.
		if (TPConfig.showSourceApp) {
			sourceInfoText.append(mActivity.getString(R.string.source_from, source));
		}

		// 返信先
		final String inReplyToScreenName = status.getInReplyToScreenName();
		if (inReplyToScreenName != null) {
			if (sourceInfoText.length() > 0) {
				sourceInfoText.append(" ");
			}
			sourceInfoText.append(mActivity.getString(R.string.reply_to, inReplyToScreenName));
		}

		// ソース＋返信先
		if (sourceInfoText.length() > 0) {
			// Keeps a space between the like icon/count and the source text. The line starts
			// without a leading space when there is no icon.
			if (sb.length() > 0) {
				sb.append(" ");
			}
			final int start = sb.length();
			sb.append(sourceInfoText.toString());
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 適用
		final TextView textView = holder.favoriteSourceLineText;
		// The base text size is one step smaller, but each span carries its own absolute pixel
		// size, so the spans decide how the text looks.
		textView.setTextSize(FontSize.listDateSize - 1);
		App.setAppTypeface(textView);
		textView.setText(sb);
	}

	private void ___prepareNameLineText(final boolean unread, final User user, final MyRowAdapterForTimeline.ViewHolder holder) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();

		// ミュート
		if (MyRowAdapterUtil.isMuteUser(user)) {
			final IconicFontDrawable drawable = MenuItemFactory.createIcon(mActivity, iconfont.EntypoIcon.MUTE, 32, 0xffff4444);
			drawable.setIconPadding((int) AndroidUtil.spToPixels(mActivity, 2));
			int start = sb.length();
			// Two spaces go in, but the image span covers only the first. The second stays as a
			// gap before the next item.
			sb.append("  ");
			final int size = getMutualIconFontSize(FontSize.listDateSize + 1);
			drawable.setBounds(0, 0, size, size);
			sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 相互フォローマーク
		if (config.showMutualFollowMark) {
			final IconicFontDrawable icon = getMutualFollowMarkIcon(user);
			if (icon != null) {
				icon.setIconPadding((int) AndroidUtil.spToPixels(mActivity, 2));
				int start = sb.length();
				sb.append("  ");
				final int size = getMutualIconFontSize(FontSize.listDateSize);
				icon.setBounds(0, 0, size, size);
				sb.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// 名前をカラー表示
		int nameColor = LabelColor.getUserColor(user.getId());
		// Color.BLACK from LabelColor counts as "no label colour set". Such users get the theme
		// title colour when unread and the read colour otherwise, so a user cannot be given plain
		// black as a label.
		if (nameColor == Color.BLACK) {
			nameColor = unread ? ThemeColor.titleTextColor : ThemeColor.readTextColor;
		}
		int start = sb.length();
		sb.append(user.getName() + " ");
		{
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listTitleSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(nameColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// protectedアイコン表示
		if (user.isProtected()) {
			___prepareProtectedIcon(sb);
		}

		// verifiedアイコン表示
		if (user.isVerified()) {
			final Drawable drawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.twitter_verified_mark, null);
			if (drawable != null) {
				start = sb.length();
				// The span runs from start to length-1. The image replaces " (verified)" on
				// screen, while the final space stays as a gap and the words remain in the
				// underlying text.
				sb.append(" (verified) ");
				final int size = getMutualIconFontSize(FontSize.listDateSize);
				drawable.setBounds(0, 0, size, size);
				sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// @xxxxxx
		start = sb.length();
		sb.append("@" + user.getScreenName());
		{
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new SuperscriptSpanAdjuster(0.14), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 適用
		final TextView textView = holder.nameLineText;
		textView.setVisibility(View.VISIBLE);
		App.setAppTypeface(textView);
		// When wrapping is enabled the line may grow to 100 lines with no ellipsis. Otherwise it
		// is cut to one line ending in "…".
		if (TPConfig.wrapNameLine) {
			textView.setMaxLines(100);
			textView.setEllipsize(null);
		} else {
			textView.setMaxLines(1);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
		textView.setTextSize(FontSize.listDateSize);
		textView.setText(sb);
	}

	private void ___prepareNameLineTextForList(final User user, final UserList list, final MyRowAdapterForTimeline.ViewHolder holder) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();

		// protectedアイコン表示
		if (!list.isPublic()) {
			___prepareProtectedIcon(sb);
		}

		int start = sb.length();
		sb.append(list.getName() + " ");
		{
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listTitleSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ThemeColor.titleTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// @xxxxxx
		start = sb.length();
		sb.append("@" + user.getScreenName());
		{
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// (listTitleSize - listDateSize)/listTitleSize
			sb.setSpan(new SuperscriptSpanAdjuster(
					(FontSize.listTitleSize - FontSize.listDateSize)/ FontSize.listTitleSize
			), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 適用
		final TextView textView = holder.nameLineText;
		textView.setVisibility(View.VISIBLE);
		App.setAppTypeface(textView);
		textView.setTextSize(FontSize.listDateSize);
		textView.setText(sb);
	}

	/**
	 * Appends a lock icon that replaces the text " (protected)" on screen, with the same span
	 * layout as the verified badge: the last space stays visible as a gap.
	 */
	private void ___prepareProtectedIcon(final SpannableStringBuilder sb) {
		final IconicFontDrawable drawable = MenuItemFactory.createIcon(mActivity, iconfont.EntypoIcon.LOCK, 32, ThemeColor.dateTextColor);
		drawable.setIconPadding((int) AndroidUtil.spToPixels(mActivity, 2));
		int start = sb.length();
		sb.append(" (protected) ");
		final int size = getMutualIconFontSize(FontSize.listDateSize);
		drawable.setBounds(0, 0, size, size);
		sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@SuppressWarnings("SameParameterValue")
	private static void ___setImageViewSize(Activity activity, ImageView imageView, ImageView playImageView, int screenWidth, Bitmap bmp, boolean oneClickLaunch) {
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
		if (oneClickLaunch) {
			lp.height = lp.width = (int) AndroidUtil.dipToPixels(activity, 48.0f);
		} else {
			lp.height = lp.width = TPConfig.photoSizePercent * screenWidth / 100;
			final int margin = AndroidUtil.dipToPixelsInt(activity, 1);
			lp.bottomMargin = margin;
			lp.topMargin = margin;
			lp.rightMargin = margin;
			lp.leftMargin = margin;
		}

		imageView.setLayoutParams(lp);
		if (bmp != null) {
			MyRowAdapterUtil.myAdjustImageSize(imageView, bmp);
		} else {
			MyRowAdapterUtil.myAdjustImageSize(imageView, null);
		}
	}

	/**
	 * Places the half-size reply-user icon by setting equal top and left margins. With integer
	 * halving, a 48dp thumbnail gives 48-24+4 = 28dp, and 49dp gives 49-24+4 = 29dp.
	 */
	private void ___setReplyUserIconMargin(final ImageView imageView) {
		final int thumbnailSizeDip = TPConfig.thumbnailSizeDip;
		final int margin = thumbnailSizeDip - thumbnailSizeDip/2 + 4;
		final int marginPx = AndroidUtil.dipToPixelsInt(mActivity, margin);

		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
		lp.topMargin = marginPx;
		lp.leftMargin = marginPx;
		imageView.setLayoutParams(lp);
	}

	/**
	 * The shared retweet/follow-count line is shown only when the builder has text. An empty
	 * builder collapses the view with GONE so it takes no space.
	 */
	private void ___setupRetweetFollowCountLineText(final MyRowAdapterForTimeline.ViewHolder holder, final SpannableStringBuilder sb) {
		if (sb.length() > 0) {
			TextView retweetFollowCountLineText = holder.retweetFollowCountLineText;
			retweetFollowCountLineText.setVisibility(View.VISIBLE);
			retweetFollowCountLineText.setTextSize(FontSize.listDateSize);
			retweetFollowCountLineText.setText(sb);
			App.setAppTypeface(retweetFollowCountLineText);
		} else {
			holder.retweetFollowCountLineText.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts showing the image at url in imageView. It returns the bitmap only when the image was
	 * already in ImageCache and shown at once. Otherwise it returns null and a background load
	 * task fills the view later, or nothing does for Twitter GIF urls.
	 */
	static Bitmap __prepareImageView(Activity activity, MyFragment fragment, User user, String url, ImageView imageView, int size, MyRowAdapterForTimeline.ViewHolder holder, boolean useRoundedThumbnail) {

		// The tag records which url the view currently expects, and is set before any early return
		// so a recycled view never keeps an older url.
		imageView.setTag(url);
		Bitmap bmp = null;
		// Right after a tab jump the memory cache is not even checked. Every image goes through a
		// task with a 1000ms delay.
		if (activity instanceof FennoRiaBase && ((FennoRiaBase) activity).isTabJumpedRecently()) {
			// タブジャンプ直後は長めのディレイでロードする
			startImageLoadTask(activity, fragment, user, url, imageView, size, holder, 1000, useRoundedThumbnail);
		} else {
			// 通常処理
			Bitmap orgBmp = ImageCache.getImage(url);
			if (orgBmp != null) {
				bmp = MyRowAdapterUtil.__prepareImageViewByCache(url, imageView, orgBmp, useRoundedThumbnail);
			} else {
				// Twitter-hosted GIF urls are never loaded here. The view is cleared and made
				// INVISIBLE so it keeps its layout space, and null is returned.
				if (TwitterImageUrlUtil.isTwitterGifImageUrl(url)) {
					// Twitter公式GIF画像はロードしない
					imageView.setImageBitmap(null);
					imageView.setVisibility(View.INVISIBLE);
					return bmp;
				}
				// Delay in ms: 0 for rounded profile thumbnails; for other images 600 while tabs
				// change or the list scrolls fast, otherwise 400. For a non-FennoRiaBase activity
				// with no TimelineFragment the delay is 400.
				int delay = useRoundedThumbnail ? 0 : (
						(activity instanceof FennoRiaBase)
								?
								(((FennoRiaBase) activity).isFastTabChanging() ? 600 : 400)
								:
								(fragment != null && fragment instanceof TimelineFragment && ((TimelineFragment) fragment).mScrollingSpeedDetector.isFastScrolling() ? 600 : 400)
				);
				startImageLoadTask(activity, fragment, user, url, imageView, size, holder, delay, useRoundedThumbnail);
			}
		}
		return bmp;
	}

	/**
	 * Loads a user's profile picture at the chosen size in dp. If the quality setting yields no
	 * url, the tag is cleared and the view is hidden. Otherwise the load starts with rounding
	 * allowed and the view is forced to a square of the pixel size.
	 */
	private void __prepareImageView(final ImageView imageView, final User user, final int thumbnailSizeDip, MyRowAdapterForTimeline.ViewHolder holder) {

		final String imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user);
		if (imageUrl != null) {
			final int thumbnailSizePx = AndroidUtil.dipToPixelsInt(mActivity, thumbnailSizeDip);
			__prepareImageView(mActivity, mFragment, user, imageUrl, imageView, thumbnailSizePx, holder, true);
			final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
			lp.width = thumbnailSizePx;
			lp.height = thumbnailSizePx;
			imageView.setLayoutParams(lp);
		} else {
			imageView.setTag(null);
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Colours the thin strip on the row's left edge. Users without a label colour (Color.BLACK)
	 * get a shade derived from the theme background, and others get their label colour.
	 */
	private void __prepareLeftLabelColorIndicator(final User user, final MyRowAdapterForTimeline.ViewHolder holder) {
		int color = LabelColor.getUserColor(user.getId());
		if (color == Color.BLACK) {
			// デフォルトカラー
			color = MyRowAdapterUtil.makeBottomGradColor(ThemeColor.bgColor, 8);
			holder.leftLabelColorIndicator.setBackgroundColor(color);
		} else {
			// ユーザカラー
			holder.leftLabelColorIndicator.setBackgroundColor(color);
		}
	}

	/**
	 * Fills one photo slot: it starts the image load at half the available width, then decides
	 * whether a play icon is shown. GIFs and videos use different icon colours, and old-style
	 * official GIFs switch the slot to the small one-click size. Alt text from the media entity
	 * becomes the content description.
	 */
	public static void __prepareOnePhotoArea(Activity activity, MyFragment fragment, TwitterImageUrlUtil.UrlEntityResult urlEntityResult, ImageView photoImageView, ImageView playImageView, int screenWidth, MyRowAdapterForTimeline.ViewHolder holder) {
		photoImageView.setVisibility(View.VISIBLE);
		Bitmap bmp = __prepareImageView(activity, fragment, null, urlEntityResult.url, photoImageView, (int) (screenWidth * 0.5), holder, false);
		// Cleared first because holders are reused. Without this, a photo with no alt text would
		// keep the description from a previous row.
		photoImageView.setContentDescription("");  // クリア
		// MediaEntityがあればvideo/gif判定、extAltTextがあれば設定
		boolean oneClickLaunch = false;
		if (urlEntityResult.mediaEntity != null) {
			final MediaEntity mediaEntity = urlEntityResult.mediaEntity;
			// Twitter公式GIF判定
			if ("animated_gif".equals(mediaEntity.getType())) {
				// 再生アイコン
				playImageView.setVisibility(View.VISIBLE);
				playImageView.setImageDrawable(MenuItemFactory.createIcon(activity, FontAwesomeIcon.PLAY_CIRCLE, 32, -16737980));
			} else if ("video".equals(mediaEntity.getType())) {
				// 再生アイコン
				playImageView.setVisibility(View.VISIBLE);
				playImageView.setImageDrawable(MenuItemFactory.createIcon(activity, FontAwesomeIcon.PLAY_CIRCLE, 32, -15028010));
			} else {
				playImageView.setVisibility(View.GONE);
			}
			if (mediaEntity.getExtAltText() != null) {
				DebugLog.traceWithCaller("set extAltText[" + mediaEntity.getExtAltText() + "]");
				photoImageView.setContentDescription(mediaEntity.getExtAltText());
			}
		} else {
			// 第三者動画＆公式GIF
			TwitterImageUrlUtil.Twitter3rdMovieUrlType type = TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking(urlEntityResult.url);
			// With no media entity, the url alone decides. Browser and internal-player movie links
			// show a play icon. Old official GIFs show the GIF-coloured icon and use the 48dp
			// one-click size. Everything else hides the icon.
			switch (type) {
			case EX_BROWSER:
			case MOVIE_INTERNAL_BROWSER:
			case MOVIE_INTERNAL_PLAYER:
				playImageView.setVisibility(View.VISIBLE);
				playImageView.setImageDrawable(MenuItemFactory.createIcon(activity, FontAwesomeIcon.PLAY_CIRCLE, 32, -15028010));
				break;
			case OFFICIAL_OLD_GIF:
				playImageView.setVisibility(View.VISIBLE);
				playImageView.setImageDrawable(MenuItemFactory.createIcon(activity, FontAwesomeIcon.PLAY_CIRCLE, 32, -16737980));
				oneClickLaunch = true;
				break;
			default:
				playImageView.setVisibility(View.GONE);
				break;
			}
		}

		// リサイズ
		___setImageViewSize(activity, photoImageView, playImageView, screenWidth, bmp, oneClickLaunch);
	}

	/**
	 * Shows up to five photo slots for a tweet or message. The holder's image views get dummy urls
	 * first, so image loads still pending from the row's previous content no longer match.
	 */
	private void __preparePhotoArea(final EntitySupport status, final MyRowAdapterForTimeline.ViewHolder holder) {
		holder.setDummyUrlToPhotoImages();

		// A photo size of zero or less means photos are turned off, so the area is hidden before
		// any url parsing.
		if (TPConfig.photoSizePercent <= 0) {
			// 写真表示Offの場合は表示しない
			holder.hidePhotoArea();
			return;
		}
		final ArrayList<TwitterImageUrlUtil.UrlEntityResult> urls = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsOrNull(status);
		if (urls == null || urls.size() == 0) {
			// 写真なし
			holder.hidePhotoArea();
			return;
		}
		// 写真あり
		final int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth() - AndroidUtil.dipToPixelsInt(mActivity, 40 + TPConfig.thumbnailSizeDip);
		final int count = urls.size();
		// Slots beyond the url count are hidden along with their play marks. With five or more
		// urls only the first five are shown.
		switch (count) {
		case 1:
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(0), holder.photoImage1, holder.photoImage1VideoMark, screenWidth, holder);
			holder.photoImage2.setVisibility(View.GONE);
			holder.photoImage3.setVisibility(View.GONE);
			holder.photoImage4.setVisibility(View.GONE);
			holder.photoImage5.setVisibility(View.GONE);
			holder.photoImage2VideoMark.setVisibility(View.GONE);
			holder.photoImage3VideoMark.setVisibility(View.GONE);
			holder.photoImage4VideoMark.setVisibility(View.GONE);
			holder.photoImage5VideoMark.setVisibility(View.GONE);
			break;
		case 2:
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(0), holder.photoImage1, holder.photoImage1VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(1), holder.photoImage2, holder.photoImage2VideoMark, screenWidth, holder);
			holder.photoImage3.setVisibility(View.GONE);
			holder.photoImage4.setVisibility(View.GONE);
			holder.photoImage5.setVisibility(View.GONE);
			holder.photoImage3VideoMark.setVisibility(View.GONE);
			holder.photoImage4VideoMark.setVisibility(View.GONE);
			holder.photoImage5VideoMark.setVisibility(View.GONE);
			break;
		case 3:
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(0), holder.photoImage1, holder.photoImage1VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(1), holder.photoImage2, holder.photoImage2VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(2), holder.photoImage3, holder.photoImage3VideoMark, screenWidth, holder);
			holder.photoImage4.setVisibility(View.GONE);
			holder.photoImage5.setVisibility(View.GONE);
			holder.photoImage4VideoMark.setVisibility(View.GONE);
			holder.photoImage5VideoMark.setVisibility(View.GONE);
			break;
		case 4:
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(0), holder.photoImage1, holder.photoImage1VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(1), holder.photoImage2, holder.photoImage2VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(2), holder.photoImage3, holder.photoImage3VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(3), holder.photoImage4, holder.photoImage4VideoMark, screenWidth, holder);
			holder.photoImage5.setVisibility(View.GONE);
			holder.photoImage5VideoMark.setVisibility(View.GONE);
			break;
		default:
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(0), holder.photoImage1, holder.photoImage1VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(1), holder.photoImage2, holder.photoImage2VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(2), holder.photoImage3, holder.photoImage3VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(3), holder.photoImage4, holder.photoImage4VideoMark, screenWidth, holder);
			__prepareOnePhotoArea(mActivity, mFragment, urls.get(4), holder.photoImage5, holder.photoImage5VideoMark, screenWidth, holder);
			break;
		}
	}

	/**
	 * Shows the author's profile picture in the row's top-left thumbnail at the configured
	 * thumbnail size.
	 */
	private void __prepareThumbArea(User user, MyRowAdapterForTimeline.ViewHolder holder) {
		// ユーザアイコン
		__prepareImageView(holder.thumbImage, user, TPConfig.thumbnailSizeDip, holder);
	}

	// ステータス行の表示
	//   表示できた場合は true を返す
	private boolean __prepareViewForStatusLine(final boolean unread, final Status status, final MyRowAdapterForTimeline.ViewHolder holder) {
		final User user = status.getUser();
		if (user == null) {
			return false;
		}

		// 画像モード
		if (config.imageOnlyMode) {
			if (TwitterImageUrlUtil.hasTwitterOr3rdPartyImageUrl(status) == false) {
				holder.mute();
				return false;
			}
		}

		// 左側のカラーインジケータ
		__prepareLeftLabelColorIndicator(user, holder);

		// 左上のユーザアイコン
		__prepareThumbArea(user, holder);

		// 返信先ユーザアイコン
		final String inReplyToScreenName = status.getInReplyToScreenName();
		// A small reply-target avatar appears only when the setting is on and the tweet names a
		// non-empty reply target. Otherwise the view is hidden and its tag cleared.
		if (TPConfig.showReplyUserThumbnail && inReplyToScreenName != null && inReplyToScreenName.length() > 0) {
			// The screen name is stored as the tag before any load, so ReplyUserInfoLoadTask can
			// tell whether this view still belongs to the same reply target when it finishes.
			holder.replyUserIcon.setTag(inReplyToScreenName);
			___setReplyUserIconMargin(holder.replyUserIcon);
			final User replyUser = App.sUserCacheByScreenName.get(inReplyToScreenName);
			if (replyUser != null) {
				// A cached user is drawn at once at half the thumbnail size.
				__prepareImageView(holder.replyUserIcon, replyUser, TPConfig.thumbnailSizeDip / 2, holder);
			} else {
				// 取得していない場合はプロフィールを読んでユーザアイコン画像を取得する
				final ReplyUserInfoLoadTask task = new ReplyUserInfoLoadTask(holder.replyUserIcon, inReplyToScreenName);
				task.parallelExecute();
				holder.tasks.add(task);
			}
		} else {
			holder.replyUserIcon.setTag(null);
			holder.replyUserIcon.setVisibility(View.GONE);
		}

		// 名前行表示
		___prepareNameLineText(unread, user, holder);

		// 日付
		final TextView dateText = holder.dateText;
		dateText.setVisibility(View.VISIBLE);
		dateText.setTextSize(FontSize.listDateSize);
		dateText.setTextColor(ThemeColor.dateTextColor);
		dateText.setText(TPUtil.myFormatDateText(mActivity, status.getCreatedAt()));
		App.setAppTypeface(dateText);

		// 本文
		final TextView bodyText = holder.bodyText;
		bodyText.setVisibility(View.VISIBLE);
		bodyText.setTextSize(FontSize.listTitleSize);
		MyRowAdapterUtil.setBodyTextLineSpacing(bodyText);
		App.setAppTypeface(bodyText);
		{
			// 自分のツイート判定
			mTweetForMe = false;
			final boolean myTweet;
			if (user.getId() == config.myUserId) {
				myTweet = true;
			} else {
				myTweet = false;
				// 自分宛
				final UserMentionEntity[] ents = status.getUserMentionEntities();
				if (ents != null) {
					for (UserMentionEntity entity : ents) {
						if (entity.getId() == config.myUserId) {
							// 自分宛
							mTweetForMe = true;
                            break;
						}
					}
				}
			}
			if (myTweet) {
				bodyText.setTextColor(ThemeColor.mytweetTextColor);
			} else if (mTweetForMe) {
				bodyText.setTextColor(ThemeColor.mentionTextColor);
			} else if (unread) {
				bodyText.setTextColor(ThemeColor.bodyTextColor);
			} else {
				bodyText.setTextColor(ThemeColor.readTextColor);
			}
		}
		final String targetUrl = status.getText();
		final Html.ImageGetter imageGetter = config.mImageGetter;
		// The hashtag flag is true whenever the tweet has at least one hashtag entity.
		boolean colorizeHashtagAtEnd = status.getHashtagEntities().length > 0;
		StatusFormatter.setTextWithSpans(bodyText, targetUrl, status, imageGetter, colorizeHashtagAtEnd, null);

		// お気に入り・ソース行
		___prepareFavoriteSourceLineText(status, holder);

		// 写真エリア
		__preparePhotoArea(status, holder);

		// 引用RT情報エリア処理
		QuoteTweetAreaFormatter.prepareQuoteTweetArea(mFragment, unread, status, holder);

		return true;
	}

	/**
	 * Finds the reply target's profile in three steps: memory cache, then the account's profile
	 * cache file, then the Twitter API. The result is drawn into the small reply avatar. It is an
	 * inner class because it uses mActivity and mAccountId.
	 */
	class ReplyUserInfoLoadTask extends DialogAsyncTask<Void, Void, User> {

		private final ImageView mReplyUserIcon;
		private final String mReplyToScreenName;

		ReplyUserInfoLoadTask(final ImageView imageView, String replyToScreenName) {
			this.mReplyUserIcon = imageView;
			this.mReplyToScreenName = replyToScreenName;
		}

		@Override
		protected User doInBackground(Void... params) {
			// Waits 300ms before doing anything, then checks isCancelled. A task cancelled during
			// that wait does no cache or network work.
			SystemClock.sleep(300);

			DebugLog.logDebug("ReplyUserInfoLoadTask: start[" + this.mReplyToScreenName + "]");
			if (isCancelled()) {
				DebugLog.logDebug("ReplyUserInfoLoadTask: canceled[" + this.mReplyToScreenName + "]");
				return null;
			}
			// メモリキャッシュ
			User user = App.sUserCacheByScreenName.get(this.mReplyToScreenName);
			if (user != null) {
				DebugLog.logDebug("ReplyUserInfoLoadTask: memory cache loaded[" + this.mReplyToScreenName + "]");
				return user;
			}

			// ファイルキャッシュ
			user = MyRowAdapterUtil.loadProfileCacheFile(mActivity, mAccountId, this.mReplyToScreenName);
			if (user != null) {
				App.sUserCacheByScreenName.put(this.mReplyToScreenName, user);
				return user;
			}

			// ファイルキャッシュになければ取得
			final Twitter twitter = AccountUtil.getTwitterInstance(mActivity);
			if (twitter == null) {
				return null;
			}
			try {
				// The counter goes up before the call and the closed counter in finally, so the
				// two stay paired even when showUser throws.
				Stats.sNetworkConnections++;
				user = twitter.showUser(this.mReplyToScreenName);
				if (user != null) {
					final String json = TwitterObjectFactory.getRawJSON(user);
					final String fileName = "profile_" + this.mReplyToScreenName + ".json";
					TPUtil.dumpAccountCacheFile(mActivity, mAccountId, fileName, json);
					App.sUserCacheByScreenName.put(this.mReplyToScreenName, user);
				}
				DebugLog.logDebug("ReplyUserInfoLoadTask: show user[" + this.mReplyToScreenName + "]");
				return user;
			} catch (IllegalStateException e) {
				DebugLog.logErrorWithException(e);
			} catch (TwitterException e) {
				DebugLog.logErrorWithException(e);
			} finally {
				Stats.incClosedNetworkConnections();
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
			// A null user leaves the view untouched. Otherwise it is drawn only if the view's tag
			// still equals this screen name. A holder recycled for another tweet is skipped. The
			// holder argument is null, so the new image task is not added to any holder's task
			// list.
			if (user != null) {
				if (this.mReplyToScreenName.equals(this.mReplyUserIcon.getTag()) == false) {
					DebugLog.logDebug("ReplyUserInfoLoadTask: another tag[" + this.mReplyToScreenName + "]");
				} else {
					DebugLog.logDebug("ReplyUserInfoLoadTask: render[" + this.mReplyToScreenName + "]");
					__prepareImageView(this.mReplyUserIcon, user, TPConfig.thumbnailSizeDip / 2, null);
				}
			} else {
				DebugLog.logDebug("ReplyUserInfoLoadTask: not found[" + this.mReplyToScreenName + "]");
			}
			super.onPostExecute(user);
		}
	}

	// リツイートツイート表示
	private boolean _prepareViewForRT(final MyRowAdapterForTimeline.ViewHolder holder, final ListData listdata, final Status status) {
		final User user = status.getUser();
		final Status rtStatus = status.getRetweetedStatus();

		// ミュート判定（キャッシュ利用）
		if (!config.disableMute) {
			final User rtUser = rtStatus.getUser();

			// Earlier mute decisions are cached by the wrapper's id, so a muted retweet is
			// rejected without running the user and word checks again. Only positive decisions are
			// cached.
			if (App.sMuteStatusIdCache.get(status.getId()) != null) {
				DebugLog.logDebug("mute by cache[RT] [" + status.getId() + "]");
				holder.mute();
				return false;
			}

			// && binds tighter than ||. This reads as "the retweeter is me" or "the original
			// author is me", and in either case the retweet is never muted.
			if (user != null && user.getId() == config.myUserId || rtUser != null && rtUser.getId() == config.myUserId) {
				DebugLog.logDebug("do not mute cause it's my tweet");
			} else if (MyRowAdapterUtil.isMuteUser(user)
					|| MyRowAdapterUtil.isMuteUser(rtUser)
					|| MyRowAdapterUtil.isMuteClientWord(rtStatus)) {
				holder.mute();
				App.sMuteStatusIdCache.put(status.getId(), true);
				DebugLog.logDebug("put mute cache[RT] [" + status.getId() + "]");
				return false;
			}
		}

		// 対象RTツイートの表示
		if (__prepareViewForStatusLine(listdata.readStatus != ListData.ReadStatus.Read, rtStatus, holder)) {

			// RTアイコン表示
			final ImageView retweetIcon = holder.retweetIcon;
			retweetIcon.setVisibility(View.VISIBLE);
			{
				final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) retweetIcon.getLayoutParams();
				@SuppressWarnings("SuspiciousNameCombination")
				final int size = AndroidUtil.dipToPixelsInt(mActivity, (int) (FontSize.listDateSize*1.3));
				marginLayoutParams.height = marginLayoutParams.width = size;
				retweetIcon.setLayoutParams(marginLayoutParams);
			}

			// RTユーザアイコン
			final ImageView retweetUserIcon = holder.retweetUserIcon;
			retweetUserIcon.setVisibility(View.VISIBLE);
			// The cast binds to listDateSize before the multiplication. A date size of 12.5 gives
			// 12*2 = 24dp for the retweeter's avatar.
			__prepareImageView(retweetUserIcon, user, (int) FontSize.listDateSize*2, holder);
			{
				final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) retweetUserIcon.getLayoutParams();
				lp.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.padding_tiny);
				retweetUserIcon.setLayoutParams(lp);
			}

			// RTユーザ情報表示
			final SpannableStringBuilder sb = new SpannableStringBuilder();
			final StringBuilder sbRT = new StringBuilder();

			// リツイートした人
			if (user != null) {
				sbRT.append(mActivity.getString(R.string.retweeted_by_user, user.getName()));
			}

			final long retweetCount = status.getRetweetCount();
			// The count comes from the wrapper and is shown only from 2 upward, for example
			// "retweeted by X (5RT)".
			if (retweetCount >= 2) {
				// 2以上で表示
				sbRT.append(" (").append(retweetCount).append("RT)");
			}

			// The retweeter's text uses their label colour when one is set (not Color.BLACK),
			// otherwise the date colour.
			int rtUserNameColor = ThemeColor.dateTextColor;
			if (user != null) {
				int userColor = LabelColor.getUserColor(user.getId());
				if (userColor != Color.BLACK) {
					rtUserNameColor = userColor;
				}
			}
			final int start = sb.length();
			sb.append(sbRT.toString());
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(rtUserNameColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// 適用
			___setupRetweetFollowCountLineText(holder, sb);

			return true;
		} else {
			return false;
		}
	}

	// 「周辺ツイートを検索」ペインの表示
	private void _prepareViewForSearchAroundTweetsPager(final MyRowAdapterForTimeline.ViewHolder holder) {
		{
			holder.leftLabelColorIndicator.setVisibility(View.GONE);
			holder.thumbImage.setVisibility(View.GONE);
			holder.replyUserIcon.setVisibility(View.GONE);
			holder.nameLineText.setVisibility(View.GONE);

			holder.dateText.setVisibility(View.GONE);
			TextView bodyText = holder.bodyText;
			bodyText.setTextSize(FontSize.listTitleSize);

			// 本文のみ
			bodyText.setVisibility(View.VISIBLE);
			App.setAppTypeface(bodyText);
			bodyText.setTextColor(ThemeColor.bodyTextColor);
			final String str = mActivity.getString(R.string.menu_search_around_tweets);
			// The newline and space before and after the label act as vertical padding inside the
			// centred text.
			SpannableStringBuilder sb = new SpannableStringBuilder("\n " + str + "\n ");
			sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			bodyText.setText(sb);
		}
		holder.retweetIcon.setVisibility(View.GONE);
		holder.retweetUserIcon.setVisibility(View.GONE);
		holder.retweetFollowCountLineText.setVisibility(View.GONE);
		holder.favoriteSourceLineText.setVisibility(View.GONE);
		holder._showQuoteArea(false);
		holder.hidePhotoArea();
	}

	// RTでないツイート表示
	private boolean _prepareViewForStatus(final MyRowAdapterForTimeline.ViewHolder holder, final ListData listdata, final Status status) {

		// ミュート判定
		if (!config.disableMute && MyRowAdapterUtil.isMuteTweet(status, config.myUserId)) {
			holder.mute();
			return false;
		}

		// ツイートの表示
		if (__prepareViewForStatusLine(listdata.readStatus != ListData.ReadStatus.Read, status, holder)) {

			// リツイート情報の表示
			final long retweetCount = status.getRetweetCount();
			// The retweet icon and the "nRT" text appear only when the count is above zero.
			// Otherwise the icon is hidden.
			if (retweetCount > 0) {
				// RTアイコン表示
				{
					final ImageView retweetIcon = holder.retweetIcon;
					retweetIcon.setVisibility(View.VISIBLE);
					{
						final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) retweetIcon.getLayoutParams();
						@SuppressWarnings("SuspiciousNameCombination")
						final int size = AndroidUtil.dipToPixelsInt(mActivity, (int) (FontSize.listDateSize*1.3));
						marginLayoutParams.height = marginLayoutParams.width = size;
						retweetIcon.setLayoutParams(marginLayoutParams);
					}
				}
			} else {
				holder.retweetIcon.setVisibility(View.GONE);
			}

			// RTユーザアイコンを消す
			holder.retweetUserIcon.setVisibility(View.GONE);
			// The retweeter avatar is hidden and its tag cleared, since this row has no retweeter.
			holder.retweetUserIcon.setTag(null);

			// RT数、フォロー数/フォロワー数
			final SpannableStringBuilder sb = new SpannableStringBuilder();

			if (retweetCount > 0) {
				final int start = sb.length();
				sb.append(retweetCount + "RT");
				{
					final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
					sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// FollowCount
			if (config.showFollowCount) {
				final User user = status.getUser();
				if (user != null) {
					// When follow counts are enabled they are appended after any "nRT" text on the
					// same line.
					__prepareFollowCountArea(user, sb, false);
				}
			}

			// 設定
			___setupRetweetFollowCountLineText(holder, sb);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the current Status for the row id. It checks App.sStatusCache first, then the
	 * database, which also loads uncached neighbours. A tweet that cannot be found mutes the row
	 * and returns false. Retweets and plain tweets then go to separate preparers.
	 */
	private boolean _prepareViewForStatusRT(int position, final MyRowAdapterForTimeline.ViewHolder holder, final ListData listdata) {
		// 最新ステータスを取得
		Status status = App.sStatusCache.get(listdata.getId());
		if (status == null) {
			status = loadRawRecordWithAroundRecords(position);
			if (status == null) {
				holder.mute();
				return false;
			}
		}

		if (status.isRetweet()) {
			return _prepareViewForRT(holder, listdata, status);
		} else {
			return _prepareViewForStatus(holder, listdata, status);
		}
	}

	/**
	 * Chooses the follow-relationship mark for the name line. Mutual follow gives REFRESH, only
	 * the account following gives FORWARD, and only being followed gives REPLY, all in the same
	 * colour. No relationship, a null user, the setting being off or no ids manager for the
	 * account give null, so no mark is shown.
	 */
	private IconicFontDrawable getMutualFollowMarkIcon(final User user) {
		if (user == null) {
			return null;
		}
		if (!config.showMutualFollowMark) {
			return null;
		}

		// 相互フォローの判定
		final long userId = user.getId();
		// An account id of -1 falls back to the TwitterUserId stored in default shared
		// preferences, or 0 if absent.
		final long accountId = mAccountId == -1L
				? PreferenceManager.getDefaultSharedPreferences(mActivity).getLong("TwitterUserId", 0L)
				: mAccountId;
		final FriendFollowerIdsManager manager = App.getFriendFollowerIdsManagers(accountId);
		if (manager == null) {
			return null;
		}
		boolean isFollowingUser = manager.isFollowing(userId);
		boolean isFollowedByUser = manager.isFollowed(userId);
		if (isFollowingUser) {
			if (isFollowedByUser) {
				// 相互フォロー
				return MenuItemFactory.createIcon(mActivity, FontAwesomeIcon.REFRESH, 32, -888040);
			} else {
				// Followのみ(片思い)
				return MenuItemFactory.createIcon(mActivity, iconfont.EntypoIcon.FORWARD, 32, -888040);
			}
		} else {
			if (isFollowedByUser) {
				// Followedのみ
				return MenuItemFactory.createIcon(mActivity, iconfont.EntypoIcon.REPLY, 32, -888040);
			} else {
				return null;
			}
		}
	}

	/**
	 * Icon size in sp is 7.5 plus half the given size, truncated before converting to pixels. A
	 * date size of 12 gives (int)13.5 = 13sp, and a date size of 11 gives 13sp as well.
	 */
	private int getMutualIconFontSize(double listDateSize) {
		return (int) AndroidUtil.spToPixels(mActivity, (int) (7.5+0.5*listDateSize));
	}

	/**
	 * Profile mode shows a user's description instead of their latest tweet. Retweeter panes are
	 * always in profile mode. User-list panes are in profile mode only when the matching setting
	 * is on. Without a fragment it is off.
	 */
	private boolean isProfileMode() {
		if (mFragment == null) {
			return false;
		}
		final PaneInfo.PaneType paneType = mFragment.getPaneType();
		if (paneType == PaneInfo.PaneType.RT_USERS) {
			return true;
		}
		if (PaneInfo.isUserListType(paneType)) {
			// ユーザリスト：設定ON時のみプロフィールモード
			if (TPConfig.showProfileOnUserListTimeline) {
				return true;
			}
		}
		return false;
	}

	// ツイートをDBから取得する（取得できなければ null）
	//   キャッシュにない前後のツイートも同時に読み込む
	private Status loadRawRecordWithAroundRecords(int position) {
		DebugLog.logDebug("loadRawRecordWithAroundRecords:[" + position + "]");
		if (mFragment == null || !mFragment.isDBStorableType()) return null;

		final int itemsCount = items.size();
		if (position < 0 || position >= itemsCount) {
			// 範囲外
			return null;
		}

		// DBから読み込み
		final long statusId = items.get(position).getId();

		// 前後のID
		final ArrayList<Long> aroundIds = new ArrayList<>(9);
		// Looks at positions position-3 through position+2, skipping those below 0 or past the
		// end, and collects only ids missing from the cache. For example, position 1 in 10 items
		// checks positions 0 to 3. The requested id itself is included, since it was not cached.
		for (int pos = position - 3; pos < position + 3; pos++) {
			if (pos >= itemsCount) break;
			if (pos < 0) continue;
			// IDを取得
			long id = items.get(pos).getId();
			// キャッシュに含まれていなければ読み込み対象として加える
			if (App.sStatusCache.get(id) == null) {
				aroundIds.add(id);
			}
		}

		// The requested id, the neighbour ids and the status cache are all passed in one call. The
		// returned Status, or null, becomes the result.
		return RawDataUtil.loadStatuses(mActivity, statusId, aroundIds, App.sStatusCache);
	}

	// 画像ロードタスクを開始する
	private static void startImageLoadTask(Context context, MyFragment fragment, User user, String url, ImageView imageView, int size, MyRowAdapterForTimeline.ViewHolder holder, int delay, boolean useRoundedThumbnail) {
		// Clearing and making the view INVISIBLE first means a reused view never shows the
		// previous row's picture while it waits for the delay and download.
		imageView.setImageBitmap(null);	// 一旦クリア
		imageView.setVisibility(View.INVISIBLE);
		try {
			// Rounding is applied only when the caller asks for it and the global
			// rounded-thumbnail setting is on. Photos always pass false.
			ImageLoadTaskForListView task = new ImageLoadTaskForListView(context, imageView, url, size, delay, useRoundedThumbnail && TPConfig.useRoundedThumbnail);
			if (holder != null) {
				holder.tasks.add(task);
			}

			//noinspection ConstantConditions
			String eventTitle = "ImageLoadTask [" + (fragment == null ? "" : fragment.getPaneTitle()) + "] [" + url + "]";
			task.setPerfLogEventTitle(eventTitle);

			// The listener is attached only for user images. It needs the screen name to find and
			// delete a stale profile cache file. Without a fragment the account id is 0.
			if (user != null) {
				String screenName = user.getScreenName();
				final long accountId = fragment != null ? fragment.getPaneAccountId() : 0;
				task.delegate.setOnImageLoadListener(new MyImageLoadListener(context, screenName, url, accountId));
			}

			task.mInscribeCutMode = true;	// モード設定

			if (fragment != null) {
				// The fragment is held through a weak reference, so a pending task does not keep a
				// closed pane alive.
				task.delegate.mImageLoadCancelChecker = new MyImageLoadCancelChecker(fragment);
			}

			task.parallelExecute();

		} catch (Throwable e) {
			DebugLog.logErrorWithException(e);
		}
	}

	/**
	 * Appends "<follows>:n <followers>:m" to sb, and "<likes>:k" when showFavouritesCount is true,
	 * all in the date size and colour. A space is inserted only if sb already has text; for
	 * example "3RT" becomes "3RT <follows>:120 <followers>:45".
	 */
	public void __prepareFollowCountArea(final User user, final SpannableStringBuilder sb, final boolean showFavouritesCount) {
		if (user == null) {
			return;
		}
		StringBuilder sbFollow = new StringBuilder();

		sbFollow.append(mActivity.getString(R.string.profile_follows))
				.append(":").append(user.getFriendsCount());
		sbFollow.append(" ");
		sbFollow.append(mActivity.getString(R.string.profile_followers))
				.append(":").append(user.getFollowersCount());
		if (showFavouritesCount) {
			sbFollow.append(" ");
			sbFollow
					.append(mActivity.getString(TPConfig.favOrLike(R.string.pane_name_favorite_favorite)))
					.append(":")
					.append(user.getFavouritesCount());
		}
		if (sb.length() > 0) {
			sb.append(" ");
		}
		final int start = sb.length();
		sb.append(sbFollow.toString());
		{
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Fills a direct-message row. user is the counterpart chosen by the caller. The name line
	 * always uses unread styling. The like/source line is hidden, while photos in the message are
	 * shown.
	 */
	public void _prepareViewForDM(final DirectMessage message,
								  final MyRowAdapterForTimeline.ViewHolder holder,
								  final User user,
								  final ListData.Type type) {
		// 左側のカラーインジケータ
		__prepareLeftLabelColorIndicator(user, holder);

		// 左上のユーザアイコン
		__prepareThumbArea(user, holder);

		// 返信先ユーザアイコンを消しておく
		holder.replyUserIcon.setVisibility(View.GONE);

		// 名前行表示
		___prepareNameLineText(true, user, holder);

		// 日付表示
		final TextView dateText = holder.dateText;
		dateText.setVisibility(View.VISIBLE);
		dateText.setTextSize(FontSize.listDateSize);
		dateText.setTextColor(ThemeColor.dateTextColor);
		dateText.setText(TPUtil.myFormatDateText(mActivity, message.getCreatedAt()));
		App.setAppTypeface(dateText);

		// 本文表示
		final TextView bodyText = holder.bodyText;
		bodyText.setTextSize(FontSize.listTitleSize);
		MyRowAdapterUtil.setBodyTextLineSpacing(bodyText);
		App.setAppTypeface(bodyText);
		bodyText.setTextColor(ThemeColor.bodyTextColor);
		String targetUrl = message.getText();
		// In the thread list each message is cut to 140 characters plus "...". A 150-character
		// message becomes its first 140 characters followed by "...", 143 in all.
		if (type == ListData.Type.DM_THREAD_LIST) {
			int maxTextSize = 140;
			if (targetUrl.length() > maxTextSize) {
				targetUrl = targetUrl.substring(0, maxTextSize) + "...";
			}
		}
		final Html.ImageGetter imageGetter = config.mImageGetter;
		boolean colorizeHashtagAtEnd = message.getHashtagEntities().length > 0;
		StatusFormatter.setTextWithSpans(bodyText, targetUrl, message, imageGetter, colorizeHashtagAtEnd, null);

		// お気に入り・ソース行は非表示
		holder.favoriteSourceLineText.setVisibility(View.GONE);

		// 写真エリア
		__preparePhotoArea(message, holder);
	}

	/**
	 * Fills a user-list row. The owner's avatar and label colour are shown, the date is hidden,
	 * and the description is the body, hidden when empty. The member and subscriber counts go on
	 * the like/source line. No photos are shown.
	 */
	public void _prepareViewForList(final UserList list, final MyRowAdapterForTimeline.ViewHolder holder) {
		// 左側のカラーインジケータ
		final User user = list.getUser();
		__prepareLeftLabelColorIndicator(user, holder);

		// 左上のユーザアイコン
		__prepareThumbArea(user, holder);

		// 返信先ユーザアイコンを消しておく
		holder.replyUserIcon.setVisibility(View.GONE);

		// 名前行表示
		___prepareNameLineTextForList(user, list, holder);

		// 日付は無効
		holder.dateText.setVisibility(View.GONE);

		// 本文表示
		final TextView bodyText = holder.bodyText;
		bodyText.setTextSize(FontSize.listTitleSize);
		MyRowAdapterUtil.setBodyTextLineSpacing(bodyText);
		final String body = list.getDescription();
		if (body != null && body.length() > 0) {
			bodyText.setVisibility(View.VISIBLE);
			{
				// 本文表示
				bodyText.setText(list.getDescription());
				App.setAppTypeface(bodyText);
				bodyText.setTextColor(ThemeColor.bodyTextColor);
			}
		} else {
			bodyText.setVisibility(View.GONE);
		}

		// メンバー数および購読数表示
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		// A count of 2 or more gets a plural "s", and subscribers appear only when there is at
		// least one. For example, 1 member and 0 subscribers give "1member", and 3 and 2 give
		// "3members / 2subscribers".
		String memberInfo = list.getMemberCount() + "member" + (list.getMemberCount() >= 2 ? "s" : "");
		int subscriberCount = list.getSubscriberCount();
		if (subscriberCount > 0) {
			memberInfo += " / " + subscriberCount + "subscriber" + (subscriberCount >= 2 ? "s" : "");
		}
		final int start = sb.length();
		sb.append(memberInfo);
		{
			final int px = (int) AndroidUtil.spToPixels(mActivity, FontSize.listDateSize);
			sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		{
			final TextView textView = holder.favoriteSourceLineText;
			textView.setTextSize(FontSize.listDateSize);
			App.setAppTypeface(textView);
			textView.setText(sb);
		}

		// 画像なし
		holder.hidePhotoArea();
	}

	/**
	 * Resolves the -1 "current account" marker to the TwitterUserId saved in the app's shared
	 * preferences, or 0 if there is none.
	 */
	public long getCurrentAccountId() {
		if (mAccountId == -1L) {
			return TPConfig.getSharedPreferences(mActivity).getLong("TwitterUserId", 0L);
		} else {
			return mAccountId;
		}
	}

	/**
	 * Fills a user row. The date is taken from the user's latest status, and is empty without one.
	 * In profile mode the body shows the description with expanded urls and mentions and no
	 * photos. Otherwise it shows the latest tweet, or nothing, together with its photos. Follow,
	 * follower and like counts always go on the count line.
	 */
	public void _prepareViewForUser(User user, MyRowAdapterForTimeline.ViewHolder holder) {
		// 左側のカラーインジケータ
		__prepareLeftLabelColorIndicator(user, holder);

		// 左上のユーザアイコン
		__prepareThumbArea(user, holder);

		// 返信先ユーザアイコンを消しておく
		holder.replyUserIcon.setVisibility(View.GONE);

		// 名前行表示
		___prepareNameLineText(true, user, holder);

		Status status = user.getStatus();

		// 日付表示
		final TextView dateText = holder.dateText;
		dateText.setVisibility(View.VISIBLE);
		dateText.setTextSize(FontSize.listDateSize);
		dateText.setTextColor(ThemeColor.dateTextColor);
		if (status == null) {
			dateText.setText("");
		} else {
			dateText.setText(TPUtil.myFormatDateText(mActivity, status.getCreatedAt()));
		}
		App.setAppTypeface(dateText);

		// 本文表示
		final TextView bodyText = holder.bodyText;
		bodyText.setTextSize(FontSize.listTitleSize);
		MyRowAdapterUtil.setBodyTextLineSpacing(bodyText);

		// プロフィール表示モード
		final boolean profileMode = isProfileMode();
		if (profileMode) {
			// 本文表示
			bodyText.setVisibility(View.VISIBLE);
			{
				App.setAppTypeface(bodyText);
				bodyText.setTextColor(ThemeColor.bodyTextColor);
			}
			// プロフィール表示
			ProfileUtil.Companion.setDescriptionWithExpandedUrlsAndMentions(bodyText, user);
		} else {
			// ツイート表示モード
			if (status == null) {
				// ステータスがない場合は無効
				bodyText.setVisibility(View.GONE);
			} else {
				// 本文表示
				bodyText.setVisibility(View.VISIBLE);
				{
					final String targetUrl = status.getText();
					final Html.ImageGetter imageGetter = config.mImageGetter;
					boolean colorizeHashtagAtEnd = status.getHashtagEntities().length > 0;
					StatusFormatter.setTextWithSpans(bodyText, targetUrl, status, imageGetter, colorizeHashtagAtEnd, null);
					App.setAppTypeface(bodyText);
					bodyText.setTextColor(ThemeColor.bodyTextColor);
				}
			}
		}

		// RTアイコンおよびユーザアイコンを消す
		holder.retweetIcon.setVisibility(View.GONE);
		holder.retweetUserIcon.setVisibility(View.GONE);

		// フォロー数/フォロワー数表示
		{
			final SpannableStringBuilder sb = new SpannableStringBuilder();
			__prepareFollowCountArea(user, sb, true);
			___setupRetweetFollowCountLineText(holder, sb);
		}

		// お気に入り・ソース行は非表示
		holder.favoriteSourceLineText.setVisibility(View.GONE);

		// 写真エリア
		if (profileMode) {
			holder.hidePhotoArea();
		} else {
			__preparePhotoArea(status, holder);
		}
	}

	/**
	 * Renders one row. First the selection mark and divider, then the layout mode for the row
	 * type, then the type's content. A preparer that returns false or null data makes render
	 * return early, which also skips the custom background step at the end.
	 */
	public void render(final MyRowAdapterForTimeline.ViewHolder holder, int position, final ListData listdata) {
		final Activity activity = mActivity;

		// 選択中マーク
		if (config.showSelection) {
			// Only selected tweet rows show the check. Other rows keep the space with INVISIBLE
			// while selection is on, and the mark is collapsed with GONE when selection is off.
			if (listdata.type == ListData.Type.STATUS && listdata.selected) {
				holder.tweetSelectedMark.setVisibility(View.VISIBLE);
				holder.tweetSelectedMark.setImageDrawable(
						MenuItemFactory.createIcon(activity, iconfont.EntypoIcon.CHECK, 32)
				);
			} else {
				holder.tweetSelectedMark.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.tweetSelectedMark.setVisibility(View.GONE);
		}

		// ディバイダ設定
		{
			// The divider drawable is created the first time a holder is used and then reused for
			// every later row that holder shows.
			if (holder.backgroundDrawableDivider == null) {
				holder.backgroundDrawableDivider = MyRowAdapterUtil.createStateListDrawable(ThemeColor.listDividerColor, 256);
			}
			MyRowAdapterUtil.prepareDivider(holder.divider, holder.backgroundDrawableDivider, position, listdata, items);
		}

		// タイプ別の固有レイアウト設定
		switch (listdata.type) {
		case STATUS:
		case DM:
		case USER:
		case RT_USER:
		case LIST:
		case DM_THREAD_LIST:
		case DM_THREAD_DATA:
			// The quote area is hidden here for every content row. For tweets,
			// __prepareViewForStatusLine may show it again later in render, so this must come
			// before the content switch.
			holder.showAsStatusMode();

			holder._showQuoteArea(false);
			break;

		case DUMMY_SPACER:
			holder.showAsDummySpacerMode();
			break;

		case SEARCH_AROUND_TWEETS_PAGER:
			// 通常のツイート行表示（ステータス行など）
			holder.showAsStatusMode();
			break;

		default:
			holder.showAsPagerMode();
			break;
		}

		// 各データの表示
		switch (listdata.type) {
		case STATUS:
			// A muted or missing tweet ends render here, leaving the holder as mute() or the early
			// return left it.
			if (!_prepareViewForStatusRT(position, holder, listdata)) return;
			break;

		case DM:
			DirectMessage dm = ((DMListData) listdata).getDM(activity);
			if (dm == null) return;
			long accountId = getCurrentAccountId();
			// The row shows the other party: the recipient when the account sent the message,
			// otherwise the sender.
			User user = dm.getSenderId() == accountId ? Twitter4JUtil.getRecipient(dm) : Twitter4JUtil.getSender(dm);
			if (user != null) {
				_prepareViewForDM(dm, holder, user, listdata.type);
				holder.retweetIcon.setVisibility(View.GONE);
				holder.retweetUserIcon.setVisibility(View.GONE);
				holder.retweetFollowCountLineText.setVisibility(View.GONE);
			} else {
				return;
			}
			break;

		case USER:
			User user2 = ((UserListData) listdata).user;
			if (user2 != null) {
				_prepareViewForUser(user2, holder);
			} else {
				return;
			}
			break;

		case RT_USER:
			User rtuser = ((RetweetUserListData) listdata).user;
			if (rtuser != null) {
				_prepareViewForUser(rtuser, holder);
			} else {
				return;
			}
			break;

		case LIST:
			UserList userlist = ((UserlistListData) listdata).list;
			if (userlist != null) {
				_prepareViewForList(userlist, holder);
				holder.retweetIcon.setVisibility(View.GONE);
				holder.retweetUserIcon.setVisibility(View.GONE);
				holder.retweetFollowCountLineText.setVisibility(View.GONE);
			} else {
				return;
			}
			break;

		case DM_THREAD_LIST: {
			ThreadListData data = (ThreadListData) listdata;
			dm = data.getDM(activity);
			if (dm == null) return;
			accountId = getCurrentAccountId();
			user = dm.getSenderId() == accountId ? Twitter4JUtil.getRecipient(dm) : Twitter4JUtil.getSender(dm);
			if (user != null) {
				_prepareViewForDM(dm, holder, user, listdata.type);
				TextView nameLine = holder.nameLineText;
				// "<-" marks a message the account received and "->" one it sent. The spanned name
				// line built by _prepareViewForDM is replaced with plain text such as "(3) <-
				// Name" in title size.
				String arrow = dm.getRecipientId() == accountId ? "<-" : "->";
				nameLine.setText("(" + data.count + ") " + arrow + " " + user.getName());
				nameLine.setTextSize(FontSize.listTitleSize);
				holder.retweetIcon.setVisibility(View.GONE);
				holder.retweetUserIcon.setVisibility(View.GONE);
				holder.retweetFollowCountLineText.setVisibility(View.GONE);
			} else {
				return;
			}
			break;
		}

		case DM_THREAD_DATA:
			ThreadData data = (ThreadData) listdata;
			dm = data.getDM(activity);
			if (dm == null) return;
			// Inside a thread every message shows its sender, whoever that is.
			user = Twitter4JUtil.getSender(dm);
			if (user != null) {
				_prepareViewForDM(dm, holder, user, listdata.type);
				holder.retweetIcon.setVisibility(View.GONE);
				holder.retweetUserIcon.setVisibility(View.GONE);
				holder.retweetFollowCountLineText.setVisibility(View.GONE);
			} else {
				return;
			}
			break;

		case DUMMY_SPACER: {
			DummySpacerListData data2 = (DummySpacerListData) listdata;
			holder.dummySpacer.setBackgroundColor(Color.TRANSPARENT);
			ViewGroup.LayoutParams lp = holder.dummySpacer.getLayoutParams();
			// The spacer height is heightRatio times the toolbar height plus 2dp in pixels. A
			// ratio of 1.0 with a 56dp toolbar gives 58dp.
			lp.height = (int) ((double) data2.heightRatio * AndroidUtil.resourcesDipToPixels(activity.getResources(), TPConfig.toolbarHeight + 2));
			holder.dummySpacer.setLayoutParams(lp);
			break;
		}

		case SEARCH_AROUND_TWEETS_PAGER:
			_prepareViewForSearchAroundTweetsPager(holder);
			break;

		default:
			// Pagerの場合
			if (listdata.pagerLoading) {
				holder.pagerRefreshProgress.setVisibility(View.VISIBLE);
				holder.pagerMoreIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.pagerRefreshProgress.setVisibility(View.GONE);
				holder.pagerMoreIcon.setVisibility(View.VISIBLE);

				// テーマに応じたアイコンに変更
				if (ThemeColor.isLightTheme(TPConfig.theme)) {
					holder.pagerMoreIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
				} else {
					holder.pagerMoreIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
				}
			}
			break;
		}

		// Spacer rows stay transparent. Other rows get the custom background only when the theme
		// uses one, and the "for me" flag from the last tweet row is passed along.
		if (listdata.type != ListData.Type.DUMMY_SPACER) {
			if (ThemeColor.customBg) {
				MyRowAdapterUtil.prepareBackground(holder, listdata, mTweetForMe);
			}
		}
	}

	/**
	 * Lets a pending image load find out that its fragment has been collected or is no longer
	 * alive, so the load can stop.
	 */
	private static class MyImageLoadCancelChecker implements ImageLoadTaskDelegate.ImageLoadCancelChecker {
        private final WeakReference<MyFragment> mFragmentRef;

        public MyImageLoadCancelChecker(MyFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean isCanceled() {
            if (mFragmentRef.get() == null || !mFragmentRef.get().isFragmentAlive()) {
                // Fragment破棄されたらキャンセル
                DebugLog.logDebug("MyRowAdapterForTimeline...ImageLoadCancelChecker.isCanceled: canceled by fragment dead");
                return true;
            }
            return false;
        }

    }

	/**
	 * Watches a profile image load. On failure it deletes the account's
	 * "profile_<screenName>.json" cache file and the image's ImageCache entry in the background,
	 * so the next lookup can fetch the profile again. The context is held weakly.
	 */
	private static class MyImageLoadListener implements ImageLoadTaskDelegate.OnImageLoadListener {
        final private WeakReference<Context> contextRef;
        final private String screenName;
        final private String imageUrl;
        final private long accountId;

        private MyImageLoadListener(Context context, String screenName, String imageUrl, long accountId) {
            this.contextRef = new WeakReference<>(context);
            this.screenName = screenName;
            this.imageUrl = imageUrl;
            this.accountId = accountId;
        }

        @Override
        public void onBeforeDownload() {
        }

        @Override
        public void onAfterLoaded(final boolean loadedSuccess, int bitmapWidth, int bitmapHeight) {
            // Successful loads do nothing. Nothing happens if the context has already been
            // collected.
            if (! loadedSuccess) {
                // 画像ロード失敗 → プロフィールキャッシュファイルがあれば削除する
                DebugLog.logError("MyRowAdapterForTimeline: onAfterLoaded: 画像ロード失敗[" + this.screenName + "][" + this.imageUrl + "]");
                if (this.contextRef.get() != null) {
                    new DialogAsyncTask<Void,Void,Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The context is checked again on the background thread because it may
							// have been collected after the task was queued. The image cache entry
							// is removed only when the profile file existed.
							if (contextRef.get() != null) {
								String fileName = "profile_" + screenName + ".json";
								File f = TPUtil.getAccountCacheFile(contextRef.get(), accountId, fileName);
								if (f != null && f.exists()) {
									DebugLog.logInfo("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイル削除[" + fileName + "]");
									f.delete();
									ImageCache.removeImage(imageUrl);
								} else {
									DebugLog.logInfo("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイルなし[" + fileName + "]");
								}
							}
							return null;
						}
					}.parallelExecute();
                }
            }
        }

    }
}
