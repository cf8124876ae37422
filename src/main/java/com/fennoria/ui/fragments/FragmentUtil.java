/*
 * Resolves list rows to twitter4j entities and routes taps on their pictures. showPicture turns a
 * row into an EntitySupport, and showImage picks the picture by index. Animated GIF and video
 * media open straight in the movie player at the highest-bitrate variant. Other URLs go through an
 * asynchronous movie URL check, whose result is handed to an OnShowPictureListener.
 * openMovieUrlByJudgeResult maps such a result to the movie player, the official app or browser,
 * the image viewer, or the callbacks of an OpenMovieUrlByJudgeResultListener.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fennoria.ui.ImageViewerActivity;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.ui.fragments.data.ThreadListData;
import com.fennoria.ui.fragments.data.UserListData;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;
import twitter4j.Status;

public class FragmentUtil {

    /**
     * ListData から実際のステータス（RT の場合は元ツイート）を取得する
     *
     * @param listData 対象のリストデータ
     */
    public static Status getActualStatusFromListData(ListData listData, Context context) {
        // Returns null for a null row, for any non-status row and for a status that cannot be
        // resolved; a retweet yields the retweeted original.
        if (listData != null && listData.type == ListData.Type.STATUS) {
            StatusListData statusListData = listData.as(StatusListData.class);
            Status status = statusListData.getStatus(context);
            if (status != null) {
                return status.isRetweet() ? status.getRetweetedStatus() : status;
            }
        }

        return null;
    }

    public static EntitySupport getEntitySupportFromListData(Activity activity, ListData listData) {

        // listData must be non-null because its type is read directly. Each case casts to the row
        // class matching the type and falls through to null when the lookup finds nothing.
        switch (listData.type) {
            case STATUS:
                StatusListData statusListData = (StatusListData)listData;
                Status status = statusListData.getStatus(activity);
                if (status != null) {
                    // A retweet resolves to the original tweet, so its entities are used.
                    return (status.isRetweet() ? status.getRetweetedStatus() : status);
                }
                break;

            case USER:
                UserListData userListData = (UserListData)listData;
                // For user rows the entity is the status attached to the user, if there is one.
                Status pinnedStatus = userListData.user.getStatus();
                if (pinnedStatus != null) {
                    return pinnedStatus;
                }
                break;

            case DM:
                DMListData dmListData = (DMListData)listData;
                EntitySupport dm = dmListData.getDM(activity);
                if (dm != null) {
                    return dm;
                }
                break;

            case DM_THREAD_DATA:
                ThreadData threadData = (ThreadData)listData;
                EntitySupport dmInThread = threadData.getDM(activity);
                if (dmInThread != null) {
                    return dmInThread;
                }
                break;

            case DM_THREAD_LIST:
                ThreadListData threadListData = (ThreadListData)listData;
                EntitySupport latestDM = threadListData.getDM(activity);
                if (latestDM != null) {
                    return latestDM;
                }
                break;

            default:
                break;
        }

        return null;
    }

    /**
     * 判定済みの movie url の結果に対して反応する
     *
     * @param onShowPictureListener    結果に応じた処理を行うリスナー
     * @param url             画像URL
     * @param movieUrl        response location URL
     * @param result          判定結果
     */
    public static void openMovieUrlByJudgeResult(Activity activity, String url, String movieUrl, TwitterImageUrlUtil.Twitter3rdMovieUrlType result, ArrayList<TwitterImageUrlUtil.UrlEntityResult> urlList, String gif, MediaEntity[] mediaEntities, OpenMovieUrlByJudgeResultListener onShowPictureListener) {

        DebugLog.logDebug("openMovieUrlByJudgeResult[" + url + "], movieUrl[" + movieUrl + "], result[" + result + "]");

        // result must be non-null, because a switch on a null enum throws NullPointerException;
        // enum values without a case do nothing.
        switch (result) {
            case EX_BROWSER:
                // ツイッター画像＆ex.* URL有り：Tap／LongTap->ブラウザ
                onShowPictureListener.openTweetOrExternalBrowser(movieUrl);
                break;

            case MOVIE_INTERNAL_PLAYER:
                // ツイッター画像＆MP4 URL有り：Tap->内部ムービープレイヤー
                TPUtil.openMoviePlayerOrBrowserForMP4(activity, url, movieUrl, gif);
                break;

            case OFFICIAL_OLD_GIF:
                // A null movieUrl means the URL could not be resolved, so the original url goes to
                // the official app or an external browser.
                if (movieUrl == null) {
                    // URL解決に失敗した場合
                    TPUtil.openOfficialAppOrExternalBrowser(activity, url);
                } else {
                    // ツイッター画像＆旧gif：Tap->内部ムービープレイヤー
                    TPUtil.openMoviePlayerOrBrowserForMP4(activity, url, movieUrl, gif);
                }
                break;

            case IMAGE:
            case MOVIE_INTERNAL_BROWSER:
            case UNKNOWN:
                // For these three types, a resolved movieUrl goes to the internal browser together
                // with the original url. Without one, the image viewer is tried, and the tweet or
                // external browser is used only if the viewer rejects the url.
                if (movieUrl != null) {
                    // URL解決に成功した場合
                    // ツイッター画像＆mp4 URL有り、判定失敗：Tap->内部ブラウザ
                    onShowPictureListener.openInternalBrowser(movieUrl, url);
                } else {
                    // URL解決に失敗した場合

                    //Image Viewerを呼び出す
                    if (!showImageUrlByImageViewer(activity, url, urlList, mediaEntities)) {
                        // ツイッター画像＆movie URL無し：Tap/LongTap->ブラウザ
                        onShowPictureListener.openTweetOrExternalBrowser(url);
                    }
                }
                break;
        }
    }

    /**
     * 画像表示（指定するインデックス）
     *
     * @param imageIndex 表示したい画像インデックス
     * @param entity     entity
     */
    public static void showImage(final Activity activity, int imageIndex, final EntitySupport entity, final OnShowPictureListener listener) {
        final ArrayList<TwitterImageUrlUtil.UrlEntityResult> pictures = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(entity);
        // An index at or past the number of pictures does nothing; a negative index makes get
        // throw.
        if (imageIndex < pictures.size()) {
            final TwitterImageUrlUtil.UrlEntityResult urlEntityResult = pictures.get(imageIndex);
            DebugLog.logDebug("showImage[" + imageIndex + "], url[" + urlEntityResult + "]");

            if (urlEntityResult.mediaEntity != null) {
                final MediaEntity mediaEntity = urlEntityResult.mediaEntity;
                // GIF and video media skip the URL check and play the highest-bitrate variant,
                // with the expanded URL as the page address.
                if ("animated_gif".equals(mediaEntity.getType()) || "video".equals(mediaEntity.getType())) {
                    MediaEntity.Variant variant = TwitterImageUrlUtil.getMaxBitrateVideoVariant(mediaEntity);
                    TPUtil.openMoviePlayerOrBrowserForMP4(activity, mediaEntity.getExpandedURL(), variant.getUrl(), null);
                    return;
                }
            }
            TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(activity, urlEntityResult.url, new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
                @Override
                public void onResult(String url, TwitterImageUrlUtil.Twitter3rdMovieUrlType result, String gif) {
                    String imageUrl = urlEntityResult.url;
                    listener.openMovieUrlByJudgeResult(imageUrl, url, result, pictures, gif, entity.getMediaEntities());
                }
            });
        }
    }

    /**
     * ImageViewer画像ビューアを開く(画像のオリジナルURLを指定する)
     * show ImageViewer
     *
     * @param url image original url
     * @return 表示対象画像無しの場合falseを返す
     */
    public static boolean showImageUrlByImageViewer(Activity activity, String url, ArrayList<TwitterImageUrlUtil.UrlEntityResult> urlList, MediaEntity[] mediaEntities) {

        // イメージURLの場合は画像ビューアを表示する
        if (TwitterImageUrlUtil.isTwitter3rdImageUrl(url) && activity != null) {
            // The start position is the last list entry equal to url, or 0 when none matches; urls
            // [a, b, c] with url b open at position 1.
            int defaultPosition = 0;

            String[] pictures = new String[urlList.size()];
            for (int i = 0; i < urlList.size(); i++) {
                pictures[i] = urlList.get(i).url;
                if (url.equals(pictures[i])) {
                    // url と urlEntityResult の url が一致したらそのidxを選択状態にする
                    defaultPosition = i;
                }
            }

            final Intent intent = ImageViewerActivity.createIntent(activity, pictures, defaultPosition, mediaEntities);
            // Started for a result with request code 15; returning true tells the caller that the
            // viewer handled the url.
            activity.startActivityForResult(intent, 15);
            return true;

        } else {
            // Non-image URLs and a null activity both end here and return false, so
            // openMovieUrlByJudgeResult falls back to a browser.
            DebugLog.logWarn("showImageUrlByImageViewer: url is not an image url[" + url + "]");
        }

        return false;
    }

    /**
     * 画像表示
     *
     * @param index 表示したい画像インデックス
     * @param item  listData
     */
    public static void showPicture(final Activity activity, final ListData item, final int index, final OnShowPictureListener listener) {
        final EntitySupport entity = FragmentUtil.getEntitySupportFromListData(activity, item);
        // Rows with no resolvable entity are ignored.
        if (entity != null) {
            FragmentUtil.showImage(activity, index, entity, listener);
        }
    }

    // 画像やツイートを開く
    public interface OnShowPictureListener {
        /**
         * Receives the outcome of showImage's asynchronous URL check, together with the full
         * picture list and the entity's media for the image viewer.
         */
        void openMovieUrlByJudgeResult(String url, String movieUrl, TwitterImageUrlUtil.Twitter3rdMovieUrlType result, ArrayList<TwitterImageUrlUtil.UrlEntityResult> urlList, String gif, MediaEntity[] mediaEntities);
    }

    // 判定済みの movie url の結果に対して反応する
    public interface OpenMovieUrlByJudgeResultListener {
        /**
         * Implemented by callers of openMovieUrlByJudgeResult for its two browser outcomes;
         * openInternalBrowser gets the resolved URL first and the original second.
         */
        void openTweetOrExternalBrowser(String url);

        void openInternalBrowser(String movieUrl, String url);
    }
}
