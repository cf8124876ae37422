/*
 * Checks the server for direct messages in the background, requesting one message and loading the
 * users it refers to before the result leaves the worker. On the UI side it takes the first
 * message and picks a package context for the notification. It asks NotificationUseCase to show
 * the notification. Only when that call reports true does it record the message id and the current
 * time in App static fields.
 */
package com.fennoria;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fennoria.usecase.NotificationUseCase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.Twitter4JUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 新着メッセージをデータベースを経由せず直接サーバに確認する非同期処理クラス
 */
class NewDMLoadTaskForIntervalNotification extends MyTwitterAsyncTaskWithInstance<String, Void, ResponseList<DirectMessage>> {

    public NewDMLoadTaskForIntervalNotification(Context context) {
        super(context, -1);
    }

    @Override
    protected ResponseList<DirectMessage> doInBackgroundWithInstance(Twitter tw, String... params)
            throws TwitterException {
		// 新着メッセージリスト取得
		final int LOAD_COUNT = 1;	// 最大1件だけ取得
		DebugLog.logDebug("NewDMLoadTaskForIntervalNotification, start");
		Paging paging = new Paging();
		// With a count of 1 the list holds at most one message, so get(0) below is the only entry.
		paging.setCount(LOAD_COUNT);

        ResponseList<DirectMessage> result;
		{
            long startMs = System.currentTimeMillis();
            result = tw.getDirectMessages(paging);
            // User data is loaded on the background thread, before the list reaches
            // onPostExecuteWithContext.
            Twitter4JUtil.loadDMUsers(tw, result);
            DebugLog.logDebugElapsed("[RequestProfile] twitter.getDirectMessages, [{elapsed}ms]", startMs);
        }
		if( result == null ) {
		    DebugLog.logInfo("result is null");
		    return null;
		}
        return result;
	}

    @Override
	protected void onPostExecuteWithContext(
	        ResponseList<DirectMessage> result,
            Context context) {
        DebugLog.logDebug("NewDMLoadTaskForIntervalNotification, done: size["
                + ((result == null) ? "-" : result.size()) + "]");

        // A null or empty result shows nothing and sets no flags.
        if (result != null && result.size() > 0) {
            final DirectMessage newestDM = result.get(0);

            Context pluginContext;
            try {
                // Uses the "com.fennoria.classic" package context when it is installed. Otherwise
                // it logs and falls back to this app's context.
                pluginContext = context.createPackageContext("com.fennoria.classic", Context.CONTEXT_RESTRICTED);
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logErrorWithException(e);
                pluginContext = context;
            }

            // The flags are set only when showNewDMNotification returns true. They store the
            // message id and the time it was seen.
            if (NotificationUseCase.showNewDMNotification(context, pluginContext, newestDM)) {
                // 新着あり
                DebugLog.logDebug("NewDMLoadTaskForIntervalNotification: new dm!");

                // フラグを立てる
                App.sForceReloadDMAfterNextDBLoad = true;
                App.sDMTopDataId = newestDM.getId();
                App.sDMTopMessageLoadedTime = System.currentTimeMillis();
            }
        }
    }
}
