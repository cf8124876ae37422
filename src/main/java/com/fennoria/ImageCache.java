/*
 * Keeps one process-wide LRU cache of bitmaps keyed by URI string and bounded by total bitmap
 * bytes rather than entry count. The cache is created lazily on first use, and setLimitBytes
 * rebuilds it, which drops every cached image.
 */
package com.fennoria;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache {
    private static LruCache<String, Bitmap> cache = null;
    private static final Object lock = new Object();

    /** キャッシュバイト数の上限 */
    private static int limitBytes = (1024 * 1024 * 3);

    /**
     * Every accessor except getCacheInfo calls this first, so cache is non-null afterwards.
     */
    private static void _ensureCacheAvailable() {
        if (cache == null) {
            cache = new LruCache<String, Bitmap>(limitBytes) {
                @Override
                protected final int sizeOf(String key, Bitmap image) {
                    // Counts bytes per entry. A 100x100 ARGB_8888 bitmap has 400 row bytes, so it
                    // costs 40,000 bytes, and about 78 of them fit under the default limit.
                    return image.getRowBytes() * image.getHeight();
                }
            };
        }
    }

    public static void clear() {
        _ensureCacheAvailable();

        synchronized (lock) {
            cache.evictAll();
        }
    }

    /**
     * Does not create the cache, so it returns "null" before first use.
     */
    public static String getCacheInfo() {
        return cache != null ? cache.toString() : "null";
    }

    public static Bitmap getImage(String uri) {
        _ensureCacheAvailable();

        synchronized (lock) {
            return cache.get(uri);
        }
    }

    public static long getLimitBytes() {
        return limitBytes;
    }

    /**
     * Because sizeOf counts bytes, size() here is the byte total of all cached bitmaps. size()
     * below returns the same value.
     */
    public static int getTotalBytes() {
        _ensureCacheAvailable();
        return cache.size();
    }

    public static void removeImage(String uri) {
        _ensureCacheAvailable();

        synchronized (lock) {
            cache.remove(uri);
        }
    }

    public static void setImage(String uri, Bitmap bmp) {
        // LruCache rejects null values, so a null bitmap is skipped instead of stored.
        if (bmp != null) {
            _ensureCacheAvailable();

            synchronized (lock) {
                cache.put(uri, bmp);
            }
        }
    }

    public static void setLimitBytes(int bytes) {
        synchronized (lock) {
            limitBytes = bytes;

            // 上限を更新するため再作成する
            cache = null;
            _ensureCacheAvailable();
        }
    }

    public static int size() {
        _ensureCacheAvailable();

        return cache.size();
    }
}
