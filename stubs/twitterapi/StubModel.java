/*
 * Stand-in for Twitter's API (REST v1.1, OAuth 1.0a, media upload, user stream), not Twitter's code:
 * the in-memory state of the stand-in server TwitterApiStub (users, tweets, DMs, lists, saved searches,
 * media, trends, rate limits) and the work done on it.
 */
package twitterapi;

import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubModel {
    static final long TWEPOCH = 1288834974657L;
    static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_!#$%&*@\uff20])[@\uff20]([A-Za-z0-9_]{1,20})");
    static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&])[#\uff03]([\\p{L}\\p{M}\\p{N}_]*[\\p{L}\\p{M}_][\\p{L}\\p{M}\\p{N}_]*)");
    static final Pattern URL = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*[A-Za-z0-9\\-_~/#@$&*+=%]");
    static final Pattern STATUS_URL = Pattern.compile("/(\\w+)/status(?:es)?/(\\d+)");
    static final long DAY = 24 * 3600 * 1000L;

    static final class ApiError extends RuntimeException {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class User {
        final long id, createdAt = System.currentTimeMillis();
        String screenName, name, description = "", location = "", url;
        boolean isProtected;
        int imageVersion = 1, bannerVersion;
        long imageMedia = -1, bannerMedia = -1;
        final Set<Long> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>(), blocking = new LinkedHashSet<>();
        final Set<Long> noRetweets = new HashSet<>(), notifications = new HashSet<>(), favorites = new LinkedHashSet<>();

        User(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    static final class Tweet {
        final long id, userId, createdAt = System.currentTimeMillis();
        final String text, source;
        long replyTo = -1, replyToUser = -1, quoted = -1, retweetOf = -1;
        String replyToName;
        final List<Long> media = new ArrayList<>(), retweets = new ArrayList<>();
        final Set<Long> favBy = new LinkedHashSet<>();

        Tweet(long id, long userId, String text, String source) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.source = source;
        }
    }

    static final class Dm {
        final long id, sender, recipient, mediaId, createdAt = System.currentTimeMillis();
        final String text;

        Dm(long id, long sender, long recipient, String text, long mediaId) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.mediaId = mediaId;
        }
    }

    static final class UList {
        final long id, ownerId, createdAt = System.currentTimeMillis();
        String name, slug, description;
        boolean isPublic;
        final Set<Long> members = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();

        UList(long id, long ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    static final class Saved {
        final long id, userId, createdAt = System.currentTimeMillis();
        final String query;

        Saved(long id, long userId, String query) {
            this.id = id;
            this.userId = userId;
            this.query = query;
        }
    }

    static final class Media {
        final long id, ownerId, createdAt = System.currentTimeMillis();
        final byte[] data;
        final String type;
        final int w, h;

        Media(long id, long ownerId, byte[] data) {
            this.id = id;
            this.ownerId = ownerId;
            this.data = data;
            this.type = StubImages.type(data);
            int[] size = StubImages.size(data);
            this.w = size[0];
            this.h = size[1];
        }
    }

    /** A place of this server's geography: woeid, name, country, country code, place type code, type name, lat, long. */
    static final Object[][] PLACES = {
            {1, "Worldwide", "", null, 19, "Supername", null, null},
            {23424856, "Japan", "Japan", "JP", 12, "Country", 36.2, 138.25},
            {1118370, "Tokyo", "Japan", "JP", 7, "Town", 35.68, 139.69},
            {15015370, "Osaka", "Japan", "JP", 7, "Town", 34.69, 135.50},
            {23424977, "United States", "United States", "US", 12, "Country", 39.8, -98.6},
            {2459115, "New York", "United States", "US", 7, "Town", 40.71, -74.0},
            {23424975, "United Kingdom", "United Kingdom", "GB", 12, "Country", 54.0, -2.0},
            {44418, "London", "United Kingdom", "GB", 7, "Town", 51.51, -0.13}};

    /** Rate limits per 15-minute window; resources not named here get 15. */
    static final Map<String, Integer> LIMITS = new LinkedHashMap<>();

    static {
        String[] l = {"/statuses/home_timeline:15", "/statuses/user_timeline:900", "/statuses/mentions_timeline:75",
                "/statuses/retweets_of_me:75", "/statuses/show/:id:900", "/statuses/lookup:900", "/statuses/retweets/:id:75",
                "/search/tweets:180", "/direct_messages/events/list:15", "/direct_messages/events/show:15",
                "/users/show/:id:900", "/users/lookup:900", "/users/search:900", "/account/verify_credentials:75",
                "/friends/ids:15", "/followers/ids:15", "/friends/list:15", "/followers/list:15", "/friendships/show:180",
                "/friendships/no_retweets/ids:15", "/blocks/list:15", "/blocks/ids:15", "/favorites/list:75",
                "/lists/list:15", "/lists/statuses:900", "/lists/show:75", "/lists/members:900", "/lists/subscribers:180",
                "/lists/memberships:75", "/lists/subscriptions:15", "/lists/ownerships:15", "/saved_searches/list:15",
                "/trends/place:75", "/trends/available:75", "/trends/closest:75", "/application/rate_limit_status:180"};
        for (String s : l) {
            int i = s.lastIndexOf(':');
            LIMITS.put(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
        }
    }

    final String base;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> byName = new HashMap<>();
    final TreeMap<Long, Tweet> tweets = new TreeMap<>();
    final TreeMap<Long, Dm> dms = new TreeMap<>();
    final Map<Long, UList> lists = new LinkedHashMap<>();
    final Map<Long, Saved> saved = new LinkedHashMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final Map<String, long[]> rate = new HashMap<>();
    private long lastId, nextUserId = 1001;

    StubModel(String base) {
        this.base = base;
    }

    /** A snowflake-style id: time-ordered like Twitter's, unique across tweets, DMs, lists, media and searches. */
    long newId() {
        lastId = Math.max((System.currentTimeMillis() - TWEPOCH) << 22, lastId + 1);
        return lastId;
    }

    // ---- users

    User user(String screenName) {
        return screenName == null ? null : byName.get(screenName.toLowerCase(Locale.ROOT));
    }

    User needUser(long id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, 50, "User not found.");
        return u;
    }

    User needUser(String screenName) {
        User u = user(screenName);
        if (u == null) throw new ApiError(404, 50, "User not found.");
        return u;
    }

    User createUser(String screenName, String name) {
        User u = user(screenName);
        if (u != null) return u;
        if (screenName == null || !screenName.matches("[A-Za-z0-9_]{1,20}"))
            throw new ApiError(400, 7, "Invalid screen_name: " + screenName);
        u = new User(nextUserId++, screenName, name == null || name.isEmpty() ? screenName : name);
        users.put(u.id, u);
        byName.put(screenName.toLowerCase(Locale.ROOT), u);
        return u;
    }

    /**
     * Protected targets are followed at once here; Twitter instead leaves a pending follow request
     * until the protected account accepts it.
     */
    void follow(User u, User target) {
        if (u == target) throw new ApiError(403, 158, "You can't follow yourself.");
        if (target.blocking.contains(u.id))
            throw new ApiError(403, 162, "You have been blocked from following this account at the request of the user.");
        u.following.add(target.id);
        target.followers.add(u.id);
    }

    void unfollow(User u, User target) {
        u.following.remove(target.id);
        target.followers.remove(u.id);
        u.noRetweets.remove(target.id);
        u.notifications.remove(target.id);
    }

    void block(User u, User target) {
        u.blocking.add(target.id);
        unfollow(u, target);
        unfollow(target, u);
    }

    /**
     * Private lists are counted too; Twitter's listed_count counts only public lists.
     */
    int listedCount(User u) {
        int n = 0;
        for (UList l : lists.values()) if (l.members.contains(u.id)) n++;
        return n;
    }

    int statusesCount(User u) {
        int n = 0;
        for (Tweet t : tweets.values()) if (t.userId == u.id) n++;
        return n;
    }

    Tweet latest(User u) {
        for (Tweet t : tweets.descendingMap().values()) if (t.userId == u.id) return t;
        return null;
    }

    // ---- tweets

    Tweet needTweet(long id) {
        Tweet t = tweets.get(id);
        if (t == null) throw new ApiError(404, 144, "No status found with that ID.");
        return t;
    }

    Tweet original(Tweet t) {
        Tweet o = t.retweetOf == -1 ? null : tweets.get(t.retweetOf);
        return o == null ? t : o;
    }

    String mediaLink(long ownerId) {
        return base + "p/" + ownerId;
    }

    Media needMedia(User u, long id) {
        Media m = media.get(id);
        if (m == null || m.ownerId != u.id) throw new ApiError(400, 324, "The validation of media ids failed.");
        return m;
    }

    /**
     * Identical texts can be posted again and again here; Twitter rejects a duplicate of the
     * user's recent tweet with error 187.
     */
    Tweet post(User u, String text, long replyTo, List<Long> mediaIds, String attachmentUrl, String source) {
        text = text == null ? "" : text;
        if (attachmentUrl != null && !attachmentUrl.isEmpty() && !text.contains(attachmentUrl))
            text = text.isEmpty() ? attachmentUrl : text + " " + attachmentUrl;
        if (text.trim().isEmpty() && mediaIds.isEmpty()) throw new ApiError(400, 170, "Missing required parameter: status.");
        // Every code point counts as one here; Twitter weights the count, so CJK characters count
        // two and each URL counts as 23 whatever its length.
        if (text.codePointCount(0, text.length()) > 280) throw new ApiError(403, 186, "Tweet needs to be a bit shorter.");
        // Any number of media ids is accepted; Twitter allows at most four photos, or one GIF or
        // video, per tweet.
        for (long id : mediaIds) needMedia(u, id);
        long id = newId();
        if (!mediaIds.isEmpty()) text = text.isEmpty() ? mediaLink(id) : text + " " + mediaLink(id);
        Tweet t = new Tweet(id, u.id, text, source);
        t.media.addAll(mediaIds);
        Tweet parent = tweets.get(replyTo);
        if (parent != null) {
            t.replyTo = parent.id;
            t.replyToUser = parent.userId;
            t.replyToName = users.get(parent.userId).screenName;
        }
        Matcher m = URL.matcher(text);
        while (m.find() && t.quoted == -1) {
            Matcher s = STATUS_URL.matcher(m.group());
            if (s.find() && tweets.containsKey(Long.parseLong(s.group(2)))) t.quoted = Long.parseLong(s.group(2));
        }
        tweets.put(t.id, t);
        return t;
    }

    Long retweetBy(Tweet original, long userId) {
        for (long id : original.retweets) if (tweets.get(id).userId == userId) return id;
        return null;
    }

    /**
     * Tweets of protected accounts can be retweeted here, which Twitter refuses.
     */
    Tweet retweet(User u, long id) {
        Tweet o = original(needTweet(id));
        if (retweetBy(o, u.id) != null) throw new ApiError(403, 327, "You have already retweeted this Tweet.");
        Tweet rt = new Tweet(newId(), u.id, "RT @" + users.get(o.userId).screenName + ": " + o.text, o.source);
        rt.retweetOf = o.id;
        rt.media.addAll(o.media);
        o.retweets.add(rt.id);
        tweets.put(rt.id, rt);
        return rt;
    }

    /** Removes a tweet with its retweets; returns the removed tweets, the given one first. */
    List<Tweet> delete(Tweet t) {
        List<Tweet> out = new ArrayList<>();
        out.add(t);
        tweets.remove(t.id);
        for (long id : new ArrayList<>(t.retweets)) out.addAll(delete(tweets.get(id)));
        Tweet o = tweets.get(t.retweetOf);
        if (o != null) o.retweets.remove(t.id);
        for (long uid : t.favBy) users.get(uid).favorites.remove(t.id);
        return out;
    }

    Tweet favorite(User u, long id) {
        Tweet t = original(needTweet(id));
        if (!t.favBy.add(u.id)) throw new ApiError(403, 139, "You have already favorited this status.");
        u.favorites.add(t.id);
        return t;
    }

    Tweet unfavorite(User u, long id) {
        Tweet t = original(needTweet(id));
        if (!t.favBy.remove(u.id)) throw new ApiError(404, 144, "No status found with that ID.");
        u.favorites.remove(t.id);
        return t;
    }

    static Set<String> names(Pattern p, String text) {
        Set<String> out = new HashSet<>();
        Matcher m = p.matcher(text);
        while (m.find()) out.add(m.group(1).toLowerCase(Locale.ROOT));
        return out;
    }

    /** Not hidden from the viewer by a block (of the author or of a retweeted author). */
    boolean visible(User v, Tweet t) {
        // Only the viewer's own blocks hide a tweet in this check; a protected author's tweets and
        // tweets by someone who blocked the viewer both pass, where Twitter hides them from the
        // viewer.
        return !v.blocking.contains(t.userId) && !v.blocking.contains(original(t).userId);
    }

    boolean inHome(User v, Tweet t) {
        if (!visible(v, t)) return false;
        if (t.userId == v.id) return true;
        if (!v.following.contains(t.userId) || (t.retweetOf != -1 && v.noRetweets.contains(t.userId))) return false;
        return t.replyToUser == -1 || t.replyToUser == v.id || t.replyToUser == t.userId || v.following.contains(t.replyToUser);
    }

    boolean mentions(User v, Tweet t) {
        return t.retweetOf == -1 && visible(v, t) && ((t.replyToUser == v.id && t.userId != v.id)
                || names(MENTION, t.text).contains(v.screenName.toLowerCase(Locale.ROOT)));
    }

    /** Newest first: since_id < id <= max_id, count per page, page counted from 1. */
    List<Tweet> timeline(Predicate<Tweet> f, long since, long max, int count, int page) {
        List<Tweet> out = new ArrayList<>();
        int skip = Math.max(0, page - 1) * count;
        for (Tweet t : (max > 0 ? tweets.headMap(max, true) : tweets).descendingMap().values()) {
            if (since > 0 && t.id <= since) break;
            if (!f.test(t) || skip-- > 0) continue;
            out.add(t);
            if (out.size() >= count) break;
        }
        return out;
    }

    /** A search query: words, "phrases", from:, to:, -from:, @user, #tag, -word, filter:media, filter:/exclude:(native)retweets, since:, until:. */
    Predicate<Tweet> query(User v, String q) {
        List<Predicate<Tweet>> all = new ArrayList<>();
        Matcher m = Pattern.compile("(-?)(?:\"([^\"]*)\"|(\\S+))").matcher(q == null ? "" : q);
        // The word OR is skipped, so the terms on both sides of it are all required, where Twitter
        // matches either; and no age limit is set, while Twitter's standard search covers only
        // about the last week.
        while (m.find()) {
            boolean not = !m.group(1).isEmpty();
            String phrase = m.group(2), w = m.group(3);
            Predicate<Tweet> p;
            if (phrase != null) p = contains(phrase);
            else if (w.equals("OR")) continue;
            else if (w.startsWith("from:")) p = t -> users.get(t.userId).screenName.equalsIgnoreCase(w.substring(5).replace("@", ""));
            else if (w.startsWith("to:")) p = t -> w.substring(3).replace("@", "").equalsIgnoreCase(t.replyToName);
            else if (w.startsWith("#") || w.startsWith("\uff03")) p = t -> names(HASHTAG, t.text).contains(w.substring(1).toLowerCase(Locale.ROOT));
            else if (w.startsWith("@")) p = t -> names(MENTION, t.text).contains(w.substring(1).toLowerCase(Locale.ROOT));
            else if (w.equals("filter:media") || w.equals("filter:images")) p = t -> !t.media.isEmpty();
            else if (w.equals("filter:retweets") || w.equals("include:retweets") || w.equals("filter:nativeretweets")) p = t -> t.retweetOf != -1;
            else if (w.equals("exclude:retweets") || w.equals("exclude:nativeretweets")) p = t -> t.retweetOf == -1;
            else if (w.equals("filter:replies")) p = t -> t.replyTo != -1;
            else if (w.startsWith("since:") || w.startsWith("until:")) {
                long day = dayStart(w.substring(6));
                p = w.startsWith("since:") ? t -> t.createdAt >= day : t -> t.createdAt < day;
            } else if (w.startsWith("lang:")) p = t -> lang(t.text).equals(w.substring(5));
            else p = contains(w);
            all.add(not ? p.negate() : p);
        }
        return t -> {
            if (!visible(v, t)) return false;
            for (Predicate<Tweet> p : all) if (!p.test(t)) return false;
            return true;
        };
    }

    /** The language of a text as this server tells it: "ja" with kana in it, "en" with Latin words, else "und". */
    static String lang(String text) {
        String s = URL.matcher(MENTION.matcher(text).replaceAll("")).replaceAll("");
        return s.matches("(?s).*[\u3040-\u30ff].*") ? "ja" : s.matches("(?s).*[A-Za-z]{2,}.*") ? "en" : "und";
    }

    private static Predicate<Tweet> contains(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        return t -> t.text.toLowerCase(Locale.ROOT).contains(l);
    }

    static long dayStart(String yyyyMmDd) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(yyyyMmDd).getTime();
        } catch (java.text.ParseException e) {
            throw new ApiError(400, 44, "Invalid date: " + yyyyMmDd);
        }
    }

    List<User> searchUsers(String q) {
        List<User> out = new ArrayList<>();
        String[] words = (q == null ? "" : q).toLowerCase(Locale.ROOT).replace("@", "").trim().split("\\s+");
        for (User u : users.values()) {
            String s = (u.screenName + " " + u.name).toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (String w : words) ok &= s.contains(w);
            if (ok) out.add(u);
        }
        return out;
    }

    // ---- DMs

    Dm sendDm(User from, User to, String text, long mediaId) {
        // Only a block by the recipient stops a message here; Twitter also refuses when the
        // recipient doesn't follow the sender and hasn't opened messages to everyone, which can_dm
        // in StubJson.relationship reflects.
        if (to.blocking.contains(from.id)) throw new ApiError(403, 349, "You cannot send messages to this user.");
        if (mediaId != -1) needMedia(from, mediaId);
        if ((text == null || text.isEmpty()) && mediaId == -1) throw new ApiError(400, 214, "event.message_create.message_data.text: missing");
        long id = newId();
        text = text == null ? "" : text;
        if (mediaId != -1) text = text.isEmpty() ? mediaLink(id) : text + " " + mediaLink(id);
        Dm d = new Dm(id, from.id, to.id, text, mediaId);
        dms.put(d.id, d);
        return d;
    }

    Dm needDm(User u, long id) {
        Dm d = dms.get(id);
        if (d == null || (d.sender != u.id && d.recipient != u.id)) throw new ApiError(404, 34, "Sorry, that page does not exist.");
        return d;
    }

    // ---- lists

    UList needList(User v, long id) {
        UList l = lists.get(id);
        if (l == null || (!l.isPublic && l.ownerId != v.id)) throw new ApiError(404, 34, "Sorry, that page does not exist.");
        return l;
    }

    UList list(User v, User owner, String slug) {
        for (UList l : lists.values()) if (l.ownerId == owner.id && l.slug.equalsIgnoreCase(slug)) return needList(v, l.id);
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    UList ownList(User v, UList l) {
        if (l.ownerId != v.id) throw new ApiError(403, 110, "The authenticated user does not own this list.");
        return l;
    }

    UList createList(User owner, String name, boolean isPublic, String description) {
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, 38, "name parameter is missing.");
        UList l = new UList(newId(), owner.id);
        l.isPublic = isPublic;
        l.description = description == null ? "" : description;
        rename(l, name);
        lists.put(l.id, l);
        return l;
    }

    void rename(UList l, String name) {
        l.name = name;
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-+|-+$", "");
        slug = slug.isEmpty() ? "list" : slug;
        String s = slug;
        for (int i = 2; ; i++) {
            boolean taken = false;
            for (UList o : lists.values()) taken |= o != l && o.ownerId == l.ownerId && o.slug.equals(s);
            if (!taken) break;
            s = slug + "-" + i;
        }
        l.slug = s;
    }

    // ---- trends

    static Object[] place(int woeid) {
        for (Object[] p : PLACES) if ((Integer) p[0] == woeid) return p;
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    static boolean inPlace(Object[] place, String location) {
        String loc = location == null ? "" : location.toLowerCase(Locale.ROOT);
        if ((Integer) place[0] == 1 || loc.contains(((String) place[1]).toLowerCase(Locale.ROOT))) return true;
        if (!"Country".equals(place[5])) return false;
        for (Object[] p : PLACES) if (place[2].equals(p[2]) && loc.contains(((String) p[1]).toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** Hashtags of the last day's tweets by authors in the place, with their tweet counts, most used first. */
    List<Map.Entry<String, Integer>> trends(int woeid) {
        Object[] place = place(woeid);
        Map<String, String> shown = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        long since = System.currentTimeMillis() - DAY;
        for (Tweet t : tweets.descendingMap().values()) {
            if (t.createdAt < since) break;
            if (!inPlace(place, users.get(t.userId).location)) continue;
            Matcher m = HASHTAG.matcher(t.text);
            Set<String> seen = new HashSet<>();
            while (m.find()) {
                String k = m.group(1).toLowerCase(Locale.ROOT);
                if (!seen.add(k)) continue;
                shown.putIfAbsent(k, "#" + m.group(1));
                counts.merge(k, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) out.add(new AbstractMap.SimpleEntry<>(shown.get(e.getKey()), e.getValue()));
        out.sort((a, b) -> b.getValue() - a.getValue());
        return out.size() > 50 ? out.subList(0, 50) : out;
    }

    static Object[] closest(double lat, double lon) {
        Object[] best = PLACES[0];
        double bd = Double.MAX_VALUE;
        for (Object[] p : PLACES) {
            if (p[6] == null) continue;
            double d = Math.pow((Double) p[6] - lat, 2) + Math.pow((Double) p[7] - lon, 2);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    // ---- rate limits

    static String family(String resource) {
        return resource.substring(1, resource.indexOf('/', 1) < 0 ? resource.length() : resource.indexOf('/', 1));
    }

    /** Counts a call of the resource by the user; returns limit, remaining, reset (epoch seconds). */
    long[] hit(User u, String resource, boolean count) {
        long now = System.currentTimeMillis();
        long[] w = rate.get(u.id + " " + resource);
        if (w == null || now >= w[0] + 15 * 60000L) rate.put(u.id + " " + resource, w = new long[]{now, 0});
        if (count) w[1]++;
        long limit = LIMITS.containsKey(resource) ? LIMITS.get(resource) : 15;
        return new long[]{limit, Math.max(0, limit - w[1]), (w[0] + 15 * 60000L) / 1000};
    }
}
