/*
 * Loads one bitmap for a display key by trying, in order, the in-memory ImageCache, a local cache
 * file that is still within its lifetime, and finally a download, content provider or file URL.
 * exec drives that order. The key mImageUrl is resolved lazily into mRawImageUrl by
 * getRawImageUrl, which differs only for third-party image services, and that resolved URL names
 * both the source and the local cache file. Loaded images are shrunk, put in the memory cache and
 * written to a cache file, except that either original-image flag keeps them out of memory.
 * mOriginalWidth/Height and mCanceled are left for the caller, and execOnImageLoadListener reports
 * them after exec.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fennoria.ImageCache;
import com.fennoria.TPConfig;
import com.fennoria.debug.Stats;
import com.fennoria.util.PerfLogManager;
import com.fennoria.util.TPImageUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.TextUtil;
import jp.quasatro.util.WrappedException;

public class ImageLoadTaskDelegate {
    /**
     * Set to true when exec gets no context or when the raw URL can't be resolved, which includes
     * a cancel from mImageLoadCancelChecker during resolution. exec clears it when a download from
     * an already resolved URL fails, so callers can tell a cancel from a failure.
     */
    public boolean mCanceled = false;
    
    /**
     * Resolved once from mImageUrl and reused after that. It also names the local cache file, and
     * doDownloadImage may replace it with a _bigger variant when it retries.
     */
    private String mRawImageUrl = null;           // 実際にダウンロードする画像URL

    // 画像の元サイズ
    protected int mOriginalWidth = -1;
    /**
     * -1 means not yet known. saveOriginalImageSizeIfNotSet fills the size only then, while
     * decodes from a file or a download overwrite it with the pre-sampling size taken from the
     * decode options.
     */
    protected int mOriginalHeight = -1;

    // for OnImageLoadListener
    private OnImageLoadListener mOnImageLoadListener = null;

    // 外部からのイメージロードキャンセル処理の口
    public ImageLoadCancelChecker mImageLoadCancelChecker = null;
    
    // イメージ読み込みキャンセルインターフェース
    public interface ImageLoadCancelChecker {
        /**
         * Polled by getRawImageUrl after the URL conversion; returning true makes the resolution
         * yield null.
         */
        boolean isCanceled();
    }

    // フラグ: 3rdベンダの原画像をダウンロードする（メモリキャッシュには登録しない）
    public boolean mDownloadOriginalImageFromTwitter3rdProviders = false;

    // フラグ: 3rdベンダの原画像のローカルキャッシュがあればそれを優先する（なければ小サイズ画像）
    public boolean mPreferOriginalLocalCacheImageForTwitter3rdProviders = false;

    // フラグ: 3rdベンダの原画像をキャッシュから読み込んだ
    public boolean mOriginalLocalCacheImageLoaded = false;

    /**
     * A value above 0 scales loaded images to this square and is passed into the cache-file name.
     * A value of 0 means no shrink, and downloads are then sampled to the viewable maximum.
     */
    protected final int mShrinkedImageSize;               // 縮小サイズ
    /**
     * Key for ImageCache and the starting point for getRawImageUrl; exec returns null at once if
     * it is null.
     */
    protected final String mImageUrl;                     // ImageCache用のキー

    public ImageLoadTaskDelegate(int shrinkedImageSize, String url) {
        // 初期値
        mShrinkedImageSize = shrinkedImageSize;
        mImageUrl = url;
    }

    /**
     * Looks in the memory cache only when neither original-image flag is set, matching
     * doDownloadImage and doLoadImage, which store nothing there under those flags. On a hit, an
     * unset original size falls back to the cached bitmap's own dimensions.
     */
    private Bitmap getImageCache() {
        if (!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
            // キャッシュから
            Bitmap cacheImage = ImageCache.getImage(mImageUrl);
            if (cacheImage != null) {
                DebugLog.logDebug("ImageLoadTaskForListView: \u9045\u5ef6\u5f8c\u306e\u30ad\u30e3\u30c3\u30b7\u30e5\u30d2\u30c3\u30c8[" + mImageUrl + "]");
                
                // キャッシュから原画像サイズを取得
                saveOriginalImageSizeIfNotSet(cacheImage);

                return cacheImage;
            }
        }
        
        return null;
    }

    /**
     * 未処理ならばURL解決する.
     */
    private boolean resolveRawImageUrl(Context context) {
        // A null result is not stored, so a later call runs getRawImageUrl again.
        if (mRawImageUrl == null) {
            mRawImageUrl = getRawImageUrl(context);
            if (mRawImageUrl == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 引数のMD5が示すローカルキャッシュ寿命を返す.
     * 
     * MD5の先頭1桁に応じて寿命をずらす.
     * 
     * @param digest
     */
    private static long getKeepSec(String digest) {
        // 0〜fの範囲 * 1日 / 16 - 12時間 + 保持日数
        return 1000L * Integer.parseInt(digest.substring(0, 1), 16) * 24 * 60 * 60 / 16
                - 1000L * 12 * 60 * 60
                + (1000L * 24 * 60 * 60 * TPConfig.imageCacheDurationDay) ;
    }

    /**
     * True only when the path is non-null, the file exists, and its modification time plus the
     * per-URL lifetime is still later than now.
     */
    public static boolean isLocalImageCacheFileWithInKeepSec(String localFilePath, String url) {
        if(localFilePath != null) {
            File file = new File(localFilePath);
            long now = System.currentTimeMillis();
            // getKeepSec returns milliseconds. The first hex digit of the URL's MD5 (0 to 15) adds
            // digit × 1.5 hours, minus 12 hours, to imageCacheDurationDay days. With 7 days, a
            // digit of 0 gives 6.5 days and f gives 7 days 10.5 hours, so files cached at the same
            // moment expire at different times.
            long keepSec = getKeepSec(TextUtil.md5(url));
            if (file.exists()) {
                long limit = file.lastModified() + keepSec;
                if (now < limit) {
                    DebugLog.logDebug(" use localfile [" + now + "][" + file.lastModified() + "][" + localFilePath + "]");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * onBeforeDownload is fired by doDownloadImage only when the source tier is reached, not on
     * cache hits. onAfterLoaded receives the size fields through execOnImageLoadListener.
     */
    public static interface OnImageLoadListener {
        public void onBeforeDownload();
        public void onAfterLoaded(boolean success, int mOriginalWidth, int originalHeight);
    }

    /**
     * Start time handed to exec, used only for elapsed-time trace logs.
     */
    private long mStartTime;

    /**
     * 画像の実体を読み込む.
     */
    public Bitmap exec(Context context, PerfLogManager.LogItem event, long startTime) {

        // Each tier returns as soon as it yields a bitmap. The perf-log tags F and N record that
        // the file tier and then the network tier were entered.
        mStartTime = startTime;

        // Without a context nothing can be loaded, so this is reported as a cancel.
        if (context == null) {
            mCanceled = true;
            return null;
        }

        if (mImageUrl == null) {
            return null;
        }
        
        // キャッシュから
        Bitmap cacheImage = getImageCache();
        if (cacheImage != null) {
            return cacheImage;
        }
        
        PerfLogManager.LogItem.addEvent(event, "F");

        // ファイルから
        Bitmap fileImage = loadFromLocalImage(context);
        if (fileImage != null) {
            return fileImage;
        }

        // loadFromLocalImage sets the flag when the raw URL could not be resolved, so the network
        // tier is skipped and the cancel survives.
        if (mCanceled) {
            return null;
        }

        PerfLogManager.LogItem.addEvent(event, "N");

        // ネットワークから
        Bitmap networkImage = doDownloadImage(context);
        // The URL was already resolved by loadFromLocalImage when exec gets here, so a null here
        // comes from the load itself.
        if (networkImage == null) {
            mCanceled = false; // ダウンロード失敗はキャンセル扱いにしない

            return null;
        }

        return networkImage;
    }

    /**
     * Intended to be called after exec with its result. The sizes are whatever exec recorded, and
     * they stay -1 if nothing was decoded.
     */
    public void execOnImageLoadListener(Bitmap bitmap) {
        // 読み込み結果をリスナーに通知する
        if (mOnImageLoadListener != null) {
            mOnImageLoadListener.onAfterLoaded(bitmap != null, mOriginalWidth, mOriginalHeight);
        }
    }

    /**
     * savedCacheFile tells doDownloadImage that the download helper already wrote the cache file,
     * so it must not write it again.
     */
    private class DownloadResult {
        boolean savedCacheFile = false;
        Bitmap image = null;
    }

    /**
     * Inserts the suffix before the last dot; for example, .../photo.png with _bigger becomes
     * .../photo_bigger.png. A null input gives null.
     */
    private String twitterImageUrlToResizedURL(String org, String suffix) {
        String ret = null;

        if (org != null) {
            // _normal.jpg -> _normal_bigger.jpg
            int pos = org.lastIndexOf(".");
            // pos以前はそのままで、pos以後だけを変更する
            String s1 = org.substring(0, pos); // pos文字目は含まれないはず
            String s2 = s1 + suffix;
            String s3 = org.substring(pos);
            ret = s2 + s3;
        }

        return ret;
    }

    /**
     * Loads from the raw URL, then shrinks the image, stores it in the memory and file caches and
     * records its size. Every exception is logged and ends in null, and the connection counters
     * are paired in finally.
     */
    private Bitmap doDownloadImage(Context context) {
        if(mRawImageUrl == null) {
            if(!resolveRawImageUrl(context)) {
                mCanceled = true;
                return null;
            }
        }

        Bitmap bitmap = null;

        DebugLog.traceWithCaller(" image load task; download start : " + mRawImageUrl);

        // Runs after resolution but before any I/O starts.
        if (mOnImageLoadListener != null) {
            mOnImageLoadListener.onBeforeDownload();
        }

        try {
            Stats.sNetworkConnections++;

            DownloadResult result;
            try {
                // A null result is a failure that threw nothing, and it ends the download with
                // null.
                result = doDownloadImageFromRawImageUrl(context);
                if (result == null) {
                    return null;
                }
            } catch (FileNotFoundException e) {
                // プロフィール画像が見つからない場合は _bigger で再度試す
                if (mRawImageUrl.contains("://pbs.twimg.com/profile_images/")
                        && !mRawImageUrl.contains("_bigger.")
                        && !mRawImageUrl.contains("_mini.")
                ) {
                    // A profile image that is not already _bigger or _mini is retried once at
                    // _bigger size. mRawImageUrl is replaced, so the cache file and the logs use
                    // the new URL. A second FileNotFoundException goes to the outer IOException
                    // handler.
                    String newURL = twitterImageUrlToResizedURL(mRawImageUrl, "_bigger");

                    DebugLog.infoWithCaller("Twitter\u30aa\u30ea\u30b8\u30ca\u30eb\u89e3\u50cf\u5ea6\u30a2\u30a4\u30b3\u30f3\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u305f\u306e\u3067 _bigger \u306b\u5dee\u3057\u66ff\u3048\u308b [" + mRawImageUrl + "] -> [" + newURL + "]");

                    mRawImageUrl = newURL;
                    result = doDownloadImageFromRawImageUrl(context);
                    if (result == null) {
                        return null;
                    }
                }
                else {
                    // Other missing files fall to the outer IOException catch, which logs and
                    // returns null.
                    throw e;
                }
            }

            // 縮小サイズまで落とす
            if (mShrinkedImageSize > 0) {
                // Scaling comes before both cache writes, so the memory cache and the cache file
                // both hold the shrunk bitmap.
                result.image = ImageLoader.scaleToFill(result.image, mShrinkedImageSize, mShrinkedImageSize);
            }

            // イメージキャッシュに書き込む
            if ((mDownloadOriginalImageFromTwitter3rdProviders
                    || mPreferOriginalLocalCacheImageForTwitter3rdProviders)) {
                // Matches the flag test in getImageCache and doLoadImage, so images loaded under
                // either original-image flag never enter memory.
                DebugLog.logDebug("do not set image cache (original image)[" + mImageUrl + "]");
            }
            else {
                if (mRawImageUrl.startsWith("file://")) {
                    DebugLog.logDebug("do not set image cache (local file)[" + mImageUrl + "]");
                }
                else {
                    DebugLog.traceWithCaller("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "], [" + mImageUrl + "]");
                    ImageCache.setImage(mImageUrl, result.image);
                }
            }

            DebugLog.traceElapsed(" image load task; download done [{elapsed}ms]", mStartTime);

            // ファイルに書き込む
            if (!result.savedCacheFile && !mRawImageUrl.startsWith("file://") && !mRawImageUrl.startsWith("content://")) {
                // ダウンロード時に保存済みでなければここで書き込む
                DebugLog.traceWithCaller(" save to local cache file");
                String filePath = TPUtil.makeLocalImageCacheFilename(mRawImageUrl, mShrinkedImageSize);
                ImageLoader.dumpBitmap(filePath, result.image, context);

                DebugLog.traceElapsed(" save to local cache file done [{elapsed}ms]", mStartTime);
            }
            
            // Only fills the size when no decode set it. For content, file and direct-message
            // sources this gives the dimensions after any scaling above.
            saveOriginalImageSizeIfNotSet(result.image);

            DebugLog.traceElapsed(" saved original size [{elapsed}ms]", mStartTime);

            return result.image;

        } catch (MalformedURLException e) {
            DebugLog.logErrorWithMessage(" doDownloadImage, error, MalformedURLException[" + mRawImageUrl + "]", e);
        } catch (WrappedException e) {
            DebugLog.logErrorWithMessage(" doDownloadImage, error, TkUtilException[" + mRawImageUrl + "]", e);
        } catch (InterruptedIOException e) {
            // タイムアウト
            DebugLog.logWarn(" doDownloadImage, error, InterruptedIOException[" + mRawImageUrl + "]");
        } catch (IOException e) {
            DebugLog.logErrorWithMessage(" doDownloadImage, error, IOException[" + mRawImageUrl + "]", e);
        } catch (Throwable t) {
            DebugLog.logErrorWithMessage(" doDownloadImage, error, Throwable[" + mRawImageUrl + "]", t);
        }
        finally {
            // Paired with the increment at the top of the try, so the counters balance on success,
            // failure and early return.
            Stats.incClosedNetworkConnections();
        }

        // Reached only after a caught exception, and bitmap is still null.
        return bitmap;
    }

    /**
     * Uses the bitmap's dimensions only while the width is still -1, so a pre-sampling size from
     * decode options is never replaced.
     */
    private void saveOriginalImageSizeIfNotSet(Bitmap bitmap) {
        // 画像の実サイズはまだ設定されていない場合のみ処理する
        if (mOriginalWidth == -1) {
            mOriginalWidth = bitmap.getWidth();
            mOriginalHeight = bitmap.getHeight();
        }
    }

    private DownloadResult doDownloadImageFromRawImageUrl(Context context) throws IOException {
        
        DownloadResult result = new DownloadResult();

        if (mRawImageUrl.startsWith("content://")) {
            // decode from content provider as absolute uri
            //
            result.image = loadFromContentProvider(context, mRawImageUrl);
            if (result.image == null) {
                return null;   // error
            }

        } else {
            // dl
            URL url = new URL(mRawImageUrl);
            if (TPImageUtil.isTwitterHostUrl(url)&&context != null) {
                // ダイレクトメッセージ添付画像のダウンロード
                result.image = TPImageUtil.downloadDMImage(context, mRawImageUrl);
                if (result.image == null) {
                    return null;
                }
            } else if (mRawImageUrl.startsWith("file://")) {
                result.image = loadLocalFile(context, url.getPath());
                if (result.image == null) {
                    DebugLog.logWarn(" downloadImage, local file load failed[" + mRawImageUrl + "]");

                    return null;
                }
            } else {
                
                // ダウンロードファイルの保存先
                File imageFile = TPImageUtil.getLocalImageCacheFile(context, mRawImageUrl, mShrinkedImageSize);

                // スケーリング後を保存
                if (imageFile != null) {
                    int maxSize;
                    if (mShrinkedImageSize > 0) {
                        maxSize = mShrinkedImageSize;
                    } else {
                        // サイズ指定なし（0）の場合は表示可能な最大サイズ
                        maxSize = TPImageUtil.getViewableImageMaxSize();
                    }
                    final String url1 = mRawImageUrl;
                    DebugLog.traceWithCaller("url[" + url1 + "][" + maxSize + "x" + maxSize + "]");
                    ImageLoader.DecodedBitmap decodeImage;
                    // True here only when context is null, since a Twitter host with a context
                    // took the earlier branch. It selects which ImageLoader routine fills
                    // imageFile.
                    if (TPImageUtil.isTwitterHostUrl(new URL(url1))) {
                        decodeImage = ImageLoader.downloadImageWithSample(context, url1, imageFile, maxSize, maxSize);
                    }
                    else {
                        decodeImage = ImageLoader.downloadImageWithSampleToFile(context, url1, imageFile, maxSize, maxSize);
                    }
                    if (decodeImage != null) {
                        result.image = decodeImage.bitmap;
                        // The decode options hold the source size before sampling, so the original
                        // size is set directly rather than through saveOriginalImageSizeIfNotSet.
                        mOriginalWidth = decodeImage.options.outWidth;
                        mOriginalHeight = decodeImage.options.outHeight;
                    }

                    if (decodeImage != null) {
                        // A non-null decode means the helper wrote imageFile, so doDownloadImage
                        // skips its own dump.
                        result.savedCacheFile = true;   // 保存済みフラグ
                    }
                } else {
                    // ImageCacheFile が取れない場合はファイルを使わない
                    result.image = ImageLoader.downloadImage(context, mRawImageUrl);
                }

                if (result.image == null) {
                    DebugLog.logWarn(" downloadImage, failed[" + mRawImageUrl + "]");

                    return null;   // error
                }
            }
        }
        return result;
    }

    /**
     * Opens the provider stream, decodes it at full size and applies EXIF rotation. A missing
     * stream or undecodable data gives null, and the stream is closed in finally.
     */
    private Bitmap loadFromContentProvider(Context context, String filepath) {
        InputStream is = null;
        try {
            Bitmap resizedBitmap = null;
            {
                BitmapFactory.Options options = new BitmapFactory.Options();

                is = context.getContentResolver().openInputStream(Uri.parse(filepath));
                if (is == null) {
                    DebugLog.logError("decode error: cannot open input stream[" + filepath + "]");
                    return null;
                }
                final Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is), null, options);
                if (bitmap == null) {
                    DebugLog.logError("decode error");
                    return null;
                }

                resizedBitmap = ImageLoader.applyExifRotation(bitmap, context, Uri.parse(filepath), null);
            }

            return resizedBitmap;
        } catch (FileNotFoundException e) {
            DebugLog.logErrorWithException(e);
        } catch (NullPointerException e) {
            DebugLog.logErrorWithException(e);
        } finally {
            if (is != null) {
                try {
                    // A failed close returns null from finally, which replaces any bitmap already
                    // being returned.
                    is.close();
                } catch (IOException e) {
                    DebugLog.logErrorWithException(e);
                    // クローズに失敗した場合は読み込み失敗とする
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the raw URL first, setting mCanceled on failure, because the cache file is keyed by
     * that URL and not by mImageUrl.
     */
    public Bitmap loadFromLocalImage(Context context) {
        if (mRawImageUrl == null) {
            if (!resolveRawImageUrl(context)) {
                mCanceled = true;
                return null;
            }
        }

        // The source is the file itself, so there is no separate cache file to check, and
        // doDownloadImage decodes it instead.
        if (mRawImageUrl.startsWith("file://")) {
            // ローカルファイルそのものなのでローカルファイルは検索しない
            DebugLog.logDebug("\u30ed\u30fc\u30ab\u30eb\u30d5\u30a1\u30a4\u30eb\u305d\u306e\u3082\u306e\u306a\u306e\u3067\u63a2\u7d22\u3057\u306a\u3044(\u6295\u7a3f\u753b\u50cf\u30d7\u30ec\u30d3\u30e5\u30fc)");
            return null;
        }
        
        String imagePath = TPImageUtil.getLocalImageCacheFilePath(context, mRawImageUrl, mShrinkedImageSize);

        // Expired or missing files fall through to null, so exec downloads again.
        if (isLocalImageCacheFileWithInKeepSec(imagePath, mRawImageUrl)) {
            // decode local file
            Bitmap localImage = doLoadImage(imagePath);
            if (localImage != null) {
                saveOriginalImageSizeIfNotSet(localImage);
                return localImage;
            }
            else {
                // 読み込めないキャッシュファイルは削除する
                if (imagePath != null) {
                    File f = new File(imagePath);
                    // Removing an undecodable file stops the same broken file from being tried on
                    // every load.
                    f.delete();
                }
            }
        }
        
        return null;
    }

    /**
     * Decodes the whole file and then applies EXIF rotation using the same path.
     */
    private Bitmap loadLocalFile(Context context, String name) {
        Bitmap bitmap = BitmapFactory.decodeFile(name);

        Bitmap resizedBitmap = ImageLoader.applyExifRotation(bitmap, context, Uri.parse(name), name);

        return resizedBitmap;
    }

    /**
     * ローカルファイルから画像を読み出す.
     * 
     * @param filePath ファイル名
     */
    private Bitmap doLoadImage(String filePath) {
        DebugLog.logDebug(" image load task; load start : " + filePath);

        ImageLoader.DecodedBitmap decodedBitmap = loadLocalImageCacheFile(filePath);
        Bitmap bmp = decodedBitmap == null ? null : decodedBitmap.bitmap;

        if (decodedBitmap != null) {
            // 画像の実サイズを覚えておく
            mOriginalWidth = decodedBitmap.options.outWidth;
            mOriginalHeight = decodedBitmap.options.outHeight;

            // メモリキャッシュに追加
            if (!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
                DebugLog.traceWithCaller("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "], [" + mImageUrl + "]");
                ImageCache.setImage(mImageUrl, bmp);
            }

            DebugLog.logDebugElapsed(" image load task; load done [{elapsed}ms]", mStartTime);
        }

        return bmp;
    }
    
    /**
     * Decodes with sampling bounded by the viewable maximum. Any Throwable, including
     * OutOfMemoryError, is logged and yields null, and the file counters are paired in finally.
     */
    public static ImageLoader.DecodedBitmap loadLocalImageCacheFile(String localFilePath) {
        // ローカルファイルを読む
        try {
            Stats.sLocalAccessingFiles++;

            int maxSize = TPImageUtil.getViewableImageMaxSize();
            ImageLoader.DecodedBitmap decodedBitmap = ImageLoader.loadSampledFile(new File(localFilePath), maxSize, maxSize);
            return decodedBitmap;
        }
        catch (Throwable e) {
            DebugLog.logWarnWithMessage("catch but through", e);
        } finally {
            Stats.incClosedLocalAccessingFiles();
        }
        return null;
    }

    /**
     * False when no checker is set, so a load without a checker is never canceled here.
     */
    public boolean isImageLoadCanceled() {
        return mImageLoadCancelChecker != null && mImageLoadCancelChecker.isCanceled();
    }

    /**
     * 読み込みリスナーを設定する.
     */
    public void setOnImageLoadListener(OnImageLoadListener onImageLoadListener) {
        mOnImageLoadListener = onImageLoadListener;
    }

    /**
     * mImageUrl から mRawImageUrl を取得する.
     * 
     * デフォルトは mImageUrl=mRawImageUrl となっている.
     * 
     * ただし以下のような条件の場合は mImageUrl と mRawImageUrl が異なる場合がある.
     * 
     * - 3rdベンダの原画像url
     * 
     * @return null なら取得失敗を表す
     */
    public String getRawImageUrl(Context context) {
        // For URLs that are not third-party, the block below does nothing and the key is returned
        // unchanged.
        String rawImageUrl = mImageUrl;
        
        // do/while(false) runs once and lets each failure break straight to the return.
        do {
            if (TwitterImageUrlUtil.isTwitter3rdImageUrl(rawImageUrl)) {
                
                // Tries the original-size URL first and keeps it only when its cache file already
                // exists; otherwise it switches to the small-size URL.
                if (mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
                    // 3rdサービス原画像のローカルキャッシュがあれば優先する
                    
                    rawImageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(rawImageUrl, true);
                    // A failed original lookup falls back to the key, so the file check below uses
                    // the key's cache path.
                    if (rawImageUrl == null) {
                        // 画像URL解決に失敗
                        rawImageUrl = mImageUrl;
                    }
                    
                    // 原画像のキャッシュ済ローカルファイルがあればそのURLを使い、
                    // なければ3rdサービス小サイズ画像のURLを使う
                    
                    String filePath = TPImageUtil.getLocalImageCacheFilePath(context, rawImageUrl, mShrinkedImageSize);
                    // Without a cache path the existence test can't be made, so resolution fails.
                    if (filePath == null) {
                        rawImageUrl = null;
                        break;
                    }
                    if (new File(filePath).exists()) {
                        DebugLog.logDebug("use original cache[" + rawImageUrl + "]");
                        // Lets the caller know the cached copy of the original was chosen.
                        mOriginalLocalCacheImageLoaded = true;
                    } else {
                        DebugLog.logDebug("no original cache: use small size[" + rawImageUrl + "]");
                        // 3rdサービス小サイズ画像の URL を取得する
                        rawImageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(mImageUrl, false);
                    }
                }
                else {
                    // 3rdサービス画像URLを実画像URLに変換
                    rawImageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(mImageUrl, mDownloadOriginalImageFromTwitter3rdProviders);
                }
                
                if (rawImageUrl == null) {
                    DebugLog.logError("\u30b5\u30fc\u30c9\u30d1\u30fc\u30c6\u30a3\u306e\u753b\u50cfURL\u53d6\u5f97\u5931\u6557 [" + mImageUrl + "]");
                    break;  // 解決失敗
                }

                // Checked after the URL conversion, so a cancel at that point yields null and exec
                // stops before the network tier.
                if (isImageLoadCanceled()) {
                    DebugLog.logDebug("ImageLoadTaskForListView: load canceled(\u753b\u50cfURL\u5909\u63db\u5f8c)");
                    rawImageUrl = null;
                    break;
                }
            }
            
        } while(false);
        
        return rawImageUrl;
    }
}
