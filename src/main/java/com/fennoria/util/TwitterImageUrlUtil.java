/*
 * Turns the links attached to a tweet into displayable media: it gathers media entities and
 * expanded URL entities into UrlEntityResult lists, rewrites known third-party share links into
 * direct image addresses, and decides whether a link should play as a video, open in a browser or
 * show as an image. Movie classification runs in two stages: getTwitter3rdMovieUrlType_NonBlocking
 * answers from the URL text alone, and when that is not enough startTwitter3rdMovieUrlCheckTask
 * runs Twitter3rdMovieUrlCheckTask, which fetches pages, JSON or headers and keeps its verdict in
 * the task's fields until the callback. The host patterns are written out separately in
 * getTwitter3rdActualImageUrl, isTwitter3rdImageUrl and the movie checks, so a host must be added
 * to each of them to be handled the same everywhere. Several branches block on network reads and
 * must run off the UI thread.
 */
package com.fennoria.util;

import android.content.Context;
import android.net.Uri;

import com.fennoria.App;
import com.fennoria.TPConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.HttpUtil;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.TextUtil;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.EntitySupport;
import twitter4j.URLEntity;

/**
 * Holds only static helpers and nested types; there is no shared static state besides the config
 * flags it reads.
 */
public class TwitterImageUrlUtil {
    // ビットレートが最大のバリアントを返す (同じビットレートなら先のもの)
    public static MediaEntity.Variant getMaxBitrateVideoVariant(MediaEntity entity) {
        MediaEntity.Variant maxVariant = null;
        for (MediaEntity.Variant variant : entity.getVideoVariants()) {
            // The strict > keeps the earliest variant among equal bitrates: bitrates 256, 832, 832
            // select the second entry. An empty variant array never enters the loop and null is
            // returned, so callers must handle null.
            if (maxVariant == null || variant.getBitrate() > maxVariant.getBitrate()) {
                maxVariant = variant;
            }
        }
        return maxVariant;
    }

