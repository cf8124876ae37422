/*
 * Builds HashtagEntity objects from a plain tag string and keeps a most-recent-first list of used
 * hashtags in SharedPreferences, stored as a JSON array under the key RecentHashtagsJsonArray.
 * updateRecentHashtags loads the list, moves or adds each given tag to the front, and saves it
 * back through saveHashtags.
 */
package com.fennoria.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.LinkedList;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.HashtagEntity;

public class HashTagUtil {
    /**
     * The entity spans the whole string and returns the string unchanged as its text; for "abc",
     * start is 0 and end is 3.
     */
    public static HashtagEntity createHashtagEntity(final String hashTagWithSharp) {
        return new HashtagEntity() {
            private static final long serialVersionUID = -3505599387160480255L;

            @Override
            public final int getEnd() {
                return hashTagWithSharp.length();
            }

            @Override
            public final int getStart() {
                return 0;
            }

            @Override
            public final String getText() {
                return hashTagWithSharp;
            }
        };
    }

    /**
     * A missing key gives an empty list. Malformed JSON is logged and yields whatever entries were
     * added before the error.
     */
    public static LinkedList<String> loadHashtags(SharedPreferences prefs) {
        LinkedList<String> hashtags = new LinkedList<String>();

        String json = prefs.getString("RecentHashtagsJsonArray", null);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);

                int actualSize = (jsonArray.length());
                for (int i = 0; i < actualSize; i++) {
                    String hashtag = jsonArray.getString(i);
                    hashtags.add(hashtag);
                }

            } catch (JSONException e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return hashtags;
    }

    /**
     * Rewrites the whole stored array from the list in order; this method puts no limit on its
     * size.
     */
    @SuppressLint("CommitPrefEdits")
	public static void saveHashtags(SharedPreferences prefs, LinkedList<String> hashtags) {
        SharedPreferences.Editor editor = prefs.edit();

        JSONArray jsonArray = new JSONArray();
        for (String hashtag : hashtags) {
            jsonArray.put(hashtag);
        }
        editor.putString("RecentHashtagsJsonArray", jsonArray.toString());

        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
    }

    public static void updateRecentHashtags(SharedPreferences prefs, HashtagEntity[] hashtags) {
        LinkedList<String> historyHashtags = loadHashtags(prefs);

        // Walks the tags backwards so that the first tag of the array ends up at the front.
        // Example: with history [b, c] and tags [a, b], b is moved to the front giving [b, c],
        // then a is added giving [a, b, c].
        for (int tagIndex = hashtags.length - 1 ; tagIndex >= 0 ; tagIndex--) {
            // 同じものを除去してから文字列を更新後加える（先頭に表示）

            // #抜きのハッシュタグ文字列
            String hashtagWithoutSharp = hashtags[tagIndex].getText();
            // Matching uses equals, so it is case-sensitive, and only the first equal entry is
            // removed.
            int removeIndex = -1;
            {
                int i = 0;
                for (String historyHashtag : historyHashtags) {
                    if (historyHashtag.equals(hashtagWithoutSharp)) {
                        removeIndex = i;
                        break;
                    }
                    i++;
                }
            }
            if (removeIndex != -1) {
                historyHashtags.remove(removeIndex);
            }

            // 新しく加える
            historyHashtags.addFirst(hashtagWithoutSharp);
        }

        saveHashtags(prefs, historyHashtags);
    }
}
