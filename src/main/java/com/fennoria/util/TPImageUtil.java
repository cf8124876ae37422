package com.fennoria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.StorageDirs;

import twitter4j.HttpClientFactory;
import twitter4j.HttpParameter;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TPImageUtil {

    /**
     * Decodes the OAuth-signed DM image; null on failure.
     */
    public static Bitmap downloadDMImage(Context context, String url) {
        final InputStream in = getDMImageAsStream(context, url);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(new BufferedInputStream(in));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                DebugLog.logWarnWithException(e);
            }
        }
    }

    /**
     * DM media on *.twitter.com needs the account's OAuth signature, so the GET goes through
     * twitter4j's HTTP client with the current account's authorization. Null on failure; the
     * caller closes the stream.
     */
    public static InputStream getDMImageAsStream(Context context, String url) {
        final Twitter twitter = AccountUtil.getTwitterInstance(context);
        if (twitter == null) {
            return null;
        }
        try {
            return HttpClientFactory.getInstance(twitter.getConfiguration().getHttpClientConfiguration())
                    .get(url, new HttpParameter[0], twitter.getAuthorization(), null).asStream();
        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
            return null;
        }
    }

    /**
     * The image cache file: StorageDirs.getExternalImageDir/icon_&lt;hash&gt;_&lt;size&gt;. Null
     * when there is no image directory.
     */
    public static File getLocalImageCacheFile(Context context, String url, int size) {
        final File dir = StorageDirs.getExternalImageDir(context);
        return dir == null ? null : new File(dir, TPUtil.makeLocalImageCacheFilename(url, size));
    }

    public static String getLocalImageCacheFilePath(Context context, String url, int size) {
        final File file = getLocalImageCacheFile(context, url, size);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * The largest side an image view can show (the smallest texture size GPUs must support).
     */
    public static int getViewableImageMaxSize() {
        return 2048;
    }

    public static boolean isTwitterHostUrl(URL url) {
        final String host = url.getHost();
        return host != null && host.endsWith("twitter.com");
    }
}
