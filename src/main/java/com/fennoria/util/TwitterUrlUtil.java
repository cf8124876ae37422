/*
 * Builds twitter.com profile and search URLs, passing the argument through TextUtil.urlEncode
 * first.
 */
package com.fennoria.util;

import jp.quasatro.util.TextUtil;

public class TwitterUrlUtil {
    public static String createTwitterUserUrl(String screenName) {
        return "https://twitter.com/" + TextUtil.urlEncode(screenName);
    }

    public static String createTwitterSearchUrl(String query) {
        return "https://twitter.com/search?q=" + TextUtil.urlEncode(query);
    }
}
