/*
 * Checks the server for mentions in the background, requesting one status through
 * getMentionsTimeline. On the UI side it takes the first status, picks a package context, and asks
 * NotificationUseCase to show the notification. Only when that call reports true does it set the
 * App reload flag and store the status id and current time. The result is then passed to
 * super.onPostExecute.
 */
package com.fennoria;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fennoria.usecase.NotificationUseCase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;

import jp.quasatro.util.DebugLog;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;

/**
 * 新着リプライをデータベースを経由せず直接サーバに確認する非同期処理クラス
 */
class NewReplyLoadTaskForIntervalNotification extends MyTwitterAsyncTaskWithInstance<String, Void, ResponseList<Status>> {

    public NewReplyLoadTaskForIntervalNotification(Context context) {
        super(context, -1);
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackgroundWithInstance(Twitter tw, String... params) throws twitter4j.TwitterException {
        // 新着リプリスト取得
        final int LOAD_COUNT = 1;   // 最大1件だけ取得
        DebugLog.logDebug("NewReplyLoadTaskForIntervalNotification, start");
        Paging paging = new Paging();
        // With a count of 1 the list holds at most one status, so get(0) below is the only entry.
        paging.setCount(LOAD_COUNT);

        ResponseList<twitter4j.Status> result;
        {
            long startMs = System.currentTimeMillis();
            result = tw.getMentionsTimeline(paging);
            DebugLog.logDebugElapsed("[RequestProfile] twitter.getMentionsTimeline, [{elapsed}ms]", startMs);
        }

        if (result == null) {
            DebugLog.logInfo("result is null");
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecuteWithContext(ResponseList<twitter4j.Status> result, Context context) {
        DebugLog.logDebug("NewReplyLoadTaskForIntervalNotification, done: size["
                + ((result == null) ? "-" : result.size()) + "]");

        // do/while(false) acts as a block that break can leave early, so every path still reaches
        // super.onPostExecute below.
        do {
            // A null or empty result skips the notification and the flags.
            if (result == null || result.size() <= 0) {
                break;
            }

            final twitter4j.Status latestStatus = result.get(0);

            Context pluginContext;
            try {
                // Falls back to this app's context when "com.fennoria.classic" is not installed.
                // The error is still logged.
                pluginContext = context.createPackageContext("com.fennoria.classic", Context.CONTEXT_RESTRICTED);
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logErrorWithException(e);
                pluginContext = context;
            }

            // When the notification is not shown, the App fields keep their previous values.
            if (!NotificationUseCase.showNewReplyNotification(context, pluginContext, latestStatus, false)) {
                break;
            }

            // 新着あり
            DebugLog.logDebug("NewReplyLoadTaskForIntervalNotification: new reply tweet!"
                    + "[" + latestStatus.getId() + "]"
                    + "[" + latestStatus.getText() + "]");

            // フラグを立てる
            App.sForceReloadReplyAfterNextDBLoad = true;
            // The id and load time are recorded together with the reload flag.
            App.sReplyTopStatusId = latestStatus.getId();
            App.sReplyTopStatusLoadedTime = System.currentTimeMillis();

        } while (false);

        // Reached on every path through the block above, including a null result.
        super.onPostExecute(result);
    }
}
