package com.fennoria.util;

import android.content.Context;

import com.fennoria.App;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.HttpUtil;
import jp.quasatro.util.TextUtil;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import twitter4j.AlternativeHttpClientImpl;
import twitter4j.DirectMessage;
import twitter4j.HttpClient;
import twitter4j.HttpClientFactory;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Twitter4JUtil {

    /**
     * The OkHttp client of twitter4j's HTTP client for this configuration (twitter4j shares one
     * per HTTP setting), so that other downloads use the same connections. It does not follow
     * redirects itself; HttpUtil.fetchWithRedirects does.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        final ConfigurationBuilder cb = OAuthUtil.getTwitterConfigurationBuilder(context);
        final AlternativeHttpClientImpl http = getAlternativeHttpClient((cb != null ? cb : new ConfigurationBuilder()).build());
        return http != null ? http.getOkHttpClient() : HttpUtil.getHttpClient();
    }

    /**
     * Null when the twitter instance is null or twitter4j does not use the OkHttp client.
     */
    public static ConnectionPool getHttp2ConnectionPool(Twitter twitter) {
        final AlternativeHttpClientImpl http = twitter == null ? null : getAlternativeHttpClient(twitter.getConfiguration());
        return http != null ? http.getOkHttpClient().connectionPool() : null;
    }

    /**
     * Logs and returns the protocol state, e.g. "HTTP/2[enabled] protocol[h2] pool[2/1]" (all/idle
     * connections).
     */
    public static String dumpHttp2Info(Twitter twitter) {
        final StringBuilder sb = new StringBuilder("HTTP/2[" + (AlternativeHttpClientImpl.sPreferHttp2 ? "enabled" : "disabled") + "]");
        final AlternativeHttpClientImpl http = twitter == null ? null : getAlternativeHttpClient(twitter.getConfiguration());
        if (http != null) {
            final ConnectionPool pool = http.getOkHttpClient().connectionPool();
            sb.append(" protocol[").append(http.getLastRequestProtocol()).append("] pool[")
                    .append(pool.connectionCount()).append("/").append(pool.idleConnectionCount()).append("]");
        }
        DebugLog.logDebug(sb.toString());
        return sb.toString();
    }

    private static AlternativeHttpClientImpl getAlternativeHttpClient(Configuration conf) {
        final HttpClient http = HttpClientFactory.getInstance(conf.getHttpClientConfiguration());
        return http instanceof AlternativeHttpClientImpl ? (AlternativeHttpClientImpl) http : null;
    }

    /**
     * The quoted status id, else the id of the first tweet URL in the text, else -1.
     */
    public static long getQuoteTweetStatusId(Status status) {
        if (status.getQuotedStatusId() != -1) {
            return status.getQuotedStatusId();
        }
        for (URLEntity entity : status.getURLEntities()) {
            final String id = TextUtil.findFirstGroup("https?://twitter.com/[^/]+/status/([0-9]+)$", entity.getExpandedURL(), null);
            if (id != null) {
                return Long.parseLong(id);
            }
        }
        return -1;
    }

    /**
     * The text with each t.co URL replaced by its expanded URL.
     */
    public static String getStatusTextWithExpandedURLs(Status status) {
        String text = status.getText();
        for (URLEntity entity : status.getURLEntities()) {
            text = text.replace(entity.getURL(), entity.getExpandedURL());
        }
        for (MediaEntity entity : status.getMediaEntities()) {
            text = text.replace(entity.getURL(), entity.getExpandedURL());
        }
        return text;
    }

    public static String makeStatusUrl(Status status, User user) {
        return "https://twitter.com/" + user.getScreenName() + "/status/" + status.getId();
    }

    /**
     * The sender of the DM, or null while it is not looked up yet: twitter4j 4.0.7's DirectMessage
     * no longer carries its sender and recipient, so loadDMUsers looks them up.
     */
    public static User getSender(DirectMessage dm) {
        return App.sDMUserCache.get(dm.getSenderId());
    }

    public static User getRecipient(DirectMessage dm) {
        return App.sDMUserCache.get(dm.getRecipientId());
    }

    /** Looks up the users not known yet (on a background thread). A failure leaves them unknown. */
    public static void loadDMUsers(Twitter twitter, long... userIds) {
        final java.util.LinkedHashSet<Long> ids = new java.util.LinkedHashSet<>();
        for (long id : userIds) {
            if (id > 0 && ids.size() < 100 && App.sDMUserCache.get(id) == null) ids.add(id);
        }
        if (ids.isEmpty() || twitter == null) return;
        final long[] a = new long[ids.size()];
        int n = 0;
        for (long id : ids) a[n++] = id;
        try {
            final ResponseList<User> users = twitter.lookupUsers(a);
            for (User u : users) App.sDMUserCache.put(u.getId(), u);
        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Received (or sent) DMs of the account. twitter4j 4.0.7's getDirectMessages(Paging) and
     * getSentDirectMessages(Paging) look the account up on their first call, which drops the raw
     * JSON of the messages: this filters by the known account id instead.
     */
    public static ResponseList<DirectMessage> getDirectMessages(Twitter twitter, Paging paging, long accountId, boolean received) throws TwitterException {
        final ResponseList<DirectMessage> list = twitter.getDirectMessages(paging.getCount());
        for (int i = list.size() - 1; i >= 0; i--) {
            if ((received ? list.get(i).getRecipientId() : list.get(i).getSenderId()) != accountId) list.remove(i);
        }
        return list;
    }

    public static void loadDMUsers(Twitter twitter, Iterable<DirectMessage> dms) {
        final java.util.ArrayList<Long> ids = new java.util.ArrayList<>();
        for (DirectMessage dm : dms) {
            ids.add(dm.getSenderId());
            ids.add(dm.getRecipientId());
        }
        final long[] a = new long[ids.size()];
        for (int i = 0; i < a.length; i++) a[i] = ids.get(i);
        loadDMUsers(twitter, a);
    }
}
