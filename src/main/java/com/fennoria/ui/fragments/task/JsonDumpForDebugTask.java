/*
 * Gets the raw JSON of a tweet, a direct message or a user profile. It pretty-prints that JSON
 * into output.json and then either mails debug logs or opens the file in a viewer. In the
 * background, tweets and DMs are looked up first in the local database through RawDataUtil, with
 * the API as a fallback, while profiles always come from the API. On the main thread a null result
 * only gives a toast and a warning.
 */
package com.fennoria.ui.fragments.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.db.RawDataUtil;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.DebugUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public class JsonDumpForDebugTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, String, MyFragment> {
    /**
     * Chooses both the database kind and the API call used to fetch the JSON.
     */
    public enum Type {
        Tweet,
        DM,
        Profile,
    }
    private final long mTargetId;
    private final Type mType;
    /**
     * When true, DebugUtil.sendDebugLog runs with mMailMessage after the file is saved, and no
     * viewer is opened.
     */
    private final boolean mSendDebugMail;
    private final String mMailMessage;

    public JsonDumpForDebugTask(MyFragment f, long targetId, Type type, boolean sendDebugMail, String mailMessage) {
        super(f);
        mTargetId = targetId;
        mType = type;
        mSendDebugMail = sendDebugMail;
        mMailMessage = mailMessage;
    }

    @Override
    protected String doInBackgroundWithInstanceFragment(Twitter twitter, MyFragment f, String... params) throws TwitterException {

        // データ取得
        String jsonStr = null;
        DebugLog.logInfo("json data not found[" + mTargetId + "], try to reload...");

        switch (mType) {
            case DM:
            case Tweet:
                // 種別: 1=DM, 0=ツイート
                jsonStr = RawDataUtil.loadRawJson(f.getActivity(),
                        (mType == Type.DM) ? 1 : 0, mTargetId);
                // Only a database hit leaves the switch here. A miss falls through into default
                // and reloads through the API, and Profile goes straight to default.
                if (jsonStr != null) {
                    DebugLog.infoWithCaller("load from DB[" + mTargetId + "]");
                    break;
                }
            default:
                DebugLog.infoWithCaller("load via API[" + mTargetId + "][" + mType + "]");
                // The inner switch dispatches on mType again to pick the API call. A null from
                // getRawJSON is reported by onPostExecute as not found.
                switch (mType) {
                    case DM:
                        jsonStr = TwitterObjectFactory.getRawJSON(twitter.showDirectMessage(mTargetId));
                        break;
                    case Tweet:
                        jsonStr = TwitterObjectFactory.getRawJSON(twitter.showStatus(mTargetId));
                        break;
                    case Profile:
                        jsonStr = TwitterObjectFactory.getRawJSON(twitter.showUser(mTargetId));
                        break;
                }
                break;
        }
        return jsonStr;
    }

    @Override
    protected void onPostExecuteWithContextFragment(String jsonStr, Context context, MyFragment f) {
        if (jsonStr == null) {
            String text = "json data not found[" + mTargetId + "]";
            DebugLog.logWarn(text);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            return;
        }

        try {

            // 整形
            String outputFileName = "output.json";
            // Parsing fails for anything that is not a JSON object. That failure lands in the
            // generic catch below and is only logged. toString(2) indents by two spaces.
            JSONObject json = new JSONObject(jsonStr);
            String output = json.toString(2);

            // 書き出し
            String savedFilepath = IoUtil.saveTextFile(outputFileName, output, context);

            // 書き出し後の送信
            if (mSendDebugMail) {

                // mailto
                String subject = "json dump";
                DebugUtil.sendDebugLog(context, subject, mMailMessage);

            } else {

                Uri url;

                // 単発表示
                Intent action = new Intent();
                action.setAction(Intent.ACTION_VIEW);

                // The saved path is turned into a URI from the app's FileProvider. The read flag
                // below lets the external viewer open the file.
                url = TPUtil.getUriForFileProvider(context, savedFilepath);
                DebugLog.traceWithCaller("url[" + url + "]");
                action.setDataAndType(url, "text/plain");

                // read 権限を付与
                action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                f.startActivity(action);
            }

        } catch (ActivityNotFoundException e) {
            // Thrown when no app handles text/plain views. The message is shown to the user.
            DebugLog.logInfoWithException(e.getMessage(), e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Other failures, such as a bad JSON object or a failed file write, are only logged.
            DebugLog.logInfoWithException(e.getMessage(), e);
        }
    }
}
