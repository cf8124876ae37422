/*
 * Represents one pane as a PaneType plus a map of string parameters. The title, icon, cache file
 * name and tab key are all derived from those two things. toJsonText and fromJson convert a pane
 * to and from an object of the form {"type": name, "param": {key: value}}. The parameter map stays
 * null until setParam or fromJson creates it, and every reader treats null as "no parameters".
 * equals compares the type and the parameters but skips the color and startup keys, so two panes
 * differing only in those keys count as the same pane.
 */
package com.fennoria;

import android.content.Context;

import iconfont.EntypoIcon;
import iconfont.Icon;
import iconfont.IconicIcon;
import com.fennoria.util.AccountUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.quasatro.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ページ情報。
 */
public class PaneInfo {
    /**
     * toJsonText stores the constant names as they are, and fromJson reads them back with valueOf,
     * so renaming a constant makes saved panes of that type load as TIMELINE.
     */
    public enum PaneType {
        INVALID, // 無効値
        TREND, // トレンド
        SEARCH, // 検索
        PROFILE, // プロフィール
        TIMELINE, // タイムライン
        REPLY, // リプライ
        MYTWEET, // 自分のつぶやき
        LIST, // リスト
        FAVORITE, // ふぁぼ
        CONVERSATION, // 会話
        DM, // 受信DM
        SENT_DM,// 送信DM
        DM_THREAD_LIST,// DMスレッド一覧
        DM_THREAD,// DMスレッド
        LISTS, // 自分が所有するリストの一覧
        LISTS_SUBSCRIPTIONS, // 購読しているリストの一覧
        FOLLOW, // follow
        FOLLOWER,// follower
        RT_USERS,// rt users
        BLOCKS, // blocks
        RT_OF_ME,// 自分の発言がRTされているのリスト
        LIST_MEMBER, // リストに紐づくユーザ一覧
        LIST_SUBSCRIBERS,// リストの購読者一覧
        SEARCH_USER, // ユーザ検索
        QUOTED_TWEETS, // 引用ツイート
        COLOR_LABEL_MEMBER, // カラーラベルに紐づくユーザ一覧
    }

    /**
     * fromJson relies on this TIMELINE default when the stored type is missing or unknown.
     */
    public PaneType type = PaneType.TIMELINE;
    /**
     * Null means no parameters; equals treats a null map and an empty one alike.
     */
    private HashMap<String, String> paramMap = null;

    public PaneInfo(PaneType type) {
        this.type = type;
    }

