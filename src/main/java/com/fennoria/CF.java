package com.fennoria;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.util.TPUtil;

/**
 * The consumer secret for a consumer key. The secret is a setting ("ConsumerSecret") with a
 * placeholder default, like the key (OAuthUtil.getCurrentConsumerKey).
 */
public class CF {

    public static String getConsumerSecret(Context context, String consumerKey) {
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);
        if (TPUtil.isFennoRiaFreeEdition() && consumerKey.equals(pref.getString("TemporaryConsumerKey", null))) {
            return pref.getString("TemporaryConsumerSecret", null);
        }
        return pref.getString("ConsumerSecret", "YOUR_TWITTER_CONSUMER_SECRET");
    }
}
