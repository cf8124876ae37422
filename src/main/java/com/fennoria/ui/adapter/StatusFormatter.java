/*
 * Turns a tweet's text and its entities into styled text for a TextView. setTextWithSpans builds
 * one SpannableStringBuilder and passes it through the helpers in a fixed order. Hashtag and
 * mention spans are placed first, by the entities' own positions. Each URL entity is then either
 * deleted from the text or replaced by its display form and given link and color spans, and media
 * URLs are handled the same way. Finally emoji are swapped for image spans and the text is set on
 * the view. TPConfig flags decide whether spans are tappable links or only colored, and whether
 * media URLs stay visible.
 */
package com.fennoria.ui.adapter;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.util.EmojiFormatter;
import com.fennoria.util.HashtagEmojiFormatter;
import com.fennoria.util.TwitterUrlUtil;

import jp.quasatro.util.CodePointUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.LapTimer;
import jp.quasatro.util.TextUtil;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.TweetEntity;
import twitter4j.URLEntity;

public class StatusFormatter {
	/**
	 * ステータスハッシュタグ/メンションに対するリンクの設定
	 */
	public static void setHashtagOrMentionAsSpans(final SpannableStringBuilder spannable, final TweetEntity[] hashtags) {
		// Null or empty arrays leave the text unchanged. Entity start and end are used as
		// code-point indices into indexMap, so the text is converted to code points once, before
		// the loop.
		if (hashtags != null && hashtags.length > 0) {
			int[] indexMap = CodePointUtil.toCodePoints(spannable.toString());
			for (TweetEntity hashtag : hashtags) {
				int start = hashtag.getStart();
				int end = hashtag.getEnd();
				// A bad entity range throws from the String constructor, the unit counting or
				// setSpan; the error is logged and only that entity is skipped, so the rest still
				// get spans.
				try {
					String text = new String(indexMap, start, end - start);
					int offset = CodePointUtil.countUnits(indexMap, 0, start);
					int length = CodePointUtil.countUnits(indexMap, start, end);

					// Each entity gets one kind of span: a tappable URLSpan when openUrlByTap is
					// on, otherwise only the theme URL color.
					if (TPConfig.openUrlByTap) {
						String url;
						// ハッシュタグは検索URL、メンションは先頭の@を取り除いてユーザーURLとする
						if (text.startsWith("#") || text.startsWith("＃")) {
							url = TwitterUrlUtil.createTwitterSearchUrl(text);
						} else {
							url = TwitterUrlUtil.createTwitterUserUrl(text.substring(1));
						}
						spannable.setSpan(new URLSpan(url), start + offset, end + offset + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						// 指定色で表示
						spannable.setSpan(new ForegroundColorSpan(ThemeColor.urlColor), start + offset, end + offset + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} catch (StringIndexOutOfBoundsException e) {
					DebugLog.logErrorWithException(e);
				} catch (IndexOutOfBoundsException e) {
					DebugLog.logErrorWithException(e);
				}
			}
		}
	}
		
	/**
	 * メインテキストの装飾
	 * 
	 * @param entities 設定値が null の場合は装飾なし
	 */
	public static void setTextWithSpans(final TextView textView, final String textString, final EntitySupport entities
	, Html.ImageGetter imageGetter, boolean hashtagEmoji, LapTimer lapTimer)
	{
		// A null view or text returns with the view untouched; null entities still sets the text,
		// just without entity spans.
		if (textView == null || textString == null) {
			return;
		}
		
		// ssb: TweetTextBuf
		SpannableStringBuilder ssb = new SpannableStringBuilder(textString);
		
		// Hashtags and mentions must be handled before any URL edit, because their spans are
		// placed by entity positions that match only the unmodified text. Spans already set move
		// along with the later replacements and deletions.
		if (entities != null) {
			// 1.hashtag に対するリンク設定
			setHashtagOrMentionAsSpans(ssb, entities.getHashtagEntities());
			
			// 2. メンションに対するリンク設定
			setHashtagOrMentionAsSpans(ssb, entities.getUserMentionEntities());

			// QT確認
			boolean quoted = (entities instanceof Status);
			// After this block, quoted is true only for a Status whose quoted id is -1; in that
			// case the first URL that points to any tweet is removed instead of a specific one.
			long quotedTweetId = -1;
			if (entities instanceof Status) {
				Status extendedMediaEntities = (Status)entities;
				quotedTweetId = extendedMediaEntities.getQuotedStatusId();
				if (quotedTweetId != -1) {
					quoted = false;
				}
			}
			
			// 3. URLにリンクを設定する
			//	 URLは3種ある　t.co, 本当のURL ,直接リンク先画像
			
			// URLEntities
			for (URLEntity entity : entities.getURLEntities()) {
				final String urlInText = entity.getURL();
				final String displayURL = entity.getDisplayURL();
				final String expandedURL = entity.getExpandedURL();

				if (quotedTweetId != -1) {
					// QTがあれば
					// expandedURL から tweetId を取得
					String statusIdString = TextUtil.findFirstGroup("https?://twitter.com/[^/]+/status/([0-9]+)$", expandedURL, null);
					if (statusIdString != null && statusIdString.equals(String.valueOf(quotedTweetId))) {
						// QTに対するURLの場合は URLを削除
						deleteEntityText(ssb, urlInText);
						continue;
					}
				}
				if (quoted) {
					// QTがなければ
					// URLがツイートに対するものかチェックする
					if (expandedURL.matches("https?://twitter.com/[^/]+/status/([0-9]+)$")) {
						// ツイートに対するURLの場合は URLを削除
						deleteEntityText(ssb, urlInText);
						quoted = false;		// 1つのみ削除のため、削除したらquotedクリア
						continue;
					}
				}
				
				// Every URL not deleted above is swapped for its display form and colored.
				setUrlSpanWithReplacement(ssb, urlInText, expandedURL, displayURL);
			}

			// 画像
			for (MediaEntity entity : entities.getMediaEntities()) {
				final String urlInText = entity.getURL();
				final String displayURL = entity.getDisplayURL();

				// Media URLs are removed only when URL display is off and photoSizePercent is
				// above zero; otherwise they become links to the HTTPS media URL.
				if (!TPConfig.showImageUrl && TPConfig.photoSizePercent > 0) {
					// 非表示の場合はテキスト内のURLを消しておく
					deleteEntityText(ssb, urlInText);
				} else {
					final String expandedURL = entity.getMediaURLHttps();

					setUrlSpanWithReplacement(ssb, urlInText, expandedURL, displayURL);
				}
			}
		}

		// URLタップ有効時は末尾に半角スペースを追加
		if (TPConfig.openUrlByTap) {
			ssb.append(" ");
			// lapTimer is optional; each timed step records a lap only when one is passed in.
			if (lapTimer != null) { lapTimer.addLap("  body: append space for url tap"); }
		}

		// Any failure in the emoji passes or in setText is only logged; if it occurs before
		// setText, the view keeps its previous text.
		try {
			// ハッシュタグ絵文字をイメージスパンに変換する
			if (hashtagEmoji) {
				HashtagEmojiFormatter.replaceHashtagEmojiToEmojiImageSpan(ssb, imageGetter);
				if (lapTimer != null) { lapTimer.addLap("  body: replace hashtag emoji"); }
			}

			// 絵文字をイメージスパンに変換する
			if (TPConfig.showTwitterEmoji) {
				EmojiFormatter.replaceEmojiToEmojiImageSpan(ssb, imageGetter);
				if (lapTimer != null) { lapTimer.addLap("  body: replace emoji"); }
			}
			
			// URLSpan draws with the view's link color, so this keeps tappable links in the same
			// theme color as the color spans.
			textView.setLinkTextColor(ThemeColor.urlColor);

			textView.setText(ssb);
			if (lapTimer != null) { lapTimer.addLap("  body: set text"); }
		} catch (Throwable e) {
			DebugLog.logWarnWithException(e);
		}		
	}

	/**
	 * Replaces the first occurrence of urlInText in the current text with displayURL and spans the
	 * result. Because that occurrence is replaced, a second entity with the same URL then finds
	 * the next occurrence.
	 */
	private static void setUrlSpanWithReplacement(SpannableStringBuilder ssb, String urlInText, String expandedURL, String displayURL) {
		// 4. テキスト内のURLは、表示用URLに置き換える
		final String ssbText = ssb.toString();
		int start = ssbText.indexOf(urlInText);
		int end;
		if (start != -1) {
			// urlInText の範囲が置換対象
			end = start + urlInText.length();
		} else {
			// urlInTextが見つからない場合は、displayURL の範囲を displayURL で置換する
			start = ssbText.indexOf(displayURL);
			// If neither string is found, start is -1 and the replace below throws; the exception
			// is caught and logged, and the text is left unchanged.
			end = start + displayURL.length();
		}

		try {
			// Example: a 15-char urlInText found at 4 with a 13-char displayURL replaces
			// characters 4 to 19. End is then recomputed as 4 + 13 = 17, so the spans cover
			// exactly the new text.
			ssb.replace(start, end, displayURL);
			
			// 置換後にリンク設定・色設定を行う
			end = start + displayURL.length();

			if (TPConfig.openUrlByTap) {
				// The link opens expandedURL even though the text shows displayURL.
				ssb.setSpan(new URLSpan(expandedURL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// 指定色で表示(リンク設定の有無によらず)
			ssb.setSpan(new ForegroundColorSpan(ThemeColor.urlColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (IndexOutOfBoundsException e) {
			DebugLog.logErrorWithMessage("ssb[" + ssbText + "]"
			+ " urlInText[" + urlInText + "]"
			+ " expandedUrl[" + expandedURL + "]"
			+ " replacement[" + displayURL + "]"
			, e);
		}
	}

	/**
	 * Removes only the first occurrence; if the text is not found, the builder is unchanged.
	 */
	private static void deleteEntityText(SpannableStringBuilder ssb, String entityText) {
		final int start = ssb.toString().indexOf(entityText);
		if (start >= 0) {
			ssb.delete(start, start + entityText.length());
		}
	}
}
