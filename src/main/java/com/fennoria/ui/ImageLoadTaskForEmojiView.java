/*
 * Loads one emoji bitmap off the UI thread and hands it to a listener. doInBackground skips URLs
 * finished within the last two seconds. Otherwise it decodes the copy saved in a twemoji folder
 * under the app's files directory, or downloads the image and writes that copy. Both paths also
 * put the bitmap into ImageCache under the URL. onPostExecute records the URL in a shared
 * recent-URL map and passes the result, which may be null, to the listener.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.fennoria.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.TextUtil;

public class ImageLoadTaskForEmojiView
        extends ImageLoadTaskBaseThreadPool {

    public interface OnAfterLoadLogicListener {
        void onAfterLoad(Bitmap bitmap);
    }

    /**
     * Held weakly so a queued task does not keep the context alive; each background step re-reads
     * it and gives up with null once it has been collected.
     */
    private final WeakReference<Context> mContextRef;
    private final String mImageUrl;
    /**
     * Set at the start of doInBackground and used only by the elapsed-time log lines.
     */
    private long mStartTime;
    private final OnAfterLoadLogicListener mAfterLoadLogic;

    public ImageLoadTaskForEmojiView(Context context, String imageUrl, OnAfterLoadLogicListener afterLoadLogic) {
        super();
        mContextRef = new WeakReference<>(context);
        mImageUrl = imageUrl;
        mAfterLoadLogic = afterLoadLogic;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Context context;

        mStartTime = System.currentTimeMillis();

        context = mContextRef.get();
        if (context == null) {
            return null;
        }

        // 未ロード判定
        if (ImageLoadedUrlQueue.isRecentLoadedUrl(mImageUrl)) {
            // 最近ロード済み
            return null;
        }

        // キャッシュファイルを検索する
        final String imageLocalPath = getEmojiLocalFilePath(context, mImageUrl);
        // The path depends only on the URL, so an existing file is the copy an earlier download
        // saved. It is not checked beyond existing, and a file that fails to decode gives null
        // rather than a new download.
        final File file = new File(imageLocalPath);     // ファイル
        if (file.exists()) {
            return doLoadImage(imageLocalPath, mStartTime);
        } else {
            return doDownloadImage();
        }
    }

    /**
     * Waits 100 ms, then downloads, saves and returns the bitmap. The context is read again after
     * the wait because it may have been collected meanwhile. Any failure, including
     * FileNotFoundException, is logged and gives null.
     */
    private Bitmap doDownloadImage() {
        final String logImageUrl = mImageUrl;
        SystemClock.sleep(100);

        // キャッシュファイルがない場合はダウンロードを行う
        try {
            DebugLog.logDebug(" emoji load task; download start [" + logImageUrl + "]");

            final Context context = mContextRef.get();
            if (context == null) {
                return null;
            }

            final Bitmap bitmap = ImageLoader.downloadImage(context, logImageUrl);
            if (bitmap == null) {
                DebugLog.logError(" emoji load task; download error [" + logImageUrl + "]");
                return null;
            }

            // Saved before returning so the next task for this URL takes the local-file path
            // instead of downloading again.
            saveEmojiImage(logImageUrl, bitmap, context);
            DebugLog.logDebugElapsed(" emoji load task; download done [{elapsed}ms]", mStartTime);
            return bitmap;
        } catch (FileNotFoundException e) {
            DebugLog.logError(" emoji load task; download error, file not found. [" + logImageUrl + "][" + e.getMessage() + "]");
        } catch (Throwable e) {
            // ignore
            DebugLog.logErrorWithException(e);
        }
        return null;
    }

    public static String getEmojiLocalFilePath(Context context, String imageUrl) {
        final int pos = imageUrl.lastIndexOf("/");
        final String filename;
        if (pos == -1) {
            filename = "icon_" + TextUtil.md5(imageUrl) + ".png";
        } else {
            filename = imageUrl.substring(pos + 1);
        }
        return context.getFilesDir().getAbsolutePath() + "/twemoji/" + filename;
    }

    public static void saveEmojiImage(String logImageUrl, Bitmap bitmap, Context context) {
        // ImageCache に登録する
        ImageCache.setImage(logImageUrl, bitmap);
        // ローカル保存
        final String imageLocalPath = getEmojiLocalFilePath(context, logImageUrl);
        // Write errors are only logged, so the bitmap stays in ImageCache even when no file gets
        // written.
        try {
            final File dir = new File(imageLocalPath).getParentFile();
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(imageLocalPath);
            try {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Decodes the saved file through ImageLoadTaskDelegate and caches it under the URL, not the
     * file path, so the key matches the one a download uses; returns null when decoding fails.
     */
    public Bitmap doLoadImage(String localFilePath, long startTime) {
        DebugLog.logDebug(" emoji load task; load start : " + localFilePath);

        final ImageLoader.DecodedBitmap decodedBitmap = ImageLoadTaskDelegate.loadLocalImageCacheFile(localFilePath);
        if (decodedBitmap == null) {
            DebugLog.logDebug(" emoji load task; load error : " + localFilePath);
            return null;
        }

        Bitmap bitmap = decodedBitmap.bitmap;

        // ImageCache に登録する
        ImageCache.setImage(mImageUrl, bitmap);
        DebugLog.logDebugElapsed(" emoji load task; load done [{elapsed}ms]", startTime);

        return bitmap;
    }

    /**
     * The URL is recorded even when result is null, so a failed load is also not retried for two
     * seconds; anything the listener throws is logged and dropped.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            // 履歴追加
            ImageLoadedUrlQueue.setRecentLoadedUrl(mImageUrl);

            mAfterLoadLogic.onAfterLoad(result);
        } catch (Throwable e) {
            // ignore
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Map from URL to the time its task finished, shared by every task in the process;
     * synchronized because doInBackground reads it and onPostExecute writes it.
     */
    private static class ImageLoadedUrlQueue {

        /**
         * An entry counts as recent while younger than 2000 ms: if it was recorded at 1000, a
         * check at 2999 gives 1999 and skips, and one at 3000 loads again.
         */
        static final long LIMIT_TIME_MS = 2000L;            // 2秒以内に
        static final int PRESERVE_SIZE = 10;
        /**
         * Insertion-ordered: putting an existing URL again updates its time but not its place, so
         * eviction drops the URL that was first inserted earliest.
         */
        static final LinkedHashMap<String, Long> sMap = new LinkedHashMap<>();

        public static synchronized boolean isRecentLoadedUrl(String url) {
            final Long loaded = sMap.get(url);
            if (loaded == null) {
                return false;
            }
            final long recent = System.currentTimeMillis() - loaded;
            return recent < LIMIT_TIME_MS;
        }

        public static synchronized void setRecentLoadedUrl(String url) {
            sMap.put(url, System.currentTimeMillis());

            // At the eleventh entry the first key in order is removed; the break ends the
            // iteration right after the removal, so at most ten URLs are kept.
            if (sMap.size() > PRESERVE_SIZE) {
                for (String k : sMap.keySet()) {
                    sMap.remove(k);
                    break;
                }
            }
        }
    }
}
