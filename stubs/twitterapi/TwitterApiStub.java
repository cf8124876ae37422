/*
 * Stand-in for Twitter's API (REST v1.1, OAuth 1.0a sign-in, media upload, user stream), not Twitter's
 * code: a small HTTP server on 127.0.0.1 that answers twitter4j 4.0.7 from its own in-memory state.
 * twitter4j is pointed here by its own settings (setSystemProperties / configure), the app keeps Twitter's hosts.
 */
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import twitter4j.JSONArray;
import twitter4j.JSONObject;
import twitter4j.conf.ConfigurationBuilder;
import twitterapi.StubModel.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import static twitterapi.StubJson.o;

public final class TwitterApiStub {
    /** The user that oauth/authorize signs in when no screen_name is given (created when absent). */
    public static final String DEFAULT_SCREEN_NAME = "stub_user";
    private static final String SOURCE = "<a href=\"https://127.0.0.1/\" rel=\"nofollow\">Twitter API stand-in</a>";
    private static final String STOP = "\u0000stop";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A network's delay on each REST answer: the app starts a task and then marks it as its current job. */
    private static final long LATENCY_MILLIS = 20;

    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final StubModel model;
    private final StubJson json;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String[]> requestTokens = new HashMap<>(); // token -> callback, verifier, user id
    private final List<Stream> streams = new CopyOnWriteArrayList<>();

    private static final class Stream {
        final long userId;
        final boolean followings, allReplies;
        final List<String> track = new ArrayList<>();
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Stream(long userId, boolean followings, boolean allReplies) {
            this.userId = userId;
            this.followings = followings;
            this.allReplies = allReplies;
        }
    }

    private static final class Req {
        String method;
        final Map<String, String> params = new HashMap<>(), oauth = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JSONObject json;
        User user;

        String str(String k) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        long lng(String k, long def) {
            String v = str(k);
            try {
                return v == null ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, 44, k + " parameter is invalid.");
            }
        }

        int num(String k, int def, int max) {
            return (int) Math.max(1, Math.min(max, lng(k, def)));
        }

