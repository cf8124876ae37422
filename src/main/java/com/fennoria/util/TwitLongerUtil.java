/*
 * Executes a prepared OkHttp call for a TwitLonger post and maps the JSON body onto
 * TwitLongerResponse. It returns null instead of throwing on an HTTP error, an I/O error or a
 * parse error.
 */
package com.fennoria.util;

import java.io.IOException;

import jp.quasatro.util.DebugLog;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TwitLonger API v2 (GET api.twitlonger.com/2/posts/&lt;id&gt;, built by TwitLongerActivity).
 */
public class TwitLongerUtil {

    public static class TwitLongerResponse {
        public String content;
        public String postTime;
        public String screenName;
    }

    /**
     * Runs the post request and reads the post. Null on any failure.
     */
    public static TwitLongerResponse getTwitLongerRequest(Call call) {
        // Try-with-resources closes the response and its body on every path, including the early
        // null return for a non-2xx code.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                DebugLog.logError("TwitLonger: response[" + response.code() + "]");
                return null;
            }
            final JSONObject json = new JSONObject(response.body().string());
            final TwitLongerResponse result = new TwitLongerResponse();
            // content is required: a missing key throws JSONException and the method returns null.
            // A missing username or date only gives an empty string from optString.
            result.content = json.getString("content");
            result.screenName = json.optString("twitter_username");
            result.postTime = json.optString("post_date");
            return result;
        } catch (IOException | JSONException e) {
            DebugLog.logErrorWithException(e);
            return null;
        }
    }
}
