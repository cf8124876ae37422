/*
 * Saves tweet and DM drafts to SharedPreferences as a JSON array string, using a fixed key for
 * each kind, and loads them back. Loading gives an empty array when the key is missing or the JSON
 * cannot be parsed. Helpers rebuild an array without one element or make a copy of it, and delete
 * the attached photo files a draft names from app-private storage.
 */
package com.fennoria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Draft (一時保存) 関連の処理をまとめた Util クラス
public class DraftUtil {

    @SuppressLint("CommitPrefEdits")
    public static void saveDMDrafts(SharedPreferences prefs, JSONArray jsonArray) {
        saveDrafts(prefs, jsonArray, "DMDraftsJsonArray");
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveTweetDrafts(SharedPreferences prefs, JSONArray jsonArray) {
        saveDrafts(prefs, jsonArray, "TweetDraftsJsonArray");
    }


    public static JSONArray loadDrafts(SharedPreferences prefs, String key) {
        // A missing key and malformed JSON both give a new empty array instead of null.
        String pref = prefs.getString(key, null);
        if (pref != null) {
            try {
                return new JSONArray(pref);
            } catch (JSONException e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return new JSONArray();
    }

    public static JSONArray loadDMDrafts(SharedPreferences prefs) {
        return loadDrafts(prefs, "DMDraftsJsonArray");
    }

    public static JSONArray loadTweetDrafts(SharedPreferences prefs) {
        return loadDrafts(prefs, "TweetDraftsJsonArray");
    }


    @SuppressLint("CommitPrefEdits")
    public static void saveDrafts(SharedPreferences prefs, JSONArray jsonArray, String key) {
        String pref = jsonArray.toString();

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, pref);
        // Each save rewrites the whole array under the key; single drafts are never updated on
        // their own.
        TPUtil.doSharedPreferencesEditorApplyOrCommit(edit);
    }

    public static JSONArray deleteJSONArrayElement(JSONArray jsonArray, int deleteIndex) {
        JSONArray ret = new JSONArray();

        for (int i = 0; i < jsonArray.length(); ++i) {
            // An out-of-range index keeps every element; for example, deleting index 1 from [a, b,
            // c] gives [a, c]. Elements that are not objects are logged and dropped.
            if (i != deleteIndex) {

                try {
                    ret.put(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    DebugLog.logErrorWithException(e);
                }
            }
        }
        return ret;
    }

    public static JSONArray copyJSONArray(JSONArray jsonArray) {
        JSONArray ret = new JSONArray();

        // The new array holds the same JSONObject instances, so edits to a draft show in both
        // arrays; elements that are not objects are skipped.
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                ret.put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return ret;
    }

    public static void deletePhotoInDraft(Context context, JSONObject draft) {
        if (draft == null) {
            return;
        }

        String[] keys = new String[] {"attached_filename", "attached_filename1", "attached_filename2", "attached_filename3", "attached_filename4"};
        for (String key : keys) {
            // A null fallback makes absent slots return null, so only filenames that are present
            // reach deleteFile.
            String filename = draft.optString(key, null);
            if (filename != null) {
                context.deleteFile(filename);
                DebugLog.logInfo("draft: deleted photo[" + filename + "]");
            }
        }
    }
}
