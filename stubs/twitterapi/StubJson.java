/*
 * Stand-in for Twitter's API, not Twitter's code: renders the state of the stand-in server
 * TwitterApiStub as Twitter's v1.1 JSON, in the shapes twitter4j 4.0.7 parses, as seen by a viewer.
 */
package twitterapi;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;

import twitterapi.StubModel.*;

final class StubJson {
    private final StubModel m;

    StubJson(StubModel m) {
        this.m = m;
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return j;
    }

    static String date(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static Object id(long id) {
        return id == -1 ? null : id;
    }

    static Object idStr(long id) {
        return id == -1 ? null : String.valueOf(id);
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray indices(String text, int start, int end) {
        return new JSONArray().put(text.codePointCount(0, start)).put(text.codePointCount(0, end));
    }

    private static String display(String url) {
        String d = url.replaceFirst("^https?://(www\\.)?", "");
        return d.length() > 26 ? d.substring(0, 25) + "\u2026" : d;
    }

    // ---- tweets

    JSONObject status(Tweet t, User v) {
        return status(t, v, true, true);
    }

    JSONObject status(Tweet t, User v, boolean withUser, boolean withQuote) {
        Tweet o = m.original(t);
        String link = t.media.isEmpty() ? null : m.mediaLink(o.id);
        int end = link == null ? t.text.length() : Math.max(0, t.text.lastIndexOf(link) - 1);
        // The whole text always goes in "text" with truncated false, whatever tweet_mode was asked
        // for; Twitter in compatibility mode truncates longer tweets, and in extended mode sends
        // "full_text" instead.
        JSONObject j = o("created_at", date(t.createdAt), "id", t.id, "id_str", String.valueOf(t.id), "text", t.text,
                "truncated", false, "display_text_range", indices(t.text, 0, end),
                "source", t.source, "in_reply_to_status_id", id(t.replyTo), "in_reply_to_status_id_str", idStr(t.replyTo),
                "in_reply_to_user_id", id(t.replyToUser), "in_reply_to_user_id_str", idStr(t.replyToUser),
                "in_reply_to_screen_name", t.replyToName, "geo", null, "coordinates", null, "place", null, "contributors", null,
                "is_quote_status", t.quoted != -1, "retweet_count", o.retweets.size(), "favorite_count", o.favBy.size(),
                "favorited", v != null && o.favBy.contains(v.id), "lang", StubModel.lang(t.text));
        entities(j, t.text, link, t.media, o.id, m.users.get(o.userId));
        if (withUser) j.put("user", user(m.users.get(t.userId), v, false));
        if (o != t) j.put("retweeted_status", status(o, v, true, true));
        Tweet q = m.tweets.get(t.quoted);
        if (t.quoted != -1) {
            j.put("quoted_status_id", t.quoted).put("quoted_status_id_str", String.valueOf(t.quoted));
            String url = "https://twitter.com/" + (q == null ? "i/web" : m.users.get(q.userId).screenName) + "/status/" + t.quoted;
            j.put("quoted_status_permalink", o("url", url, "expanded", url, "display", display(url)));
            if (q != null && withQuote) j.put("quoted_status", status(q, v, true, false));
        }
        Long mine = v == null ? null : m.retweetBy(o, v.id);
        j.put("retweeted", mine != null);
        if (mine != null) j.put("current_user_retweet", o("id", mine, "id_str", String.valueOf(mine)));
        if (!t.media.isEmpty()) j.put("possibly_sensitive", false);
        return j;
    }

    JSONArray statuses(List<Tweet> ts, User v) {
        JSONArray a = new JSONArray();
        for (Tweet t : ts) a.put(status(t, v));
        return a;
    }

    /** Puts "entities" (and "extended_entities" when there is media) for the text into j. */
    private void entities(JSONObject j, String text, String link, List<Long> media, long ownerId, User owner) {
        JSONArray hashtags = new JSONArray(), mentions = new JSONArray(), urls = new JSONArray(), ms = new JSONArray();
        Matcher h = StubModel.HASHTAG.matcher(text);
        while (h.find()) hashtags.put(o("text", h.group(1), "indices", indices(text, h.start(), h.end())));
        Matcher n = StubModel.MENTION.matcher(text);
        while (n.find()) {
            User u = m.user(n.group(1));
            if (u != null) mentions.put(o("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str", String.valueOf(u.id),
                    "indices", indices(text, n.start(), n.end())));
        }
        Matcher l = StubModel.URL.matcher(text);
        while (l.find()) {
            JSONArray ix = indices(text, l.start(), l.end());
            if (!l.group().equals(link)) {
                urls.put(o("url", l.group(), "expanded_url", l.group(), "display_url", display(l.group()), "indices", ix));
                continue;
            }
            for (int i = 0; i < media.size(); i++) {
                Media md = m.media.get(media.get(i));
                String expanded = owner == null ? m.base + "messages/media/" + ownerId
                        : "https://twitter.com/" + owner.screenName + "/status/" + ownerId + "/photo/" + (i + 1);
                ms.put(media(md, link, ix, expanded));
            }
        }
        JSONObject e = o("hashtags", hashtags, "symbols", new JSONArray(), "user_mentions", mentions, "urls", urls);
        if (ms.length() > 0) {
            e.put("media", new JSONArray().put(ms.get(0)));
            j.put("extended_entities", o("media", ms));
        }
        j.put("entities", e);
    }

    JSONObject media(Media md, String link, JSONArray ix, String expanded) {
        // A video's dimensions are never read (StubImages.size gives 0, 0 for mp4), so its sizes
        // are all 0 x 0 apart from the thumb, and its aspect ratio is always 16:9; Twitter reports
        // the video's own.
        boolean video = md.type.startsWith("video/");
        String url = m.base + "media/" + md.id + (video ? ".png" : StubImages.extension(md.type));
        JSONObject sizes = o("thumb", o("w", 150, "h", 150, "resize", "crop"));
        for (Object[] s : new Object[][]{{"small", 680}, {"medium", 1200}, {"large", 2048}}) {
            double f = Math.min(1, (Integer) s[1] / (double) Math.max(1, Math.max(md.w, md.h)));
            sizes.put((String) s[0], o("w", (int) Math.round(md.w * f), "h", (int) Math.round(md.h * f), "resize", "fit"));
        }
        JSONObject j = o("id", md.id, "id_str", String.valueOf(md.id), "indices", ix, "media_url", url, "media_url_https", url,
                "url", link, "display_url", display(link), "expanded_url", expanded, "type", video ? "video" : "photo", "sizes", sizes);
        // a video: its thumbnail is media_url, the upload itself the one mp4 variant beside a bitrate-less stream playlist
        if (video) j.put("video_info", o("aspect_ratio", new JSONArray().put(16).put(9), "variants", new JSONArray()
                .put(o("content_type", "application/x-mpegURL", "url", m.base + "media/" + md.id + ".m3u8"))
                .put(o("bitrate", 832000, "content_type", md.type, "url", m.base + "media/" + md.id + ".mp4"))));
        return j;
    }

    // ---- users

    String profileImage(User u) {
        return m.base + "profile_images/" + u.id + "/" + u.imageVersion + "_normal.png";
    }

    /**
     * Several fields are fixed here: verified and follow_request_sent are always false, and the
     * colours, default_profile and background settings are constant, where Twitter reports each
     * account's own.
     */
    JSONObject user(User u, User v, boolean withStatus) {
        JSONArray urlEntities = new JSONArray();
        if (u.url != null && !u.url.isEmpty()) urlEntities.put(o("url", u.url, "expanded_url", u.url, "display_url", display(u.url),
                "indices", new JSONArray().put(0).put(u.url.codePointCount(0, u.url.length()))));
        JSONArray descUrls = new JSONArray();
        Matcher l = StubModel.URL.matcher(u.description);
        while (l.find()) descUrls.put(o("url", l.group(), "expanded_url", l.group(), "display_url", display(l.group()),
                "indices", indices(u.description, l.start(), l.end())));
        JSONObject j = o("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
                "location", u.location, "description", u.description, "url", u.url,
                "entities", o("url", o("urls", urlEntities), "description", o("urls", descUrls)),
                "protected", u.isProtected, "followers_count", u.followers.size(), "friends_count", u.following.size(),
                "listed_count", m.listedCount(u), "created_at", date(u.createdAt), "favourites_count", u.favorites.size(),
                "utc_offset", null, "time_zone", null, "geo_enabled", false, "verified", false,
                "statuses_count", m.statusesCount(u), "lang", null, "contributors_enabled", false, "is_translator", false,
                "profile_background_color", "C0DEED", "profile_background_image_url", null, "profile_background_image_url_https", null,
                "profile_background_tile", false, "profile_image_url", profileImage(u), "profile_image_url_https", profileImage(u),
                "profile_link_color", "1DA1F2", "profile_sidebar_border_color", "C0DEED", "profile_sidebar_fill_color", "DDEEF6",
                "profile_text_color", "333333", "profile_use_background_image", true, "default_profile", true,
                "default_profile_image", u.imageMedia == -1, "following", v != null && v.following.contains(u.id),
                "follow_request_sent", false, "notifications", v != null && v.notifications.contains(u.id));
        if (u.bannerMedia != -1) j.put("profile_banner_url", m.base + "profile_banners/" + u.id + "/" + u.bannerVersion);
        Tweet last = withStatus ? m.latest(u) : null;
        if (last != null) j.put("status", status(last, v, false, true));
        return j;
    }

    JSONArray users(Collection<User> us, User v, boolean withStatus) {
        JSONArray a = new JSONArray();
        for (User u : us) a.put(user(u, v, withStatus));
        return a;
    }

    /**
     * Muting, all_replies and marked_spam are always false and live_following is never set, since
     * no such state is kept; Twitter reports the real settings.
     */
    JSONObject relationship(User s, User t) {
        return o("relationship", o(
                "source", o("id", s.id, "id_str", String.valueOf(s.id), "screen_name", s.screenName,
                        "following", s.following.contains(t.id), "followed_by", t.following.contains(s.id),
                        "live_following", false, "following_received", null, "following_requested", null,
                        "notifications_enabled", s.notifications.contains(t.id), "can_dm", t.following.contains(s.id),
                        "blocking", s.blocking.contains(t.id), "blocked_by", t.blocking.contains(s.id), "muting", false,
                        "want_retweets", !s.noRetweets.contains(t.id), "all_replies", false, "marked_spam", false),
                "target", o("id", t.id, "id_str", String.valueOf(t.id), "screen_name", t.screenName,
                        "following", t.following.contains(s.id), "followed_by", s.following.contains(t.id),
                        "following_received", null, "following_requested", null)));
    }

    // ---- DMs, lists, saved searches, places

    JSONObject dmEvent(Dm d) {
        JSONObject data = o("text", d.text);
        entities(data, d.text, d.mediaId == -1 ? null : m.mediaLink(d.id),
                d.mediaId == -1 ? Collections.<Long>emptyList() : Collections.singletonList(d.mediaId), d.id, null);
        JSONObject e = data.getJSONObject("entities");
        if (e.has("media")) {
            data.put("attachment", o("type", "media", "media", e.getJSONArray("media").get(0)));
            e.remove("media");
            data.remove("extended_entities");
        }
        return o("type", "message_create", "id", String.valueOf(d.id), "created_timestamp", String.valueOf(d.createdAt),
                "message_create", o("target", o("recipient_id", String.valueOf(d.recipient)),
                        "sender_id", String.valueOf(d.sender), "message_data", data));
    }

    JSONObject list(UList l, User v) {
        User owner = m.users.get(l.ownerId);
        return o("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "uri", "/" + owner.screenName + "/lists/" + l.slug,
                "subscriber_count", l.subscribers.size(), "member_count", l.members.size(), "mode", l.isPublic ? "public" : "private",
                "description", l.description, "slug", l.slug, "full_name", "@" + owner.screenName + "/" + l.slug,
                "created_at", date(l.createdAt), "following", v != null && l.subscribers.contains(v.id), "user", user(owner, v, false));
    }

    JSONArray lists(Collection<UList> ls, User v) {
        JSONArray a = new JSONArray();
        for (UList l : ls) a.put(list(l, v));
        return a;
    }

    static JSONObject saved(Saved s) {
        return o("id", s.id, "id_str", String.valueOf(s.id), "query", s.query, "name", s.query, "position", null,
                "created_at", date(s.createdAt));
    }

    static JSONObject location(Object[] p) {
        return o("name", p[1], "placeType", o("code", p[4], "name", p[5]), "url", "http://where.yahooapis.com/v1/place/" + p[0],
                "parentid", (Integer) p[4] == 7 ? place(p) : (Integer) p[4] == 12 ? 1 : 0, "country", p[2], "woeid", p[0],
                "countryCode", p[3]);
    }

    private static int place(Object[] town) {
        for (Object[] p : StubModel.PLACES) if ("Country".equals(p[5]) && p[2].equals(town[2])) return (Integer) p[0];
        return 1;
    }

    /** A cursored page of a collection: {key: [...], next_cursor, previous_cursor} (with _str twins). */
    static <T> JSONObject cursored(String key, List<T> all, long cursor, int count, java.util.function.Function<List<T>, JSONArray> render) {
        count = Math.max(1, count);
        int start = cursor > 0 ? (int) Math.min(cursor, all.size()) : cursor < -1 ? (int) Math.max(0, -cursor - count) : 0;
        int end = Math.min(all.size(), start + count);
        long next = end < all.size() ? end : 0, prev = start > 0 ? -start : 0;
        return o(key, render.apply(all.subList(start, end)), "next_cursor", next, "next_cursor_str", String.valueOf(next),
                "previous_cursor", prev, "previous_cursor_str", String.valueOf(prev));
    }

    static JSONArray ids(Collection<Long> ids) {
        JSONArray a = new JSONArray();
        for (long id : ids) a.put(id);
        return a;
    }
}
