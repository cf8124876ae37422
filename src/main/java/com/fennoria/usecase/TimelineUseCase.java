/*
 * Holds two timeline actions: image preview and hashtag search. Preview finds the status behind
 * the current list item and prefers the first expanded URL that TwitterImageUrlUtil accepts as
 * third-party media. Failing that, it takes the first attached Twitter media entity and hands the
 * chosen URL to the fragment to open; with neither, it only logs. Hashtag search opens the search
 * screen and records the tag in the fragment's recent list.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TwitterImageUrlUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.URLEntity;

public final class TimelineUseCase {
    public final TimelineFragment fragment;

    public TimelineUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public final void showCurrentImagePreview() {
        // 画像URLを抜き出してプレビューする
        DebugLog.traceWithCaller("画像プレビュー");
        // A null status skips both searches and goes straight to the "no image item found" trace.
        Status actualStatus = FragmentUtil.getActualStatusFromListData(fragment.getCurrentPositionListItem(), fragment.getActivity());
        if (actualStatus != null) {
            // twitter以外に張られているURLから画像url を見つける
            for (URLEntity url : actualStatus.getURLEntities()) {
                String urlStr = url.getExpandedURL();
                // URL entities are checked before media entities, so a tweet with both a matching
                // external link and an attached photo opens the link.
                if (TwitterImageUrlUtil.isTwitter3rdImageUrl(url.getExpandedURL())) {
                    // Twitter画像 or 動画 or 外部動画
                    DebugLog.traceWithCaller("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + urlStr + "]");
                    fragment._openMediaUrlAsVideoOrImage(actualStatus, urlStr);
                    return;
                }
            }

            // Twitter内に張られているURLから画像urlを見つける
            if (actualStatus.getMediaEntities().length > 0) {
                // Only the first media entity is opened, even when several are attached.
                String urlStr = TwitterImageUrlUtil.getTwitterMediaURLOrHttps(actualStatus.getMediaEntities()[0]);
                DebugLog.traceWithCaller("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + urlStr + "]");
                fragment._openMediaUrlAsVideoOrImage(actualStatus, urlStr);
                return;
            }
        }

        DebugLog.traceWithCaller("no image item found");
    }

    /**
     * The '#' is added here, so callers pass the bare tag, and the bare tag is what goes into the
     * recent-hashtag list after the search screen starts.
     */
    public final void showHashtagSearchActivity(String hashtag) {
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 9, fragment.mPaneInfo.getAccountId());
        intent.putExtra("TARGET_DATA", "#" + hashtag);
        fragment.startActivity(intent);

        // ハッシュタグ履歴更新
        fragment.addRecentHashtag(hashtag);
    }
}
