package com.fennoria.util;

import com.fennoria.TPConfig;

import twitter4j.User;

public class ProfileImageUtil {

    /** Profile image sizes: 73px (bigger), 48px (normal) and the uploaded original. */
    public enum ThumbnailQuality {
        BIGGER, NORMAL, ORIGINAL
    }

    /** By the thumbnail quality setting (TPConfig.thumbnailQuality). */
    public static String getProfileImageUrlByQualitySetting(User user) {
        return getProfileImage(user, TPConfig.thumbnailQuality);
    }

    /** Null for no user (a menu row for a user with no data yet). */
    public static String getProfileImage(User user, ThumbnailQuality quality) {
        if (user == null) {
            return null;
        }
        switch (quality) {
            case BIGGER:
                return user.getBiggerProfileImageURLHttps();
            case ORIGINAL:
                return user.getOriginalProfileImageURLHttps();
            default:
                return user.getProfileImageURLHttps();
        }
    }
}