    /**
     * Never returns null: unreadable text yields a TIMELINE pane with no parameters, and each step
     * that fails simply keeps the defaults set so far.
     */
    public static PaneInfo fromJson(String jsonText) {
        PaneInfo info = new PaneInfo(PaneType.TIMELINE);

        try {
            JSONObject root = new JSONObject(jsonText);

            {
                String typeString = root.optString("type", null);
                if (typeString != null) {
                    try {
                        // An unknown name such as "FOO" throws IllegalArgumentException, which is
                        // caught here, so the type stays TIMELINE while the parameters are still
                        // read.
                        info.type = PaneType.valueOf(typeString);
                    } catch (RuntimeException e) {
                        DebugLog.logWarnWithException(e);
                    }
                }
            }

            JSONObject paramJsonObject = root.optJSONObject("param");

            // A missing "param" object leaves paramMap null, matching what toJsonText writes for a
            // pane that has no parameters.
            if (paramJsonObject != null) {
                info.paramMap = new HashMap<>();

                Iterator<String> iterator = paramJsonObject.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    // If a value cannot be read, the outer catch ends the loop, so keys read
                    // before it are kept and the rest are dropped.
                    final String value = paramJsonObject.getString(key);
                    info.paramMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            DebugLog.logErrorWithException(e);
        }

        return info;
    }

    public static String getMytweetTabKey(String screenName) {
        // For example, "alice" gives "mytweet_alice", and null gives the plain "mytweet" key used
        // for the default account's own tweets.
        return (screenName == null) ? "mytweet" : "mytweet_" + screenName;
    }

    public static boolean isFirstRTOnlyModeAvailable(PaneType paneType) {
        return (paneType == PaneType.SEARCH);
    }

    /** ユーザ一覧タイプか */
    public static boolean isUserListType(PaneType type) {
        switch (type) {
        case RT_USERS:
        case FOLLOW:
        case FOLLOWER:
        case LIST_MEMBER:
        case COLOR_LABEL_MEMBER:
        case BLOCKS:
        case SEARCH_USER:
        case LIST_SUBSCRIBERS:
            return true;
        default:
            return false;
        }
    }

    /** 最新のつぶやきを表示するタイプのユーザ一覧か */
    public static boolean isUserListTypeWithLatestTweet(PaneType type) {
        // Every user-list type except RT_USERS, so FOLLOW gives true and RT_USERS gives false.
        return (isUserListType(type) && type != PaneType.RT_USERS);
    }

    public void deleteParam(String key) {
        if (paramMap != null) {
            paramMap.remove(key);
        }
    }

    /**
     * Checks the type first, then compares the parameter maps key by key after dropping the keys
     * in ignoreList.
     */
    public boolean equals(PaneInfo target) {
        if (target == null) {
            return false;
        }

        if (type != target.type) {
            return false;
        }

        {
            // パラメータが完全に一致すれば OK
            if (paramMap == null && target.paramMap == null) {
                return true;
            }

            // An empty map replaces a missing one, so a pane with no map equals a pane whose map
            // holds only ignored keys.
            HashMap<String, String> map = paramMap != null ? paramMap : new HashMap<String, String>(0);
            HashMap<String, String> otherMap = target.paramMap != null ? target.paramMap : new HashMap<String, String>(0);

            HashSet<String> keys = new HashSet<String>(map.keySet());
            HashSet<String> otherKeys = new HashSet<String>(otherMap.keySet());

            if (true) {
                // 不要なkeyを除外
                final String[] ignoreList = {
                        "color", // タブ色
                        "STARTUP_PANE", // 起動時表示ページ
                };
                // For example, {"color":"5"} compared with no parameters leaves two empty key
                // sets, so the panes are equal.
                for (String ignoreKey : ignoreList) {
                    keys.remove(ignoreKey);
                    otherKeys.remove(ignoreKey);
                }
            }

            // Equal sizes plus the containment check below mean both key sets are identical.
            if (keys.size() != otherKeys.size()) {
                return false;
            }
            for (String key : keys) {
                if (!otherKeys.contains(key)) {
                    return false;
                }

                // A null value matches only another null value; a non-null value must equal the
                // other map's value by String.equals.
                if (map.get(key) == null && otherMap.get(key) != null) {
                    return false;
                }

                if (map.get(key) != null && !map.get(key).equals(otherMap.get(key))) {
                    return false;
                }
            }
        }

        return true;
    }

    public long getAccountId() {
        // Returns -1 when no account is pinned or the stored text is not a number.
        return getParamAsLong("account_id", -1L);
    }

    /** キャッシュファイル名 */
    public String getCacheFilename() {
        // Only types whose tweets are cached get a name, and the screen name keeps one user's
        // cache apart from another's; for example, FAVORITE with SCREEN_NAME "bob" gives
        // "favorite_bob.json", and without it gives "favorite_me.json".
        switch (type) {
        case TIMELINE:
            return "timeline.json";
        case REPLY:
            return "reply.json";
        case FAVORITE: {
            String name = getParam("SCREEN_NAME");
            return (name == null) ? "favorite_me.json" : "favorite_" + name + ".json";
        }
        case QUOTED_TWEETS: {
            String name = getParam("SCREEN_NAME");
            return "quoted_tweets_" + ((name == null) ? "me" : name) + ".json";
        }
        case MYTWEET: {
            String name = getParam("SCREEN_NAME");
            return (name == null) ? "user_me.json" : "user_" + name + ".json";
        }
        case LIST: {
            return "list_" + getParam("LIST_ID") + ".json";
        }
        case LISTS: {
            String name = getParam("SCREEN_NAME");
            return (name == null) ? "lists_me.json" : "lists_" + name + ".json";
        }
        case LISTS_SUBSCRIPTIONS: {
            String name = getParam("SCREEN_NAME");
            return (name == null) ? "lists_subscriptions_me.json" : "lists_subscriptions_" + name + ".json";
        }
        default:
            break;
        }

        // A null return means this pane type has no cache file.
        return null;
    }

    public int getColor() {
        // 0 when no color is stored or it does not parse.
        return getParamAsInt("color", 0);
    }

    /**
     * Builds the title from string resources plus parameters such as SCREEN_NAME, LIST_NAME, TITLE
     * or SEARCH_NAME, and returns "" when there is no Context.
     */
    public String getDefaultPageTitle(Context context) {
        if (context == null) {
            return "";
        }

        String ret = "";

        switch (this.type) {
        case TIMELINE:
        case MYTWEET:
        case LIST: {
            // The inner switch only picks the base title, so the three types can share the account
            // suffix added below.
            switch (this.type) {
            case TIMELINE:
                ret = context.getString(R.string.pane_name_timeline);
                break;

            case MYTWEET:
                String mytweetScreenName = getParam("SCREEN_NAME");
                if (mytweetScreenName == null)
                    ret = context.getString(R.string.pane_name_mytweet);
                else
                    ret = "@" + mytweetScreenName;
                break;

            case LIST:
                ret = getParam("LIST_NAME");
                break;
            default:
                break;
            }

            // アカウントごとの表示
            long accountId = this.getAccountId();
            // Adds the pinned account, giving for example the timeline title followed by
            // "[@alice]"; nothing is added if the id is -1 or no stored account matches it.
            if (accountId != -1L) {
                TPAccount info = AccountUtil.getAccountByUserId(context, accountId);
                if (info != null) {
                    ret += "[@" + info.screenName + "]";
                }
            }
        }
            break;

        case REPLY:
            ret = context.getString(R.string.pane_name_reply);
            break;
        case FAVORITE:
            // TPConfig.favOrLike chooses which resource id is used before the lookup.
            ret = context.getString(TPConfig.favOrLike(R.string.pane_name_favorite_favorite));
            break;
        case QUOTED_TWEETS: {
            String qtSn = getParam("SCREEN_NAME");
            if (qtSn == null) {
                ret = context.getString(R.string.pane_name_quoted_tweets);
            } else {
                ret = context.getString(R.string.pane_name_quoted_tweets) + "(@" + qtSn + ")";
            }
        }
            break;
        case RT_OF_ME:
            ret = context.getString(R.string.pane_name_rt_of_me);
            break;
        case DM_THREAD_LIST:
            ret = context.getString(R.string.pane_name_thread_list);
            break;
        case DM:
            ret = context.getString(R.string.pane_name_dm);
            break;
        case SENT_DM:
            ret = context.getString(R.string.pane_name_sent_dm);
            break;
        case LISTS:
            ret = context.getString(R.string.pane_name_lists);
            break;
        case LISTS_SUBSCRIPTIONS:
            ret = context.getString(R.string.pane_name_lists_subscriptions);
            break;
        case PROFILE:
            ret = context.getString(R.string.pane_name_profile);
            break;
        case TREND:
            ret = context.getString(R.string.pane_name_trend);
            break;
        case CONVERSATION:
            // A TITLE parameter takes priority over the generic conversation title.
            ret = getParam("TITLE");
            if (ret == null) {
                ret = context.getString(R.string.pane_name_conversation);
            }
            break;
        case RT_USERS:
            ret = context.getString(R.string.pane_name_rt_users);
            break;
        case FOLLOW: {
            String sn = getParam("SCREEN_NAME");
            if (sn != null) {
                // The screen name is passed as a format argument to the resource string.
                ret = context.getString(R.string.pane_name_follow, sn);
            } else {
                ret = context.getString(R.string.profile_follows);
            }
            break;
        }
        case FOLLOWER: {
            String sn = getParam("SCREEN_NAME");
            if (sn != null) {
                ret = context.getString(R.string.pane_name_follower, sn);
            } else {
                ret = context.getString(R.string.profile_followers);
            }
            break;
        }
        case LIST_MEMBER:
            ret = context.getString(R.string.pane_name_list_member);
            break;
        case COLOR_LABEL_MEMBER:
            ret = getParam("COLOR_NAME");
            break;
        case SEARCH: {
            String q = getParam("SEARCH_NAME");
            if (q != null) {
                ret = context.getString(R.string.pane_name_search) + "(" + q + ")";
            } else {
                ret = context.getString(R.string.pane_name_search);
            }
        }
            break;
        case BLOCKS:
            ret = context.getString(R.string.pane_name_blocks);
            break;
        case SEARCH_USER:
            ret = context.getString(R.string.pane_name_search_user);
            break;
        case DM_THREAD:
            ret = context.getString(R.string.pane_name_thread_list) + "(@" + getParam("SCREEN_NAME") + ")";
            break;
        case LIST_SUBSCRIBERS:
            ret = context.getString(R.string.pane_name_list_subscribers);
            break;
        default:
            ret = "";
        }

        return ret;
    }

    /**
     * Several types share one icon, for example the four DM-related types all use MAIL; any other
     * type gets DOC.
     */
    public Icon getIconId() {
        switch (this.type) {
        case TIMELINE:
            return EntypoIcon.HOME;
        case REPLY:
            return IconicIcon.AT;
        case FAVORITE:
            return TPConfig.getLikeIcon();
        case QUOTED_TWEETS:
            return EntypoIcon.COMMENT;
        case RT_OF_ME:
            return EntypoIcon.RETWEET;
        case MYTWEET:
            return EntypoIcon.USER;
        case LIST:
            return EntypoIcon.NUMBERED_LIST;
        case DM_THREAD_LIST:
            return EntypoIcon.MAIL;
        case DM:
            return EntypoIcon.MAIL;
        case SENT_DM:
            return EntypoIcon.MAIL;
        case LISTS:
            return EntypoIcon.NUMBERED_LIST;
        case LISTS_SUBSCRIPTIONS:
            return EntypoIcon.NUMBERED_LIST;
        case PROFILE:
            return EntypoIcon.USER;
        case TREND:
            return EntypoIcon.LINE_GRAPH;
        case CONVERSATION:
            return EntypoIcon.CHAT;
        case RT_USERS:
            return EntypoIcon.CHAT;
        case FOLLOW:
            return EntypoIcon.USERS;
        case FOLLOWER:
            return EntypoIcon.USERS;
        case LIST_MEMBER:
            return EntypoIcon.USERS;
        case COLOR_LABEL_MEMBER:
            return EntypoIcon.USERS;
        case SEARCH:
            return EntypoIcon.SEARCH;
        case BLOCKS:
            return EntypoIcon.BLOCK;
        case SEARCH_USER:
            return EntypoIcon.SEARCH;
        case DM_THREAD:
            return EntypoIcon.MAIL;
        case LIST_SUBSCRIBERS:
            return EntypoIcon.USERS;
        default:
            return EntypoIcon.DOC;
        }

    }

    public String getParam(String key) {
        // Null either when no map exists or when the key is absent.
        if (paramMap != null && paramMap.containsKey(key)) {
            return paramMap.get(key);
        }
        return null;
    }

    /**
     * A value that does not parse, such as "abc", is logged and defaultValue is returned, the same
     * as a missing key.
     */
    public int getParamAsInt(String key, int defaultValue) {
        String paramString = getParam(key);
        if (paramString != null) {
            try {
                return Integer.parseInt(paramString);
            } catch (NumberFormatException e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return defaultValue;
    }

    public long getParamAsLong(String key, long defaultValue) {
        String paramString = getParam(key);
        if (paramString != null) {
            try {
                return Long.parseLong(paramString);
            } catch (NumberFormatException e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return defaultValue;
    }

    /**
     * Returns the live internal map, or null, so changes made through it change this pane.
     */
    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * These keys match the cache file names without ".json"; for example, QUOTED_TWEETS with
     * SCREEN_NAME "bob" gives "quoted_tweets_bob". Types that are not listed return null.
     */
    public String getTabKey() {
        switch (type) {
        case TIMELINE:
            return "timeline";
        case REPLY:
            return "reply";
        case MYTWEET:
            return getMytweetTabKey(getParam("SCREEN_NAME"));
        case QUOTED_TWEETS: {
            String sn = getParam("SCREEN_NAME");
            return (sn == null) ? "quoted_tweets" : "quoted_tweets_" + sn;
        }
        case LIST:
            return "list_" + getParam("LIST_ID");
        case FAVORITE:
            String snFav = getParam("SCREEN_NAME");
            return (snFav == null) ? "favorite" : "favorite_" + snFav;
        case RT_OF_ME:
            return "rt_of_me";
        case DM_THREAD_LIST:
            return "dm_thread_list";
        case DM:
            return "dm";
        case SENT_DM:
            return "sent_dm";
        default:
            return null;
        }
    }

    /** 自動削除対象のタイプか? */
    public boolean isAutoDeleteType() {
        switch (type) {
        case MYTWEET:
            return true;

        default:
            return false;
        }
    }

    public boolean isDefaultAccountTimeline() {
        // True for a TIMELINE pane with no pinned account, including after removeAccountId.
        if (type == PaneType.TIMELINE && getAccountId() == -1L) {
            return true;
        }
        return false;
    }

    public boolean isStartupPane() {
        // Any stored integer other than -1 counts as enabled; a value that does not parse falls
        // back to -1 and counts as disabled.
        return (getParamAsInt("STARTUP_PANE", -1) != -1);
    }

    /** アカウント固定を解除 */
    public void removeAccountId() {
        if (paramMap != null) {
            paramMap.remove("account_id");
        }
    }

    /** アカウントの固定 */
    public void setAccountId(long accountId) {
        // Stored as decimal text, for example 12345 becomes "12345", which getAccountId parses
        // back.
        setParam("account_id", String.valueOf(accountId));
    }

    public void setParam(String key, String value) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        // Replaces any earlier value stored under the same key.
        paramMap.put(key, value);
    }

    public void setStartupPane(boolean enable) {
        if (enable) {
            setParam("STARTUP_PANE", "1"); // 1固定
        } else {
            // Removing the key rather than storing a value keeps isStartupPane false.
            deleteParam("STARTUP_PANE");
        }
    }

    /**
     * For example, a SEARCH pane with one parameter gives
     * {"type":"SEARCH","param":{"SEARCH_NAME":"x"}}.
     */
    public String toJsonText() {
        JSONObject root = new JSONObject();

        try {
            root.put("type", type.toString());

            // With no map, "param" is left out, and fromJson then restores a null map.
            if (paramMap != null) {
                JSONObject param = new JSONObject();
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    param.put(entry.getKey(), entry.getValue());

                }

                root.put("param", param);
            }
        } catch (JSONException e) {
            DebugLog.logErrorWithException(e);
        }

        return root.toString();
    }
}
