package com.fennoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.CF;
import com.fennoria.TPConfig;

import jp.quasatro.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.AlternativeHttpClientImpl;
import twitter4j.HttpClientFactory;
import twitter4j.TwitterException;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds the twitter4j configuration for an account. The consumer key and secret are settings
 * (preferences "ConsumerKey" / "ConsumerSecret") with placeholder defaults. The API hosts are not
 * set here: they stay twitter4j's own properties (twitter4j.restBaseURL, ...).
 */
public class OAuthUtil {

    /** The consumer key setting's default; AccountConfig uses the same placeholder. */
    public static final String DEFAULT_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

    private static final String TEMPORARY_CONSUMER_KEY_SECRET_URL = "https://app.example/temporary_consumer_key.json";

    /**
     * The current account (TwitterToken, TwitterTokenSecret, TwitterConsumerKey). Null when there
     * is no context or no token.
     */
    public static ConfigurationBuilder getTwitterConfigurationBuilder(Context context) {
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);
        if (pref == null) {
            return null;
        }
        return getTwitterConfigurationBuilder(context, pref.getString("TwitterToken", null),
                pref.getString("TwitterTokenSecret", null), pref.getString("TwitterConsumerKey", null));
    }

    /**
     * A null consumerKey means the current one. Also applies the protocol setting
     * (PreferProtocol20140417) to the HTTP/2 flags of twitter4j's OkHttp client.
     */
    public static ConfigurationBuilder getTwitterConfigurationBuilder(Context context, String token, String tokenSecret, String consumerKey) {
        if (context == null || token == null || tokenSecret == null) {
            DebugLog.logWarn("getTwitterConfigurationBuilder: no token");
            return null;
        }
        final String key = consumerKey != null ? consumerKey : getCurrentConsumerKey(context);

        final boolean http2 = "HTTP/2.0".equals(TPConfig.getSharedPreferences(context).getString("PreferProtocol20140417", "HTTP/1.1"));
        AlternativeHttpClientImpl.sPreferHttp2 = http2;
        AlternativeHttpClientImpl.sPreferSpdy = http2;

        final ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(key);
        cb.setOAuthConsumerSecret(CF.getConsumerSecret(context, key));
        cb.setOAuthAccessToken(token);
        cb.setOAuthAccessTokenSecret(tokenSecret);
        // TwitterObjectFactory.getRawJSON needs the JSON store (raw data is saved for offline use)
        cb.setJSONStoreEnabled(true);
        // twitter4j reads no property for the upload host, so the setting is read here
        cb.setUploadBaseURL(System.getProperty("twitter4j.uploadBaseURL", "https://upload.twitter.com/1.1/"));
        return cb;
    }

    /**
     * The free edition uses the downloaded temporary key when there is one.
     */
    public static String getCurrentConsumerKey(Context context) {
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);
        if (TPUtil.isFennoRiaFreeEdition()) {
            final String temporaryKey = pref.getString("TemporaryConsumerKey", null);
            if (temporaryKey != null) {
                return temporaryKey;
            }
        }
        return pref.getString("ConsumerKey", DEFAULT_CONSUMER_KEY);
    }

    /**
     * False when the current account was authorized with another consumer key than the current
     * one. An account without a stored key counts as authorized with the default key.
     */
    public static boolean isValidConsumerKey(Context context) {
        final String accountKey = TPConfig.getSharedPreferences(context).getString("TwitterConsumerKey", DEFAULT_CONSUMER_KEY);
        return getCurrentConsumerKey(context).equals(accountKey);
    }

    /**
     * Free edition: fetches the temporary consumer key and secret and stores them. Blocks.
     */
    public static boolean downloadTemporaryConsumerKeySecret(Context context) {
        try {
            final JSONObject json = new JSONObject(HttpClientFactory.getInstance(new ConfigurationBuilder().build().getHttpClientConfiguration())
                    .get(TEMPORARY_CONSUMER_KEY_SECRET_URL).asString());
            TPConfig.getSharedPreferences(context).edit()
                    .putString("TemporaryConsumerKey", json.getString("consumer_key"))
                    .putString("TemporaryConsumerSecret", json.getString("consumer_secret"))
                    .commit();
            DebugLog.logInfo("downloadTemporaryConsumerKeySecret: done");
            return true;
        } catch (TwitterException | JSONException e) {
            DebugLog.logErrorWithException(e);
            return false;
        }
    }
}
