/*
 * Loads a Twitter user and turns the profile image into a square drawable sized in dp. The user's
 * raw JSON comes from a per-screen-name account cache file. It is fetched with showUser and
 * written to that file only when the file is missing. The bitmap is looked up in ImageCache, then
 * in a local cache file, and is downloaded otherwise; the result is stored back in ImageCache
 * before scaling.
 */
package com.fennoria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennoria.util.ProfileImageUtil;
import com.fennoria.util.TPImageUtil;
import com.fennoria.util.TPUtil;

import java.io.File;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;
import twitter4j.Twitter;

public class AccountLoadTaskUtil {
    /**
     * Returns null when no user can be loaded, when the cache path is null, or when any step
     * throws; exceptions are logged, not rethrown.
     */
    public static Drawable loadTwitterAccountIconDrawable(Context context, Twitter twitter, String screenName, int dp, Runnable preHttpAccessCallback) {
        Drawable drawable = null;
        User user = loadTwitterAccountUser(context, twitter, screenName);

        if (user == null) {
            return null;
        }

        try {
            String location = ProfileImageUtil.getProfileImage(user,
                    ProfileImageUtil.ThumbnailQuality.NORMAL);

            // A memory hit skips both the file check and the network.
            Bitmap bmp = ImageCache.getImage(location);
            if (bmp == null) {
                // find in local image cache
                String path = TPImageUtil.getLocalImageCacheFilePath(context, location, 0);
                if (path == null) {
                    DebugLog.errorWithCaller("path is null");
                    return null;
                }

                File file = new File(path);
                if (file.exists()) {
                    // read local image file
                    bmp = BitmapFactory.decodeFile(path);
                } else {
                    // read from web

                    if (preHttpAccessCallback != null) {
                        // The callback runs on the calling thread, and only when the image must be
                        // downloaded.
                        preHttpAccessCallback.run();
                    }

                    bmp = ImageLoader.downloadImage(context, location);
                    if (bmp != null) {
                        ImageLoader.dumpBitmap(file.getName(), bmp, context);
                    }
                }

                ImageCache.setImage(location, bmp);
            }

            int sizePx = AndroidUtil.dipToPixelsInt(context, dp);
            // Both sides become sizePx, so a non-square image is stretched; filter false uses
            // nearest-neighbour sampling.
            bmp = Bitmap.createScaledBitmap(bmp, sizePx, sizePx, false);
            drawable = new BitmapDrawable(context.getResources(), bmp);

        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }

        return drawable;
    }

    public static User loadTwitterAccountUser(Context context, Twitter twitter, String screenName) {
        User user = null;

        try {
            if (twitter != null) {
                // ユーザ情報を取得する
                String raw_json = null;

                // プロフィールをファイルから読み出す
                String json_filename = "profile_" + screenName + ".json";
                raw_json = TPUtil.loadAccountCacheFile(context, -1, json_filename);   // (-1:ユーザプロフィール)
                // Once the file exists it is read on every later call, so this method never
                // refreshes the profile from the network.
                if (raw_json == null) {
                    // ファイルが存在しないため、Twitterにアクセスして取得する
                    DebugLog.logWarn("no json file:" + json_filename);

                    // Twitter API 経由で取得する
                    raw_json = TwitterObjectFactory.getRawJSON(twitter.showUser(screenName));

                    // raw json ファイルを保存する
                    TPUtil.dumpAccountCacheFile(context, -1, json_filename, raw_json);
                }

                // createUser also throws TwitterException on unparsable JSON; the catch logs it
                // and user stays null.
                user = TwitterObjectFactory.createUser(raw_json);
            }
        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
        }

        return user;
    }
}