        boolean bool(String k, boolean def) {
            String v = str(k);
            return v == null ? def : v.equals("true") || v.equals("1") || v.equals("t");
        }
    }

    private TwitterApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        model = new StubModel(base);
        json = new StubJson(model);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static TwitterApiStub start() {
        return start(0);
    }

    public static TwitterApiStub start(int port) {
        try {
            return new TwitterApiStub(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:PORT/"; the REST, stream and upload base is baseUrl() + "1.1/". */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        for (Stream s : streams) s.queue.offer(STOP);
        server.stop(0);
        pool.shutdownNow();
    }

    /** Points twitter4j's own settings (system properties, read by every new ConfigurationBuilder) at this server. */
    public TwitterApiStub useSystemProperties() {
        setSystemProperties(base);
        return this;
    }

    private static final String[] URL_KEYS = {"restBaseURL", "streamBaseURL", "userStreamBaseURL", "siteStreamBaseURL",
            "uploadBaseURL", "oauth.requestTokenURL", "oauth.authorizationURL", "oauth.accessTokenURL",
            "oauth.authenticationURL", "oauth2.tokenURL", "oauth2.invalidateTokenURL"};
    private static final String[] URL_PATHS = {"1.1/", "1.1/", "1.1/", "1.1/", "1.1/", "oauth/request_token",
            "oauth/authorize", "oauth/access_token", "oauth/authenticate", "oauth2/token", "oauth2/invalidate_token"};

    /**
     * Sets twitter4j.restBaseURL, .streamBaseURL, .userStreamBaseURL, .siteStreamBaseURL, .oauth.*URL and .oauth2.*URL
     * to the server at baseUrl. twitter4j 4.0.7 reads no property for the upload host: twitter4j.uploadBaseURL is
     * set too, for a configuration that copies it into ConfigurationBuilder.setUploadBaseURL (see configure).
     */
    public static void setSystemProperties(String baseUrl) {
        for (int i = 0; i < URL_KEYS.length; i++) System.setProperty("twitter4j." + URL_KEYS[i], baseUrl + URL_PATHS[i]);
    }

    public static void clearSystemProperties() {
        for (String k : URL_KEYS) System.clearProperty("twitter4j." + k);
    }

    /** Sets every base URL of the builder, the upload one included, to this server. */
    public ConfigurationBuilder configure(ConfigurationBuilder cb) {
        String api = base + "1.1/";
        return cb.setRestBaseURL(api).setStreamBaseURL(api).setUserStreamBaseURL(api).setSiteStreamBaseURL(api)
                .setUploadBaseURL(api).setOAuthRequestTokenURL(base + URL_PATHS[5]).setOAuthAuthorizationURL(base + URL_PATHS[6])
                .setOAuthAccessTokenURL(base + URL_PATHS[7]).setOAuthAuthenticationURL(base + URL_PATHS[8])
                .setOAuth2TokenURL(base + URL_PATHS[9]).setOAuth2InvalidateTokenURL(base + URL_PATHS[10]);
    }

    // ---- seeding, in-process (the admin endpoints do the same over HTTP)

    /** Creates the user (or returns the existing one's id). */
    public long createUser(String screenName, String name) {
        synchronized (model) {
            return model.createUser(screenName, name).id;
        }
    }

    public long tweet(String screenName, String text) {
        return reply(screenName, text, -1);
    }

    public long reply(String screenName, String text, long inReplyToStatusId) {
        synchronized (model) {
            Tweet t = model.post(model.needUser(screenName), text, inReplyToStatusId, Collections.<Long>emptyList(), null, SOURCE);
            push(t);
            return t.id;
        }
    }

    public long retweet(String screenName, long statusId) {
        synchronized (model) {
            Tweet t = model.retweet(model.needUser(screenName), statusId);
            push(t);
            return t.id;
        }
    }

    public void favorite(String screenName, long statusId) {
        synchronized (model) {
            model.favorite(model.needUser(screenName), statusId);
        }
    }

    public void follow(String screenName, String targetScreenName) {
        synchronized (model) {
            model.follow(model.needUser(screenName), model.needUser(targetScreenName));
        }
    }

    public long sendDirectMessage(String fromScreenName, String toScreenName, String text) {
        synchronized (model) {
            Dm d = model.sendDm(model.needUser(fromScreenName), model.needUser(toScreenName), text, -1);
            push(d);
            return d.id;
        }
    }

    /** An access token and secret signed in as the user (created when absent), as oauth/access_token gives them. */
    public String[] accessToken(String screenName) {
        synchronized (model) {
            User u = model.createUser(screenName, null);
            String token = u.id + "-" + random(20);
            tokens.put(token, u.id);
            return new String[]{token, random(20)};
        }
    }

    private static String random(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(Character.forDigit(RANDOM.nextInt(36), 36));
        return s.toString();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/1.1/user.json")) {
                stream(ex, r);
            } else if (path.startsWith("/1.1/")) {
                api(ex, r, path.substring(5).replaceAll("\\.json$", ""));
            } else if (path.startsWith("/oauth/") || path.startsWith("/oauth2/")) {
                oauth(ex, r, path.substring(1));
            } else if (path.startsWith("/admin/")) {
                send(ex, 200, "application/json", admin(r, path.substring(7)).toString(), null);
            } else {
                image(ex, path);
            }
        } catch (ApiError e) {
            send(ex, e.status, "application/json", error(e.code, e.getMessage()), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", error(131, "Internal error: " + e), null);
        } finally {
            ex.close();
        }
    }

    private static String error(int code, String message) {
        return o("errors", new JSONArray().put(o("code", code, "message", message))).toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body, long[] rate) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (rate != null) {
            ex.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(rate[0]));
            ex.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(rate[1]));
            ex.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(rate[2]));
        }
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        form(ex.getRequestURI().getRawQuery(), r.params);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String kv : auth.substring(6).split(",")) {
                String[] p = kv.trim().split("=", 2);
                if (p.length == 2) r.oauth.put(p[0], decode(p[1].replaceAll("^\"|\"$", "")));
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = read(ex.getRequestBody());
        if (type == null || body.length == 0) return r;
        if (type.startsWith("application/json")) {
            r.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            into.put(decode(p[0]), p.length > 1 ? decode(p[1]) : "");
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, Math.max(0, headEnd - start), StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) r.files.put(name, content);
            else r.params.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    private User auth(Req r) {
        String token = r.oauth.get("oauth_token");
        if (token == null) throw new ApiError(400, 215, "Bad Authentication data.");
        Long id = tokens.get(token);
        if (id == null || !model.users.containsKey(id)) throw new ApiError(401, 89, "Invalid or expired token.");
        return model.users.get(id);
    }

    // ---- OAuth 1.0a sign-in stand-in (signatures are not checked)

    private void oauth(HttpExchange ex, Req r, String path) throws IOException {
        String form = "application/x-www-form-urlencoded";
        synchronized (model) {
            if (path.equals("oauth/request_token")) {
                String token = random(27), callback = r.params.containsKey("oauth_callback") ? r.params.get("oauth_callback") : r.oauth.get("oauth_callback");
                requestTokens.put(token, new String[]{callback, null, null});
                send(ex, 200, form, "oauth_token=" + token + "&oauth_token_secret=" + random(32) + "&oauth_callback_confirmed=true", null);
            } else if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
                String token = r.str("oauth_token");
                String[] rt = requestTokens.get(token);
                if (rt == null) throw new ApiError(401, 89, "Invalid request token.");
                String sn = r.str("screen_name") != null ? r.str("screen_name") : DEFAULT_SCREEN_NAME;
                rt[1] = random(32);
                rt[2] = String.valueOf(model.createUser(sn, null).id);
                if (rt[0] == null || rt[0].equals("oob")) {
                    send(ex, 200, "text/html", "<html><body>PIN: <code>" + rt[1] + "</code></body></html>", null);
                } else {
                    ex.getResponseHeaders().set("Location", rt[0] + (rt[0].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + rt[1]);
                    send(ex, 302, null, "", null);
                }
            } else if (path.equals("oauth/access_token")) {
                User u;
                if (r.str("x_auth_username") != null) {
                    u = model.createUser(r.str("x_auth_username"), null);
                } else {
                    String[] rt = requestTokens.get(r.oauth.get("oauth_token"));
                    String verifier = r.params.containsKey("oauth_verifier") ? r.params.get("oauth_verifier") : r.oauth.get("oauth_verifier");
                    if (rt == null || rt[1] == null || !rt[1].equals(verifier)) throw new ApiError(401, 89, "Invalid request token or verifier.");
                    requestTokens.remove(r.oauth.get("oauth_token"));
                    u = model.users.get(Long.parseLong(rt[2]));
                }
                String token = u.id + "-" + random(40);
                tokens.put(token, u.id);
                send(ex, 200, form, "oauth_token=" + token + "&oauth_token_secret=" + random(45) + "&user_id=" + u.id
                        + "&screen_name=" + u.screenName, null);
            } else if (path.equals("oauth2/token")) {
                send(ex, 200, "application/json", o("token_type", "bearer", "access_token", random(100)).toString(), null);
            } else {
                send(ex, 200, "application/json", o("access_token", r.str("access_token")).toString(), null);
            }
        }
    }

    // ---- admin: POST /admin/user|tweet|follow|dm|retweet|favorite|token?screen_name=...

    private Object admin(Req r, String what) {
        synchronized (model) {
            String sn = r.str("screen_name");
            switch (what) {
                case "user":
                    User nu = model.createUser(sn, r.str("name"));
                    if (r.str("location") != null) nu.location = r.str("location");
                    if (r.str("description") != null) nu.description = r.str("description");
                    return json.user(nu, null, true);
                case "tweet":
                    return json.status(model.tweets.get(reply(sn, r.str("text"), r.lng("in_reply_to_status_id", -1))), null);
                case "retweet":
                    return json.status(model.tweets.get(retweet(sn, r.lng("id", -1))), null);
                case "favorite":
                    favorite(sn, r.lng("id", -1));
                    return json.status(model.tweets.get(r.lng("id", -1)), model.user(sn));
                case "follow":
                    follow(sn, r.str("target"));
                    return json.relationship(model.needUser(sn), model.needUser(r.str("target")));
                case "dm":
                    return json.dmEvent(model.dms.get(sendDirectMessage(sn, r.str("to"), r.str("text"))));
                case "token":
                    String[] t = accessToken(sn);
                    return o("oauth_token", t[0], "oauth_token_secret", t[1], "user_id", model.user(sn).id, "screen_name", model.user(sn).screenName);
                default:
                    throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
        }
    }

    // ---- images: placeholders, uploaded media, profile images and banners

    private void image(HttpExchange ex, String path) throws IOException {
        String[] s = path.substring(1).split("/");
        byte[] data = null;
        synchronized (model) {
            if (s.length < 2 || !s[1].matches("\\d+.*")) {
                data = null;
            } else if (s[0].equals("media") || s[0].equals("p")) {
                long id = Long.parseLong(s[1].replaceAll("[.:].*", ""));
                Media md = model.media.get(id);
                if (md == null && s[0].equals("p")) {
                    Tweet t = model.tweets.get(id);
                    Dm d = model.dms.get(id);
                    md = model.media.get(t != null && !t.media.isEmpty() ? t.media.get(0) : d != null ? d.mediaId : -1);
                }
                data = md == null ? null : md.type.startsWith("video/") && s[1].endsWith(".png") ? StubImages.png(color(md.id), 160, 90) : md.data;
            } else if (s.length >= 3 && s[0].equals("profile_images") && model.users.containsKey(Long.parseLong(s[1]))) {
                User u = model.users.get(Long.parseLong(s[1]));
                int size = s[2].contains("_normal") ? 48 : s[2].contains("_bigger") ? 73 : s[2].contains("_mini") ? 24 : 400;
                data = u.imageMedia != -1 ? model.media.get(u.imageMedia).data : StubImages.png(color(u.id), size, size);
            } else if (s.length >= 3 && s[0].equals("profile_banners") && model.users.containsKey(Long.parseLong(s[1]))) {
                User u = model.users.get(Long.parseLong(s[1]));
                data = u.bannerMedia == -1 ? null : model.media.get(u.bannerMedia).data;
            }
        }
        if (data == null) throw new ApiError(404, 34, "Sorry, that page does not exist.");
        ex.getResponseHeaders().set("Content-Type", StubImages.type(data));
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    private static int color(long id) {
        int[] palette = {0x4a90d9, 0xd9734a, 0x5cb85c, 0x9b59b6, 0xe6b422, 0x1abc9c, 0xc0392b, 0x7f8c8d};
        return palette[(int) (id % palette.length)];
    }

    // ---- user stream

    private void stream(HttpExchange ex, Req r) throws IOException {
        Stream s;
        String friends;
        synchronized (model) {
            User me = auth(r);
            s = new Stream(me.id, !"user".equals(r.str("with")), "all".equals(r.str("replies")));
            if (r.str("track") != null) for (String t : r.str("track").split(",")) s.track.add(t.trim().toLowerCase(Locale.ROOT));
            friends = o("friends", StubJson.ids(me.following)).toString();
            streams.add(s);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (String line = friends; !STOP.equals(line); line = s.queue.poll(10, TimeUnit.SECONDS)) {
                out.write(((line == null ? "" : line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        } finally {
            streams.remove(s);
        }
    }

    private boolean delivers(Stream s, Tweet t) {
        User v = model.users.get(s.userId);
        if (v == null || !model.visible(v, t)) return false;
        if (t.userId == v.id || model.mentions(v, t) || model.original(t).userId == v.id) return true;
        String text = t.text.toLowerCase(Locale.ROOT);
        for (String w : s.track) if (!w.isEmpty() && text.contains(w)) return true;
        if (!s.followings || !v.following.contains(t.userId) || (t.retweetOf != -1 && v.noRetweets.contains(t.userId))) return false;
        return t.replyToUser == -1 || s.allReplies || t.replyToUser == t.userId || t.replyToUser == v.id || v.following.contains(t.replyToUser);
    }

    private void push(Tweet t) {
        for (Stream s : streams) if (delivers(s, t)) s.queue.offer(json.status(t, model.users.get(s.userId)).toString());
    }

    private void push(Dm d) {
        for (Stream s : streams) if (s.userId == d.sender || s.userId == d.recipient) s.queue.offer(o("direct_message", json.dmEvent(d)).toString());
    }

    private void pushDelete(Tweet t) {
        String line = o("delete", o("status", o("id", t.id, "id_str", String.valueOf(t.id), "user_id", t.userId,
                "user_id_str", String.valueOf(t.userId)))).toString();
        for (Stream s : streams) if (s.userId == t.userId || model.users.get(s.userId).following.contains(t.userId)) s.queue.offer(line);
    }

    // ---- REST v1.1

    private static final Set<String> ID_PATHS = new HashSet<>(Arrays.asList("statuses/show", "statuses/destroy",
            "statuses/retweet", "statuses/unretweet", "statuses/retweets", "saved_searches/destroy", "saved_searches/show"));

    private void api(HttpExchange ex, Req r, String path) throws IOException {
        String[] seg = path.split("/");
        if (seg.length == 3 && seg[2].matches("\\d+") && ID_PATHS.contains(seg[0] + "/" + seg[1])) {
            r.params.put("id", seg[2]);
            path = seg[0] + "/" + seg[1];
        }
        try {
            Thread.sleep(LATENCY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String body;
        long[] rate;
        synchronized (model) {
            r.user = auth(r);
            String resource = "/" + path + (ID_PATHS.contains(path) || path.equals("users/show") ? "/:id" : "");
            rate = StubModel.LIMITS.containsKey(resource) ? model.hit(r.user, resource, !path.equals("application/rate_limit_status")) : null;
            Object result = rest(r, path);
            body = result == null ? "" : result.toString();
        }
        send(ex, body.isEmpty() ? ("DELETE".equals(r.method) ? 204 : 200) : 200, "application/json", body, rate);
    }

    private User target(Req r, String idKey, String nameKey, boolean required) {
        if (r.str(idKey) != null) return model.needUser(r.lng(idKey, -1));
        if (r.str(nameKey) != null) return model.needUser(r.str(nameKey));
        if (required) throw new ApiError(400, 38, idKey + " or " + nameKey + " parameter is missing.");
        return r.user;
    }

    private UList list(Req r) {
        if (r.str("list_id") != null) return model.needList(r.user, r.lng("list_id", -1));
        return model.list(r.user, target(r, "owner_id", "owner_screen_name", true), r.str("slug"));
    }

    private List<Tweet> page(Req r, Predicate<Tweet> f, int def, int max) {
        return model.timeline(f, r.lng("since_id", -1), r.lng("max_id", -1), r.num("count", def, max), (int) r.lng("page", 1));
    }

    private static List<Long> idList(String s) {
        List<Long> out = new ArrayList<>();
        if (s != null) for (String p : s.split(",")) if (!p.trim().isEmpty()) out.add(Long.parseLong(p.trim()));
        return out;
    }

    private List<User> usersOf(Collection<Long> ids, boolean newestFirst) {
        List<User> out = new ArrayList<>();
        for (long id : ids) out.add(model.users.get(id));
        if (newestFirst) Collections.reverse(out);
        return out;
    }

    private static <T> List<T> reversed(Collection<T> c) {
        List<T> l = new ArrayList<>(c);
        Collections.reverse(l);
        return l;
    }

    private JSONObject usersPage(Req r, List<User> us, int def) {
        boolean withStatus = !r.bool("skip_status", false);
        return StubJson.cursored("users", us, r.lng("cursor", -1), r.num("count", def, 200), p -> json.users(p, r.user, withStatus));
    }

    private JSONObject idsPage(Req r, Collection<Long> ids) {
        return StubJson.cursored("ids", reversed(ids), r.lng("cursor", -1), r.num("count", 5000, 5000), StubJson::ids);
    }

    private JSONObject listsPage(Req r, List<UList> ls) {
        return StubJson.cursored("lists", ls, r.lng("cursor", -1), r.num("count", 20, 1000), p -> json.lists(p, r.user));
    }

    private List<UList> lists(Predicate<UList> f) {
        List<UList> out = new ArrayList<>();
        for (UList l : model.lists.values()) if (f.test(l)) out.add(l);
        return out;
    }

    private Object rest(Req r, String path) {
        User me = r.user;
        switch (path) {
            // timelines
            case "statuses/home_timeline":
                return json.statuses(page(r, t -> model.inHome(me, t) && (!r.bool("exclude_replies", false) || t.replyTo == -1), 20, 200), me);
            case "statuses/user_timeline": {
                User u = target(r, "user_id", "screen_name", false);
                boolean rts = r.bool("include_rts", true), replies = !r.bool("exclude_replies", false);
                return json.statuses(page(r, t -> t.userId == u.id && (rts || t.retweetOf == -1) && (replies || t.replyTo == -1), 20, 200), me);
            }
            case "statuses/mentions_timeline":
                return json.statuses(page(r, t -> model.mentions(me, t), 20, 200), me);
            case "statuses/retweets_of_me":
                return json.statuses(page(r, t -> t.userId == me.id && t.retweetOf == -1 && !t.retweets.isEmpty(), 20, 100), me);
            case "lists/statuses": {
                UList l = list(r);
                boolean rts = r.bool("include_rts", true);
                return json.statuses(page(r, t -> l.members.contains(t.userId) && (rts || t.retweetOf == -1) && model.visible(me, t), 20, 200), me);
            }
            case "favorites/list": {
                User u = target(r, "user_id", "screen_name", false);
                long since = r.lng("since_id", -1), max = r.lng("max_id", -1);
                List<Tweet> out = new ArrayList<>();
                for (long id : reversed(u.favorites))
                    if ((since < 0 || id > since) && (max < 0 || id <= max) && out.size() < r.num("count", 20, 200)) out.add(model.tweets.get(id));
                return json.statuses(out, me);
            }
            // tweets
            case "statuses/show":
                return json.status(model.needTweet(r.lng("id", -1)), me);
            case "statuses/lookup": {
                List<Tweet> out = new ArrayList<>();
                for (long id : idList(r.str("id"))) if (model.tweets.containsKey(id)) out.add(model.tweets.get(id));
                return json.statuses(out, me);
            }
            case "statuses/update":
            case "statuses/update_with_media": {
                List<Long> media = idList(r.str("media_ids"));
                byte[] file = r.files.containsKey("media[]") ? r.files.get("media[]") : r.files.get("media");
                if (file != null) media.add(upload(me, file).id);
                Tweet t = model.post(me, r.params.get("status"), r.lng("in_reply_to_status_id", -1), media, r.str("attachment_url"), SOURCE);
                push(t);
                return json.status(t, me);
            }
            case "statuses/destroy": {
                Tweet t = model.needTweet(r.lng("id", -1));
                if (t.userId != me.id) throw new ApiError(403, 183, "You may not delete another user's status.");
                JSONObject out = json.status(t, me);
                for (Tweet d : model.delete(t)) pushDelete(d);
                return out;
            }
            case "statuses/retweet": {
                Tweet t = model.retweet(me, r.lng("id", -1));
                push(t);
                return json.status(t, me);
            }
            case "statuses/unretweet": {
                Tweet o = model.original(model.needTweet(r.lng("id", -1)));
                Long mine = model.retweetBy(o, me.id);
                if (mine != null) for (Tweet d : model.delete(model.tweets.get(mine))) pushDelete(d);
                return json.status(o, me);
            }
            case "statuses/retweets": {
                List<Tweet> out = new ArrayList<>();
                for (long id : reversed(model.original(model.needTweet(r.lng("id", -1))).retweets))
                    if (out.size() < r.num("count", 100, 100)) out.add(model.tweets.get(id));
                return json.statuses(out, me);
            }
            case "statuses/retweeters/ids": {
                List<Long> ids = new ArrayList<>();
                for (long id : model.original(model.needTweet(r.lng("id", -1))).retweets) ids.add(model.tweets.get(id).userId);
                return idsPage(r, ids);
            }
            case "favorites/create":
                return json.status(model.favorite(me, r.lng("id", -1)), me);
            case "favorites/destroy":
                return json.status(model.unfavorite(me, r.lng("id", -1)), me);
            case "media/upload": {
                byte[] file = r.files.get("media");
                if (file == null && r.str("media_data") != null) file = Base64.getMimeDecoder().decode(r.str("media_data"));
                if (file == null) throw new ApiError(400, 38, "media parameter is missing.");
                Media md = upload(me, file);
                return o("media_id", md.id, "media_id_string", String.valueOf(md.id), "size", md.data.length,
                        "expires_after_secs", 86400, "image", o("image_type", md.type, "w", md.w, "h", md.h));
            }
            // search
            case "search/tweets": {
                String q = r.str("q");
                if (q == null) throw new ApiError(400, 25, "Query parameters are missing.");
                Predicate<Tweet> f = model.query(me, q);
                long until = r.str("until") == null ? Long.MAX_VALUE : StubModel.dayStart(r.str("until")) + StubModel.DAY;
                int count = r.num("count", 15, 100);
                List<Tweet> found = model.timeline(t -> t.createdAt < until && f.test(t), r.lng("since_id", -1), r.lng("max_id", -1), count + 1, 1);
                boolean more = found.size() > count;
                if (more) found = found.subList(0, count);
                long maxId = found.isEmpty() ? r.lng("max_id", 0) : found.get(0).id;
                String tail = "&q=" + StubJson.enc(q) + "&count=" + count + "&include_entities=1";
                JSONObject meta = o("completed_in", 0.001, "max_id", maxId, "max_id_str", String.valueOf(maxId),
                        "query", StubJson.enc(q), "refresh_url", "?since_id=" + maxId + tail, "count", count,
                        "since_id", r.lng("since_id", 0), "since_id_str", String.valueOf(r.lng("since_id", 0)));
                if (more) meta.put("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + tail);
                return o("statuses", json.statuses(found, me), "search_metadata", meta);
            }
            // direct messages
            case "direct_messages/events/list": {
                int count = r.num("count", 20, 50);
                long cursor = r.lng("cursor", Long.MAX_VALUE);
                List<Dm> out = new ArrayList<>();
                Dm next = null;
                for (Dm d : model.dms.headMap(cursor, true).descendingMap().values()) {
                    if (d.createdAt < System.currentTimeMillis() - 30 * StubModel.DAY) break;
                    if (d.sender != me.id && d.recipient != me.id) continue;
                    if (out.size() == count) {
                        next = d;
                        break;
                    }
                    out.add(d);
                }
                JSONArray events = new JSONArray();
                for (Dm d : out) events.put(json.dmEvent(d));
                JSONObject res = o("events", events);
                if (next != null) res.put("next_cursor", String.valueOf(next.id));
                return res;
            }
            case "direct_messages/events/show":
                return o("event", json.dmEvent(model.needDm(me, r.lng("id", -1))));
            case "direct_messages/events/new": {
                JSONObject mc = r.json == null ? null : r.json.getJSONObject("event").getJSONObject("message_create");
                if (mc == null) throw new ApiError(400, 214, "event: missing");
                JSONObject data = mc.getJSONObject("message_data");
                long mediaId = data.has("attachment") ? data.getJSONObject("attachment").getJSONObject("media").getLong("id") : -1;
                User to = model.needUser(mc.getJSONObject("target").getLong("recipient_id"));
                Dm d = model.sendDm(me, to, data.optString("text"), mediaId);
                push(d);
                return o("event", json.dmEvent(d));
            }
            case "direct_messages/events/destroy":
                model.dms.remove(model.needDm(me, r.lng("id", -1)).id);
                return null;
            // users and account
            case "users/show":
                return json.user(target(r, "user_id", "screen_name", true), me, true);
            case "users/lookup": {
                Set<User> out = new LinkedHashSet<>();
                for (long id : idList(r.str("user_id"))) if (model.users.containsKey(id)) out.add(model.users.get(id));
                if (r.str("screen_name") != null) for (String sn : r.str("screen_name").split(",")) if (model.user(sn.trim()) != null) out.add(model.user(sn.trim()));
                if (out.isEmpty()) throw new ApiError(404, 17, "No user matches for specified terms.");
                return json.users(out, me, true);
            }
            case "users/search": {
                List<User> found = model.searchUsers(r.str("q"));
                int per = r.num("per_page", 20, 20), from = (int) Math.min(found.size(), (Math.max(1, r.lng("page", 1)) - 1) * per);
                return json.users(found.subList(from, Math.min(found.size(), from + per)), me, true);
            }
            case "users/report_spam": {
                User u = target(r, "user_id", "screen_name", true);
                if (r.bool("perform_block", true)) model.block(me, u);
                return json.user(u, me, false);
            }
            case "account/verify_credentials":
                return json.user(me, me, !r.bool("skip_status", false));
            case "account/update_profile":
                if (r.params.containsKey("name")) me.name = r.params.get("name");
                if (r.params.containsKey("url")) me.url = r.params.get("url");
                if (r.params.containsKey("location")) me.location = r.params.get("location");
                if (r.params.containsKey("description")) me.description = r.params.get("description");
                return json.user(me, me, true);
            case "account/update_profile_image": {
                if (!r.files.containsKey("image")) throw new ApiError(400, 38, "image parameter is missing.");
                me.imageMedia = upload(me, r.files.get("image")).id;
                me.imageVersion++;
                return json.user(me, me, true);
            }
            case "account/update_profile_banner":
                if (!r.files.containsKey("banner")) throw new ApiError(400, 38, "banner parameter is missing.");
                me.bannerMedia = upload(me, r.files.get("banner")).id;
                me.bannerVersion++;
                return null;
            case "account/remove_profile_banner":
                me.bannerMedia = -1;
                return null;
            // friends, followers, blocks
            case "friends/ids":
                return idsPage(r, target(r, "user_id", "screen_name", false).following);
            case "followers/ids":
                return idsPage(r, target(r, "user_id", "screen_name", false).followers);
            case "friends/list":
                return usersPage(r, usersOf(target(r, "user_id", "screen_name", false).following, true), 20);
            case "followers/list":
                return usersPage(r, usersOf(target(r, "user_id", "screen_name", false).followers, true), 20);
            case "friendships/no_retweets/ids":
                return StubJson.ids(me.noRetweets);
            case "friendships/create": {
                User u = target(r, "user_id", "screen_name", true);
                model.follow(me, u);
                if (r.bool("follow", false)) me.notifications.add(u.id);
                return json.user(u, me, false);
            }
            case "friendships/destroy": {
                User u = target(r, "user_id", "screen_name", true);
                model.unfollow(me, u);
                return json.user(u, me, false);
            }
            case "friendships/show": {
                User s = target(r, "source_id", "source_screen_name", false);
                return json.relationship(s, target(r, "target_id", "target_screen_name", true));
            }
            case "friendships/update": {
                User u = target(r, "user_id", "screen_name", true);
                if (r.str("retweets") != null && !r.bool("retweets", true)) me.noRetweets.add(u.id);
                else if (r.str("retweets") != null) me.noRetweets.remove(u.id);
                if (r.str("device") != null && r.bool("device", false)) me.notifications.add(u.id);
                else if (r.str("device") != null) me.notifications.remove(u.id);
                return json.relationship(me, u);
            }
            case "blocks/list":
                return usersPage(r, usersOf(me.blocking, true), 20);
            case "blocks/ids":
                return idsPage(r, me.blocking);
            case "blocks/create": {
                User u = target(r, "user_id", "screen_name", true);
                model.block(me, u);
                return json.user(u, me, false);
            }
            case "blocks/destroy": {
                User u = target(r, "user_id", "screen_name", true);
                me.blocking.remove(u.id);
                return json.user(u, me, false);
            }
            // lists
            case "lists/list": {
                User u = target(r, "user_id", "screen_name", false);
                List<UList> own = lists(l -> l.ownerId == u.id && (l.isPublic || u == me)), sub = lists(l -> l.ownerId != u.id && l.subscribers.contains(u.id) && (l.isPublic || l.ownerId == me.id));
                List<UList> all = new ArrayList<>(r.bool("reverse", false) ? sub : own);
                all.addAll(r.bool("reverse", false) ? own : sub);
                return json.lists(all.size() > 100 ? all.subList(0, 100) : all, me);
            }
            case "lists/ownerships": {
                User u = target(r, "user_id", "screen_name", false);
                return listsPage(r, lists(l -> l.ownerId == u.id && (l.isPublic || u == me)));
            }
            case "lists/subscriptions": {
                User u = target(r, "user_id", "screen_name", false);
                return listsPage(r, lists(l -> l.subscribers.contains(u.id) && (l.isPublic || l.ownerId == me.id)));
            }
            case "lists/memberships": {
                User u = target(r, "user_id", "screen_name", false);
                boolean owned = r.bool("filter_to_owned_lists", false);
                return listsPage(r, lists(l -> l.members.contains(u.id) && (owned ? l.ownerId == me.id : l.isPublic || l.ownerId == me.id)));
            }
            case "lists/show":
                return json.list(list(r), me);
            case "lists/create":
                return json.list(model.createList(me, r.str("name"), !"private".equals(r.str("mode")), r.params.get("description")), me);
            case "lists/update": {
                UList l = model.ownList(me, list(r));
                if (r.str("name") != null) model.rename(l, r.str("name"));
                if (r.str("mode") != null) l.isPublic = !"private".equals(r.str("mode"));
                if (r.params.containsKey("description")) l.description = r.params.get("description");
                return json.list(l, me);
            }
            case "lists/destroy": {
                UList l = model.ownList(me, list(r));
                model.lists.remove(l.id);
                return json.list(l, me);
            }
            case "lists/members":
                return usersPage(r, usersOf(list(r).members, true), 20);
            case "lists/subscribers":
                return usersPage(r, usersOf(list(r).subscribers, true), 20);
            case "lists/members/show":
            case "lists/subscribers/show": {
                UList l = list(r);
                User u = target(r, "user_id", "screen_name", true);
                if (!(path.startsWith("lists/members") ? l.members : l.subscribers).contains(u.id))
                    throw new ApiError(404, 109, "The specified user is not a member of this list.");
                return json.user(u, me, true);
            }
            case "lists/members/create":
            case "lists/members/create_all":
            case "lists/members/destroy":
            case "lists/members/destroy_all": {
                UList l = model.ownList(me, list(r));
                List<User> us = new ArrayList<>();
                for (long id : idList(r.str("user_id"))) us.add(model.needUser(id));
                if (r.str("screen_name") != null) for (String sn : r.str("screen_name").split(",")) us.add(model.needUser(sn.trim()));
                for (User u : us) {
                    if (path.contains("create")) l.members.add(u.id);
                    else l.members.remove(u.id);
                }
                return json.list(l, me);
            }
            case "lists/subscribers/create": {
                UList l = list(r);
                l.subscribers.add(me.id);
                return json.list(l, me);
            }
            case "lists/subscribers/destroy": {
                UList l = list(r);
                l.subscribers.remove(me.id);
                return json.list(l, me);
            }
            // saved searches
            case "saved_searches/list": {
                JSONArray a = new JSONArray();
                for (Saved s : model.saved.values()) if (s.userId == me.id) a.put(StubJson.saved(s));
                return a;
            }
            case "saved_searches/create": {
                if (r.str("query") == null) throw new ApiError(400, 38, "query parameter is missing.");
                for (Saved s : model.saved.values())
                    if (s.userId == me.id && s.query.equals(r.str("query"))) throw new ApiError(403, 172, "You have already saved this search.");
                Saved s = new Saved(model.newId(), me.id, r.str("query"));
                model.saved.put(s.id, s);
                return StubJson.saved(s);
            }
            case "saved_searches/show":
            case "saved_searches/destroy": {
                Saved s = model.saved.get(r.lng("id", -1));
                if (s == null || s.userId != me.id) throw new ApiError(404, 34, "Sorry, that page does not exist.");
                if (path.endsWith("destroy")) model.saved.remove(s.id);
                return StubJson.saved(s);
            }
            // trends
            case "trends/place": {
                int woeid = (int) r.lng("id", 1);
                JSONArray trends = new JSONArray();
                for (Map.Entry<String, Integer> e : model.trends(woeid))
                    trends.put(o("name", e.getKey(), "url", "http://twitter.com/search?q=" + StubJson.enc(e.getKey()),
                            "promoted_content", null, "query", StubJson.enc(e.getKey()), "tweet_volume", e.getValue()));
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = f.format(new Date());
                Object[] p = StubModel.place(woeid);
                return new JSONArray().put(o("trends", trends, "as_of", now, "created_at", now,
                        "locations", new JSONArray().put(o("name", p[1], "woeid", p[0]))));
            }
            case "trends/available": {
                JSONArray a = new JSONArray();
                for (Object[] p : StubModel.PLACES) a.put(StubJson.location(p));
                return a;
            }
            case "trends/closest": {
                if (r.str("lat") == null || r.str("long") == null) throw new ApiError(400, 38, "lat/long parameter is missing.");
                return new JSONArray().put(StubJson.location(StubModel.closest(Double.parseDouble(r.str("lat")), Double.parseDouble(r.str("long")))));
            }
            case "application/rate_limit_status": {
                Set<String> families = r.str("resources") == null ? null : new HashSet<>(Arrays.asList(r.str("resources").split(",")));
                JSONObject resources = new JSONObject();
                for (String res : StubModel.LIMITS.keySet()) {
                    String fam = StubModel.family(res);
                    if (families != null && !families.contains(fam)) continue;
                    long[] l = model.hit(me, res, false);
                    if (!resources.has(fam)) resources.put(fam, new JSONObject());
                    resources.getJSONObject(fam).put(res, o("limit", l[0], "remaining", l[1], "reset", l[2]));
                }
                return o("rate_limit_context", o("access_token", r.oauth.get("oauth_token")), "resources", resources);
            }
            default:
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
    }

    private Media upload(User u, byte[] data) {
        Media md = new Media(model.newId(), u.id, data);
        model.media.put(md.id, md);
        return md;
    }

    /** Runs the server on its own: java -cp ... twitterapi.TwitterApiStub [port] [screen_name ...] (users to create). */
    public static void main(String[] args) throws InterruptedException {
        TwitterApiStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) s.createUser(args[i], null);
        System.out.println("Twitter API stand-in at " + s.baseUrl() + "; point twitter4j here with:");
        StringBuilder props = new StringBuilder();
        for (int i = 0; i < URL_KEYS.length; i++) props.append(" -Dtwitter4j.").append(URL_KEYS[i]).append('=').append(s.baseUrl()).append(URL_PATHS[i]);
        System.out.println(props.toString().trim());
        Thread.currentThread().join();
    }
}