    // 3rd系画像URLから実URLに変換
    //  large指定は対応しているサービスのみ
    //  対応していないURLの場合は null を返す
    //  非同期AsyncTaskからのみ呼び出すこと
    public static String getTwitter3rdActualImageUrl(String url, boolean isLarge) {
        // A null URL returns null before any logging or matching.
        if (url == null) {
            return null;
        }

        DebugLog.logInfo("getTwitter3rdActualImageUrl[" + url + "]");

        //----------------------------------------------------------------------
        // [1] 直接解析
        //----------------------------------------------------------------------
        if (url.contains(".twimg.com/media/")) {
            // 公式直リンク
            DebugLog.logInfo("getTwitter3rdActualImageUrl: twitter.twimg");
            // Appends a size suffix to the direct media address, e.g. .../media/abc.jpg becomes
            // .../media/abc.jpg:large; because this test comes first, such URLs never reach the
            // extension check at the end.
            return isLarge ? url + ":large" : url + ":small";
        }

        String id ;
        // id receives the capture group of whichever pattern matched, assigned inside each
        // condition; the if-else chain stops at the first matching host, so later patterns are not
        // evaluated.
        if ((id = TextUtil.findFirstGroup("^http://p\\.twipple\\.jp/([0-9a-zA-Z]+)$", url, null)) != null) {
            // Twipple
            DebugLog.logInfo("getTwitter3rdActualImageUrl: twipple.jp");
            if (isLarge) {
                return "http://p.twpl.jp/show/orig/" + id;
            } else {
                // Non-large requests choose the size by App.sMemoryClass: a value of 128 or less
                // gets the thumb path, anything above gets the large path.
                if (App.sMemoryClass <= 128) {
                    return "http://p.twpl.jp/show/thumb/" + id;
                } else {
                    return "http://p.twpl.jp/show/large/" + id;
                }
            }
        } else if ((id = TextUtil.findFirstGroup("^http://twitpic.com/([0-9a-zA-Z]+)", url, null)) != null) {
            // twitpic
            DebugLog.logInfo("getTwitter3rdActualImageUrl: twitpic.com");
            if (isLarge) {
                return "http://twitpic.com/show/full/" + id;
            } else {
                return "http://twitpic.com/show/thumb/" + id;
            }
        } else if ((id = TextUtil.findFirstGroup("^https?://moby.to/([0-9a-z]+)$", url, null)) != null) {
            // Moby.to
            DebugLog.logInfo("getTwitter3rdActualImageUrl: moby.to");
            if (isLarge) {
                // These suffixes are appended to the original link itself; the captured id is not
                // used to build the address.
                return url + ":medium";
            } else {
                return url + ":thumbnail";
            }
        } else if ((id = TextUtil.findFirstGroup("^http://img.ly/([0-9a-zA-Z]+)", url, null)) != null) {
            // img.ly
            DebugLog.logInfo("getTwitter3rdActualImageUrl: img.ly");
            if (isLarge) {
                return "http://img.ly/show/full/" + id;
            } else {
                return "http://img.ly/show/thumb/" + id;
            }
        } else if (url.contains("://www.instagram.com/p/") || url.contains("://instagram.com/p/") || url.contains("://instagr.am/p/")) {
            // Instagram
            DebugLog.logInfo("getTwitter3rdActualImageUrl: instagram");
            // www.instagram.com/注意
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (isLarge) {
                return builder.appendPath("media").appendQueryParameter("size", "l").build().toString();
            } else {
                return builder.appendPath("media").appendQueryParameter("size", "t").build().toString();
            }
        } else if ((id = TextUtil.findFirstGroup("^https?://photozou.jp/photo/show/[0-9]+/([0-9]+)$", url, null)) != null) {
            // photozou.jp
            DebugLog.logInfo("getTwitter3rdActualImageUrl: photozou.jp");
            if (isLarge) {
                return "http://photozou.jp/p/img/" + id;
            } else {
                return "http://photozou.jp/p/thumb/" + id;
            }
        } else if ((id = TextUtil.findFirstGroup("^https?://gyazo.com/([0-9a-z]+)$", url, null)) != null) {
            // gyazo.com
            DebugLog.logInfo("getTwitter3rdActualImageUrl: gyazo.com");
            // isLarge is ignored here; the id is turned directly into a .png address.
            return "https://i.gyazo.com/" + id + ".png";
        } else if ((id = TextUtil.findFirstGroup("^https?://yfrog.com/([0-9a-z]+)$", url, null)) != null) {
            // yfrog.com
            DebugLog.logInfo("getTwitter3rdActualImageUrl: yfrog.com");
            if (isLarge) {
                return url + ":medium";
            } else {
                return url + ":iphone";
            }
        } else if (url.matches("^https?://www.dropbox.com/s/.*(png|jpg)$")) {
            // dropbox.com
            String html = AndroidUtil.fetchText(url);
            // The share page is downloaded synchronously on every call, with no cache, and the
            // first img inside the preview-box div is scraped; a failed fetch or a missing match
            // yields null, and isLarge is ignored.
            if (html == null) return null;
            String soughtImageUrl = TextUtil.findFirstGroup("<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"", html, null);
            return soughtImageUrl;
        } else if (url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
            // Vine.co
            String html = AndroidUtil.fetchText(url.replaceFirst("http://", "https://"));
            if (html == null) return null;

            String soughtImageUrl = TextUtil.findFirstGroup("property=\"og:image\".*?content=\"(.*?)\"", html, null);
            if (soughtImageUrl == null) {
                // Fallback for markup that writes the og:image attributes without quotes; the
                // capture then runs up to the closing >.
                soughtImageUrl = TextUtil.findFirstGroup("property=og:image.*?content=(.*?)>", html, null);
            }
            return soughtImageUrl;
        } else if (url.matches("^https?://miil\\.me/p/[a-zA-Z0-9]+$")) {
            // Miil.me Photo
            if (isLarge) {
                return url + ".jpg";
            } else {
                // Both sizes use the link plus .jpg; the non-large form adds a size query of 300.
                return url + ".jpg?size=300";
            }
        } else if ((id = TextUtil.findFirstGroup("^https?://movapic.com/pic/([a-zA-Z0-9]+)$", url, null)) != null) {
            // Movapic
            DebugLog.logInfo("getTwitter3rdActualImageUrl: movapic");
            // Only one size is built; isLarge has no effect in this branch.
            return "http://image.movapic.com/pic/s_" + id + ".jpeg";
        } else if ((id = TextUtil.findFirstGroup("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$", url, null)) != null) {
            // ow.ly
            DebugLog.logInfo("getTwitter3rdActualImageUrl: ow.ly");

            if (isLarge) {
                // ページから実ダウンロードURLを取得する(キャッシュなし)
                String html = AndroidUtil.fetchText("http://ow.ly/i/" + id + "/original");
                // The large size needs a page download, uncached, to learn the real file address,
                // while the small size below is built from the id with no network access.
                if (html == null) return null;

                // ### 実ダウンロードURL取得
                // <div id="imageContainer"><div class="imageWrapper">
                // <img class="OWLY_image" src="http://static.ow.ly/photos/original/XXXXX.jpg"
                // style="display: inline;" id="imageElement">
                String soughtImageUrl = TextUtil.findFirstGroup("class=\"imageWrapper\".*?src=\"(.*?)\"", html, null);
                // null when the imageWrapper markup is not found in the page.
                return soughtImageUrl;
            } else {
                // static.ow.ly の URL から直リンクができる(Mediumサイズ)
                return "http://static.ow.ly/photos/normal/" + id + ".jpg";
            }
        } else if ((id = TextUtil.findFirstGroup("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", url, null)) != null) {
            DebugLog.logInfo("getTwitter3rdActualImageUrl: imgur.com");
            if (isLarge) {
                // Both sizes reuse the same id with a one-letter suffix before .jpg, h for large
                // and b otherwise; only links under the r/aww path match this branch.
                return "http://i.imgur.com/" + id + "h.jpg";
            } else {
                return "http://i.imgur.com/" + id + "b.jpg";
            }
        } else if ((id = TextUtil.findFirstGroup("^https?://www\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null)) != null
                || (id = TextUtil.findFirstGroup("^https?://m\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", url, null)) != null
                || (id = TextUtil.findFirstGroup("^https?://youtu\\.be/([\\w-]+).*", url, null)) != null) {
            // サムネイルのみ (http://i.ytimg.com/vi/ + youtubeid + /0.jpg)
            DebugLog.logInfo("getTwitter3rdActualImageUrl: www.youtube.com");
            return "http://i.ytimg.com/vi/" + id + "/0.jpg";
        } else if ((id = TextUtil.findFirstGroup("^https?://www\\.nicovideo\\.jp/watch/sm(\\d+)", url, null)) != null
                || (id = TextUtil.findFirstGroup("^https?://nico\\.ms/sm(\\d+)", url, null)) != null) {
            // サムネイルのみ (http://tn-skrN.smilevideo.jp/smile?i=XXXXXX で取得できる、N は ID % 4 + 1)
            DebugLog.logInfo("getTwitter3rdActualImageUrl: www.nicovideo.jp or nico.ms");
            // Example: id 12345 gives 12345 % 4 = 1, so no is 2 and the host becomes tn-skr2. The
            // group holds ASCII digits only, so parseLong can fail only for values beyond the long
            // range.
            long no = 1 + (Long.parseLong(id) % 4);
            return "http://tn-skr" + no + ".smilevideo.jp/smile?i=" + id;
        }

        //----------------------------------------------------------------------
        // [2] 直リンク URL
        //----------------------------------------------------------------------
        String lurl = url.toLowerCase();
        // Reached only when no host branch matched. The lowercase copy makes the extension test
        // case-insensitive while the original string is returned unchanged, e.g. .../photo.JPG
        // comes back as is.
        if (lurl.endsWith(".jpg") || lurl.endsWith(".jpeg") || lurl.endsWith(".png") || lurl.endsWith(".gif")) {
            return url;
        }

        // null tells callers the link is not a supported image link.
        return null;
    }


    // 3rd画像URLかどうかを簡易チェックする
    // TODO 重複部分を共通化する
    public static boolean isTwitter3rdImageUrl(String url) {
        // Accepts the same hosts as getTwitter3rdActualImageUrl, some by prefix only (twipple,
        // twitpic, img.ly, photozou) rather than by the full pattern, and never touches the
        // network, so it is cheap enough for scanning every URL entity. Each contains() before a
        // matches() is a quick prefilter; the regex decides.
        if (url == null) {
            return false;
        }

        //----------------------------------------------------------------------
        // 判定
        //----------------------------------------------------------------------
        if (url.contains(".twimg.com/media/")) {
            // 公式直リンク
            return true;
        } else if (url.startsWith("http://p.twipple.jp/")) {
            // Twipple
            return true;
        } else if (url.startsWith("http://twitpic.com/")) {
            // twitpic
            return true;
        } else if (url.contains("://moby.to/") && url.matches("^https?://moby.to/([0-9a-z]+)$")) {
            // moby.to
            return true;
        } else if (url.startsWith("http://img.ly/")) {
            // img.ly
            return true;
        } else if (url.contains("://www.instagram.com/p/") || url.contains("://instagram.com/p/") || url.contains("://instagr.am/p/")) {
            // instagram
            return true;
        } else if (url.startsWith("http://photozou.jp/photo/show/") || url.startsWith("https://photozou.jp/photo/show/")) {
            // photozou.jp
            return true;
        } else if (url.contains("://gyazo.com/") && url.matches("^https?://gyazo.com/([0-9a-z]+)$")) {
            // gyazo.com
            return true;
        } else if (url.contains("://yfrog.com/") && url.matches("^https?://yfrog.com/([0-9a-z]+)$")) {
            // yfrog
            return true;
        } else if (url.contains("://www.dropbox.com/") && url.matches("^https?://www.dropbox.com/s/.*(png|jpg)$")) {
            // dropbox.com
            return true;
        } else if (url.contains("://vine.co/") && url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
            // vine.co
            return true;
        } else if (url.contains("://miil.me/") && url.matches("^https?://miil\\.me/p/[a-zA-Z0-9]+$")) {
            // miil.me
            return true;
        } else if (url.contains("://movapic.com/") && url.matches("^https?://movapic.com/pic/[a-zA-Z0-9]+$")) {
            // movapic.com
            return true;
        } else if (url.contains("://ow.ly/") && url.matches("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$")) {
            // ow.ly
            return true;
        } else if (url.contains("://imgur.com/") && url.matches("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$")) {
            // imgur.com
            return true;
        } else if (url.matches("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*")) {
            // youtube
            return true;
        } else if (url.matches("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)")) {
            // nicovideo
            return true;
        }

        //----------------------------------------------------------------------
        // 直リンク
        //----------------------------------------------------------------------
        String lurl = url.toLowerCase();
        // Same extension rule as getTwitter3rdActualImageUrl, so a link ending in .jpg, .jpeg,
        // .png or .gif in any letter case counts as an image whatever its host.
        if (lurl.endsWith(".jpg") || lurl.endsWith(".jpeg") ||
                lurl.endsWith(".png") || lurl.endsWith(".gif")) {
            return true;
        }

        return false;
    }


    //----------------------------------------------------------------------------------------------
    // twitter media entity
    //----------------------------------------------------------------------------------------------
    public static class UrlEntityResult {
        public final String url;
        /**
         * null when the entry comes from a URL entity rather than a Twitter media entity; toString
         * and callers must check it before use.
         */
        public final MediaEntity mediaEntity;

        public UrlEntityResult(String url, MediaEntity mediaEntity) {
            this.url = url;
            this.mediaEntity = mediaEntity;
        }

        @Override
        public String toString() {
            if (mediaEntity == null) {
                return '{' + url + '}';
            }
            // Produces text such as {url,type,3variants} for media entries and {url} for
            // third-party entries.
            return '{' + url + ',' + mediaEntity.getType() + ',' + mediaEntity.getVideoVariants().length + "variants}";
        }
    }

    public static String getTwitterMediaURLOrHttps(MediaEntity mediaEntity) {
        // TPConfig.useTwitterMediaURLHttps picks between the https and the plain media address;
        // the list builder uses the chosen string as its duplicate key, so changing the flag
        // changes which strings are compared.
        if (TPConfig.useTwitterMediaURLHttps) {
            return mediaEntity.getMediaURLHttps();
        } else {
            return mediaEntity.getMediaURL();
        }
    }

    // 画像系URL一覧
    public static ArrayList<UrlEntityResult> getTwitterOr3rdPartyImageUrlsNotNull(EntitySupport status) {
        // Wraps the null-returning variant so callers can iterate without a null check; a fresh
        // empty list with capacity 0 is made on each such call.
        ArrayList<UrlEntityResult> result = getTwitterOr3rdPartyImageUrlsOrNull(status);
        if (result == null) {
            return new ArrayList<>(0);
        }
        return result;
    }

    public static ArrayList<UrlEntityResult> getTwitterOr3rdPartyImageUrlsOrNull(EntitySupport status) {
        // Returns null in three cases: a null status, no media and no URL entities, or entities
        // present but none kept.
        if (status == null) {
            return null;
        }

        MediaEntity[] mediaEntities = status.getMediaEntities();
        URLEntity[] urlEntities = status.getURLEntities();
        if (mediaEntities.length + urlEntities.length == 0) {
            return null;
        }

        ArrayList<UrlEntityResult> result = new ArrayList<>();
        // Keyed by URL string, so two entities with the same address give one entry; media
        // entities are added first and so take the slot over a URL entity with the same address.
        HashSet<String> idSet = new HashSet<String>(); // 既に追加したURLの集合

        //----------------------------------
        // media entities
        //----------------------------------
        for (MediaEntity mediaEntity : mediaEntities) {
            // The address stored for each media entity follows the https setting, and the entity
            // itself is kept alongside it.
            String imageUrl = getTwitterMediaURLOrHttps(mediaEntity);
            if (idSet.contains(imageUrl)) {
                continue;
            }
            result.add(new UrlEntityResult(imageUrl, mediaEntity));
            idSet.add(imageUrl);
        }

        //----------------------------------
        // url entities
        //----------------------------------
        for (URLEntity urlEntity : urlEntities) {
            String imageUrl = urlEntity.getExpandedURL();
            // URL entities are kept only when they are a recognised third-party image link or a
            // Twitter photo page; both checks consult idSet, so a URL passing both is still added
            // once, with a null media entity.
            if (isTwitter3rdImageUrl(imageUrl) && !idSet.contains(imageUrl)) {
                result.add(new UrlEntityResult(imageUrl, null));
                idSet.add(imageUrl);
            }
            if (isTwitterGifImageUrl(imageUrl) && !idSet.contains(imageUrl)) {
                result.add(new UrlEntityResult(imageUrl, null));
                idSet.add(imageUrl);
            }
        }

        // Returning null rather than an empty list lets callers of this variant tell that nothing
        // displayable was found.
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    public static boolean hasTwitterOr3rdPartyImageUrl(EntitySupport status) {
        // Any media entity counts, whatever its type; URL entities are tested with
        // isTwitter3rdImageUrl. status is dereferenced directly and must not be null.
        if (status.getMediaEntities().length > 0) {
            return true;
        }
        for (URLEntity urlEntity : status.getURLEntities()) {
            if (TwitterImageUrlUtil.isTwitter3rdImageUrl(urlEntity.getExpandedURL())) {
                return true;
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // 3rd Movie URL Check Task
    //----------------------------------------------------------------------------------------------

    // 結果通知用のアクティビティに実装すべきのインタフェース
    public interface Twitter3rdMovieUrlCheckResultInterface {
        /**
         * Called either synchronously from startTwitter3rdMovieUrlCheckTask or later from the
         * task's onPostExecute; movieHtml is non-null only after the official GIF page was loaded.
         */
        void onResult(String movieUrl, Twitter3rdMovieUrlType movieType, String movieHtml);    // movieUrl==nullの場合は動画ではない
    }

    public enum Twitter3rdMovieUrlType {
        EX_BROWSER,                 // 外部ブラウザ強制
        MOVIE_INTERNAL_BROWSER,     // 内部ブラウザ+動画らしきURLが抽出できる
        MOVIE_INTERNAL_PLAYER,      // VideoViewで直接再生できる
        IMAGE,                      // 画像として表示する
        OFFICIAL_OLD_GIF,           // 公式から配信される古いGifアニメーション (MP4)
        ANIMATED_GIF_OR_VIDEO,
        UNKNOWN                     // 不明、あとから動画か画像
    }

    // Twitter以外のURLを簡易判定する。
    //  [戻り値]
    //      EX_BROWSER                  外部ブラウザにURLを渡す
    //      MOVIE_INTERNAL_BROWSER      内部ブラウザ+動画らしきURLが抽出できる
    //      MOVIE_INTERNAL_PLAYER       VideoViewで直接再生できる
    //      OFFICIAL_OLD_GIF            公式GIF（要ロード）
    //      IMAGE                       画像表示にフォールスルー
    //      UNKNOWN                     要ロード（＞自力判定へ）
    //
    // 画像なら IMAGE
    // 分からなければ UNKNOWN
    public static Twitter3rdMovieUrlType getTwitter3rdMovieUrlType_NonBlocking(String urlTmp) {

        // A null URL is treated as an image so callers fall through to normal image display
        // without any network check.
        if (urlTmp == null) return Twitter3rdMovieUrlType.IMAGE;
        String url = urlTmp;

        //----------------------------------------------------------------------
        // Non-blocking check method
        //----------------------------------------------------------------------

        // vine.co（ビデオを実画像URLから抽出・アプリ内でビデオ再生可能）
        if (url.contains("://vine.co") && url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
            // This is the only place MOVIE_INTERNAL_PLAYER is returned;
            // startTwitter3rdMovieUrlCheckTask has no case for it, so it reaches default and the
            // blocking task still loads the page to extract the stream address.
            return Twitter3rdMovieUrlType.MOVIE_INTERNAL_PLAYER;
        }

        // youtube（外部ブラウザに渡す）
        if (url.matches("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*")) {
            return Twitter3rdMovieUrlType.EX_BROWSER;
        }

        // nicovideo（外部ブラウザに渡す）
        if (url.matches("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)")) {
            return Twitter3rdMovieUrlType.EX_BROWSER;
        }

        // Any link whose text ends in .gif goes to the internal browser directly, before the
        // photo-page test and the third-party tests below.
        if (url.endsWith(".gif")) {
            return Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
        }

        // Twitter公式GIF（MP4実URLが取れる）
        if (isTwitterGifImageUrl(url)) {
            // Photo-page links need their page loaded to find the MP4 address, so the blocking
            // task handles them.
            return Twitter3rdMovieUrlType.OFFICIAL_OLD_GIF;
        }

        // ！注意！この辺のサービスは動画扱いではないので詳しく判定しない
        {
            // twitpic.com（サムネイルを取得しなければならない＋アニメーションはgifのみ）
            if (url.startsWith("http://twitpic.com/")) {
                // UNKNOWN sends the link to the blocking task, which inspects cached files or
                // metadata to choose between GIF and still image.
                return Twitter3rdMovieUrlType.UNKNOWN;
            }

            // moby.to
            if (url.contains("://moby.to/") && url.matches("^https?://moby.to/([0-9a-z]+)$")) {
                return Twitter3rdMovieUrlType.UNKNOWN;
            }

            // instagram（動画の場合あり）
            if (url.contains("://instagram.com/p/") || url.contains("://instagr.am/p/")) {
                return Twitter3rdMovieUrlType.UNKNOWN;
            }
        }

        // 判断不能＝画像扱い（直リンク画像URLなど）
        return Twitter3rdMovieUrlType.IMAGE;
    }

    /**
     * Cases decidable from the URL text call back at once, before this method returns; everything
     * else, including MOVIE_INTERNAL_PLAYER through default, runs Twitter3rdMovieUrlCheckTask and
     * calls back after it finishes. callback may be null, and the task is still started then.
     */
    public static void startTwitter3rdMovieUrlCheckTask(
            final Context context,
            final String url,
            final Twitter3rdMovieUrlCheckResultInterface callback) {

        // non blocking な判定を済ませる
        final Twitter3rdMovieUrlType result = getTwitter3rdMovieUrlType_NonBlocking(url);
        DebugLog.logInfo("startTwitter3rdMovieUrlCheckTask: NonBlocking Result=" + result + "[" + url + "]");
        switch (result) {
        case IMAGE:
            // 画像か＞通常動作へ
            if (callback != null) {
                callback.onResult(null, result, null);
            }
            break;

        case MOVIE_INTERNAL_BROWSER:
        case EX_BROWSER:
            // 先に確定するパターンでも同一インタフェースにするため
            if (callback != null) {
                // The original link is handed back as movieUrl, with no HTML.
                callback.onResult(url, result, null);
            }
            break;

        case OFFICIAL_OLD_GIF:
        case ANIMATED_GIF_OR_VIDEO:
        case UNKNOWN:
        default:
            // 要ロードチェック
            new Twitter3rdMovieUrlCheckTask(context, url, callback).parallelExecute();
            break;
        }


    }

    /**
     * Performs the blocking classification for one URL. mResult and mMovieHtml are written by the
     * helper methods during doInBackground and read in onPostExecute, and they are never reset, so
     * each instance serves a single check.
     */
    static class Twitter3rdMovieUrlCheckTask
            extends DialogAsyncTask<Void, Void, String> {

        private final Context mContext;
        private final String mUrl;
        private final Twitter3rdMovieUrlCheckResultInterface mCallback;
        /**
         * Starts as UNKNOWN, is overwritten first by the non-blocking type and then by whichever
         * helper reaches a verdict; a helper that fails to load keeps the earlier value.
         */
        private Twitter3rdMovieUrlType mResult = Twitter3rdMovieUrlType.UNKNOWN;
        /**
         * Set only by getOfficialGifMP4Url; null on every other path.
         */
        private String mMovieHtml;

        public Twitter3rdMovieUrlCheckTask(Context context, String url, Twitter3rdMovieUrlCheckResultInterface callback) {
            mContext = context;
            mUrl = url;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            final long startTime = System.currentTimeMillis();
            try {
                return getTwitter3rdMovieUrl_Blocking(mContext, mUrl);
            } finally {
                // The finally block logs the elapsed time even if the blocking lookup throws.
                DebugLog.logDebugElapsed("getTwitter3rdMovieUrl_Blocking: [{elapsed}ms]", startTime);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // The dialog appears only when a helper calls publishProgress, just before a network
            // access; cache hits finish without showing it.
            myShowProgressDialog(mContext, "Loading...");
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String movieUrl) {
            // The dialog is closed before the result is handed to the callback.
            myCloseProgressDialog();

            if (mCallback != null) {
                // movieUrl is whatever getTwitter3rdMovieUrl_Blocking returned, paired with the
                // verdict left in mResult.
                mCallback.onResult(movieUrl, mResult, mMovieHtml);
            }

            super.onPostExecute(movieUrl);
        }

        //----------------------------------------------------------------------------------------------

        // ローカルキャッシュを読み込むか指定したURLからダウンロードする
        private String loadCacheFileOrDownload(String cacheFilename, String url) {
            String result;
            // The value from IoUtil.loadCacheFile is returned as the result, and every caller
            // parses that result as JSON or HTML text, so in this flow it carries the cached
            // content.
            String localPath = IoUtil.loadCacheFile(cacheFilename, mContext);
            if (localPath != null) {
                DebugLog.logInfo("loadCacheFileOrDownload: found html cache file[" + cacheFilename + "]");
                result = localPath;
            } else {
                DebugLog.logInfo("loadCacheFileOrDownload: html cache file not found[" + cacheFilename + "]");

                String html;
                // Called only on the download path, so the loading dialog appears for network
                // access and not for cache hits.
                publishProgress();
                html = AndroidUtil.fetchText(url);
                // A failed download is not cached, so the next check for the same link tries the
                // network again.
                if (html == null) {
                    result = null;
                    DebugLog.logInfo("loadCacheFileOrDownload: load error[" + url + "]");
                } else {
                    // Later calls with the same cacheFilename read this saved copy instead of
                    // downloading.
                    IoUtil.saveCacheFile(cacheFilename, html, mContext);
                    DebugLog.logInfo("loadCacheFileOrDownload: dump[" + cacheFilename + "]");
                    result = html;
                }
            }
            return result;
        }

        // 3rd系動画URLから実動画URLに変換
        //  マッチしなければ null を返す（＝画像扱い）
        //  非同期AsyncTaskからのみ呼び出すこと
        private String getTwitter3rdMovieUrl_Blocking(Context context, String urlTmp) {
            String url = urlTmp;

            // Re-derives the type from the URL and stores it in mResult, so the callback receives
            // this value unless a helper below replaces it.
            mResult = getTwitter3rdMovieUrlType_NonBlocking(url);
            switch (mResult) {
            case OFFICIAL_OLD_GIF:
                // The photo page is fetched to find the MP4 address; on failure url becomes null
                // while mResult stays OFFICIAL_OLD_GIF.
                url = getOfficialGifMP4Url(url);
                break;

            case EX_BROWSER:
            case MOVIE_INTERNAL_BROWSER: // ここでは何もしない
                // The link is returned unchanged for the two browser types.
                break;

            case IMAGE: // ここでは何もしない
                // null as movieUrl marks the link as not a movie.
                url = null;
                break;

            // Reached for UNKNOWN, MOVIE_INTERNAL_PLAYER and ANIMATED_GIF_OR_VIDEO.
            default:
                //----------------------------------------------------------------------
                // Blocking check method
                //----------------------------------------------------------------------
                DebugLog.logInfo("isTwitter3rdMovieUrl_Blocking[" + url + "]");

                String id;
                // The patterns mirror the non-blocking checks so each link sent here reaches the
                // matching helper; the twitpic pattern needs at least one id character after the
                // host.
                if ((id = TextUtil.findFirstGroup("^http://twitpic.com/([0-9a-zA-Z]+)", url, null)) != null) {
                    // twitpic
                    url = getTwitpicMovieUrl(id, url);
                } else if ((id = TextUtil.findFirstGroup("^https?://moby.to/([0-9a-z]+)$", url, null)) != null) {
                    // moby.to
                    url = getMobytoMovieUrl(url);
                } else if (url.contains("://instagram.com/p/") || url.contains("://instagr.am/p/")) {
                    // instagram
                    url = getInstagramMovieUrl(url);
                } else if (url.contains("://vine.co") && url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
                    // vine.co
                    url = getVineMovieUrl(url);
                } else {
                    // No helper matched: null is returned and mResult keeps its non-blocking
                    // value.
                    url = null;
                }
            }
            return url;
        }

        // 公式GIF(MP4)
        private String getOfficialGifMP4Url(String url) {
            // This page is never cached, so the loading dialog is shown on every call.
            publishProgress();
            DebugLog.logInfo("getOfficialGifMP4Url: start[" + url + "]");
            String responseBody = AndroidUtil.fetchText(url);
            if (responseBody == null) {
                DebugLog.logWarn("getOfficialGifMP4Url: null");
                return null;
            }

            DebugLog.logInfo("getOfficialGifMP4Url: result length[" + responseBody.length() + "]");
            if (DebugFlags.debugEnabled) {
                // The raw page is written to a file only when debug logging is enabled.
                IoUtil.saveTextFile("official_gif.html", responseBody, mContext);
            }

            // The full page is kept for the callback as movieHtml, even when no source tag is
            // found below.
            mMovieHtml = responseBody;

            // <source video-src="https://pbs.twimg.com/tweet_video/XXXXX.mp4" src="https://video.twimg.com/tweet_video/XXXXX.mp4"></source>
            //
            // -- の src を取得する
            String soughtImageUrl = TextUtil.findFirstGroup("<source.*?src=\"(.*?)\"", responseBody, null);

            DebugLog.logInfo("getOfficialGifMP4Url: mp4[" + soughtImageUrl + "]");

            // null when nothing matches; otherwise the first capture group, the text after the
            // first src=" that follows a <source tag, up to the next quote.
            return soughtImageUrl;
        }


        // twitpic
        private String getTwitpicMovieUrl(String id, String url) {
            // Decides GIF versus still image in two ways: first from an already cached thumbnail
            // file, then from the service's JSON metadata, each setting mResult and returning the
            // full-size address only for a GIF.
            DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: twitpic.com [" + url + "]");

            // //////////////////////////////////////////////////////////
            // 本当にgifファイルかどうか。必要？
            // 1.サムネイル画像URLの保存ファイル名を取得（拡張子抜き）
            // 2."$filename.$ext" というファイルが存在するか確認
            // 3.存在すればTPUtil.isAnimationGifFile()で判定
            // 4.違うなら画像扱い

            final int size = 999;
            // Uses the thumbnail address from the non-large branch, which for this host is built
            // from the id without any network access.
            String smallImageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(url, false);
            // size 999 selects the cache path whose trailing digits are stripped below.
            String localImageCacheFilePath = TPImageUtil.getLocalImageCacheFilePath(mContext, smallImageUrl, size);

            // キャッシュファイルのパスが得られた場合はそのファイルを判定する
            if (localImageCacheFilePath != null && localImageCacheFilePath.endsWith("999")) {
                // The path built for size 999 ends in 999; removing those three characters leaves
                // a base name, and the listing below selects sibling files whose names are that
                // base followed by ".+".
                localImageCacheFilePath = localImageCacheFilePath.substring(0, localImageCacheFilePath.length() - 3);
                DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: url[" + url + "], path[" + localImageCacheFilePath + "]");

                File f = new File(localImageCacheFilePath);
                File path = new File(f.getParent());
                File[] localFiles = path.listFiles(TPUtil.getFileRegexFilter(f.getName() + ".+"));
                // Only the first listed file is examined; when none exists the code falls through
                // to the JSON check.
                if (localFiles.length > 0) {
                    File localFile = localFiles[0];
                    boolean isGif = TPUtil.isAnimationGifFile(localFile);

                    DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: url[" + url + "], file[" + localFile.getAbsolutePath() + "], isGif[" + isGif + "]");

                    if (isGif) {
                        mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                        return "http://twitpic.com/show/full/" + id;
                    } else {
                        mResult = Twitter3rdMovieUrlType.IMAGE;
                        return null;
                    }
                }
            }
            // //////////////////////////////////////////////////////////

            // type が gifかどうか
            String cacheFilename = "twitpic_show_" + TextUtil.md5("http://api.twitpic.com/2/media/show.json?id=" + id) + ".json";
            String localPath = loadCacheFileOrDownload(cacheFilename, "http://api.twitpic.com/2/media/show.json?id=" + id);
            if (localPath != null) {
                // jsonファイルを解析する
                try {
                    JSONObject json = new JSONObject(localPath);
                    String type = json.optString("type");
                    // Only the type value gif sends the link to the browser; a missing type gives
                    // an empty string from optString and is treated as an image.
                    if ("gif".equals(type)) {
                        mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                        return "http://twitpic.com/show/full/" + id;
                    } else {
                        // other image
                        mResult = Twitter3rdMovieUrlType.IMAGE;
                    }
                } catch (JSONException e) {
                    // A parse error leaves mResult unchanged, UNKNOWN from the non-blocking step,
                    // and null is returned.
                    DebugLog.logErrorWithException(e);
                }

            }

            // Reached for images, parse errors and failed downloads alike; mResult tells these
            // cases apart.
            return null;
        }

        // vine.co（ビデオURLをページから抽出・アプリ内でビデオ再生可能）
        private String getVineMovieUrl(String url) {
            DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: vine [" + url + "]");


            // The md5 of the page address keeps one cache file per link.
            String cacheFilename = "vine_cache_" + TextUtil.md5(url) + ".html";
            String localPath = loadCacheFileOrDownload(cacheFilename, url);

            String soughtImageUrl = null;

            if (localPath != null) {
                String html = localPath;
                // <meta content="http://v.cdn.vine.co/r/videos/XXXXX.mp4?versionId=XXXXX" property="twitter:player:stream"/>
                // <meta property=twitter:player:stream content=http://XXXXX.rackcdn.com/r/videos_h264_low/XXXXX.mp4?versionId=XXXXX>
                soughtImageUrl = TextUtil.findFirstGroup("<meta.*?property=\"twitter:player:stream\" content=\"(.*?)\"", html, null);
                if (soughtImageUrl == null) {
                    // Fallback for unquoted attribute markup; the capture then runs up to the next
                    // >.
                    soughtImageUrl = TextUtil.findFirstGroup("<meta.*?property=twitter:player:stream .*?content=(.*?)>", html, null);
                }
                DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: vine, video url[" + soughtImageUrl + "]");

                if (soughtImageUrl != null) {
                    // A found stream lets the caller play it directly; a page without the stream
                    // tag sends the caller to the external browser with a null address.
                    mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_PLAYER;
                } else {
                    // 外部ブラウザで開く
                    mResult = Twitter3rdMovieUrlType.EX_BROWSER;
                }
            }

            // If the page could not be loaded, mResult keeps the non-blocking value
            // MOVIE_INTERNAL_PLAYER and null is returned.
            return soughtImageUrl;
        }

        // instagram
        private String getInstagramMovieUrl(String url) {
            DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: instagram [" + url + "]");

            // The md5 of the page address keeps one cache file per link.
            String cacheFilename = "instagram_cache_" + TextUtil.md5(url) + ".html";
            String localPath = loadCacheFileOrDownload(cacheFilename, url);

            String soughtImageUrl = null;

            if (localPath != null) {
                String html = localPath;
                // <meta property="og:video" content="http://XXXXX/XXXXX.mp4"/>
                soughtImageUrl = TextUtil.findFirstGroup("<meta.*?property=\"og:video\" content=\"(.*?)\"", html, null);
                DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: instagram, video url[" + soughtImageUrl + "]");

                // A page with an og:video tag goes to the internal browser with the video address;
                // without one the link is shown as an image.
                if (soughtImageUrl != null) {
                    mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                } else {
                    // 画像扱い
                    mResult = Twitter3rdMovieUrlType.IMAGE;
                }
            }

            // On load failure mResult stays UNKNOWN and null is returned.
            return soughtImageUrl;
        }

        // moby.to
        private String getMobytoMovieUrl(String url) {
            DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: moby.to [" + url + "]");

            String soughtImageUrl = null;

            publishProgress();
            try {
                // The :full form of the link is what gets probed and, for a video, returned.
                soughtImageUrl = url + ":full";

                // HEAD リクエストで Content-Type を確認する
                Request request = new Request.Builder().url(soughtImageUrl).method("HEAD", (RequestBody) null).build();
                // A HEAD request fetches headers only, so the media body is not downloaded;
                // execute() blocks until the response arrives.
                Response response = HttpUtil.getHttpClient().newCall(request).execute();
                String contentType;
                try {
                    contentType = response.header("Content-Type");
                } finally {
                    // Closing in finally releases the OkHttp response even if reading the header
                    // throws.
                    response.close();
                }
                DebugLog.logInfo("getTwitter3rdMovieUrl_Blocking: moby.to [" + url + "], [" + contentType + "]");
                // Case-insensitive prefix test: video/mp4 and VIDEO/MP4 both count as a movie; a
                // missing header counts as an image.
                if (contentType != null && contentType.toLowerCase().startsWith("video/")) {
                    mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                } else {
                    // 画像扱い
                    mResult = Twitter3rdMovieUrlType.IMAGE;
                    soughtImageUrl = null;
                }

            } catch (Throwable e) {
                // Any failure yields null and leaves mResult at UNKNOWN, since mResult is assigned
                // only after the header has been read.
                DebugLog.logErrorWithException(e);
                soughtImageUrl = null;
            }

            return soughtImageUrl;
        }
    }

    public static boolean isTwitterGifImageUrl(String url) {
        // [例]
        // https://twitter.com/(screen_name)/status/(status_id)/photo/1
        return url.contains("://twitter.com/") && url.matches("^https?://twitter\\.com/.*?/status/[0-9]+/photo.*");
    }
}
