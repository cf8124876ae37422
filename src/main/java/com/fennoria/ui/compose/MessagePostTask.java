/*
 * Sends a direct message in the background and, on success, records it locally and closes the
 * compose screen. The constructor captures the recipient, the body and a weak reference to the
 * activity, and setUploadImageFile can attach a picture before the task runs.
 * doInBackgroundWithInstance resolves a missing recipient id from the screen name, shrinks and
 * uploads any image, sends the message, fetches it again by id, and passes that copy to
 * saveToDatabase. onPostExecuteWithContext dismisses the progress dialog shown in onPreExecute,
 * then shows an error toast for a null result or finishes the activity with RESULT_OK.
 */
package com.fennoria.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.TweetPostIntentService;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.UploadedMedia;

public class MessagePostTask extends MyTwitterAsyncTaskWithInstance<String, Void, DirectMessage> {
    /**
     * Held weakly so a running task does not keep a closed activity alive; both the background
     * step and the completion step check it for null.
     */
    private final WeakReference<MessageComposeActivity> mMessageComposeActivityRef;
    /**
     * A value of -1 means the id is unknown and must be looked up from mRecipientScreenName before
     * sending.
     */
    private final long mRecipientId;
    private final String mRecipientScreenName;
    private final String mBodyText;
    /**
     * Stays null for a text-only message; it must be set through setUploadImageFile before the
     * task executes for the image to be sent.
     */
    private File mUploadImageFile = null;

    public MessagePostTask(MessageComposeActivity activity, long recipientId, String recipientScreenName, String bodyText) {
        super(activity, activity.mAccountId);

        mMessageComposeActivityRef = new WeakReference<>(activity);
        mRecipientId = recipientId;
        mRecipientScreenName = recipientScreenName;
        mBodyText = bodyText;
    }

    /**
     * Gets a writable database from mContextRef, while the raw JSON save inside the overload uses
     * the passed context. The Stats counters bracket the access, and the finally bumps the closed
     * count even when saving throws.
     */
    private void saveToDatabase(Context context, DirectMessage sentMessage, long accountId) {
        // DB追記
        Stats.sDBAccessingCount++;
        try {
            saveToDatabase(MyDatabaseUtil.getWritableDatabaseWithRetry(mContextRef.get()), context, sentMessage, accountId);
        } finally {
            Stats.incClosedDBAccessCount();
        }
    }

    /**
     * Runs in one non-exclusive transaction: it finds or creates the "sent_dm" tab and adds a tab
     * record only if none exists for this message id, so saving twice does not duplicate it. It
     * then stores the raw JSON and caches the message. The transaction is marked successful only
     * after every step completes; an exception ends it unmarked and propagates to the caller.
     */
    private void saveToDatabase(SQLiteDatabase db, Context context, DirectMessage sentMessage, long accountId) {
        long t = System.currentTimeMillis();

        // DBトランザクション開始
        SQLiteUtil.beginTransactionNonExclusive(db);

        // Declared outside the try so the timing log after the transaction can report it; any
        // failure inside the try leaves by exception, so it is always assigned when the log runs.
        long tabId;

        try {
            tabId = MyDatabaseUtil.getTabIdOrCreate(db, accountId, "sent_dm");

            if (!MyDatabaseUtil.hasTabRecord(db, tabId, 1, sentMessage.getId())) {
                // タブレコードがないなら追加する
                MyDatabaseUtil.addTabRecord(db, tabId, 1, sentMessage.getId(), sentMessage.getRecipientId(), null);
            }

            // Raw JSON を保存する
            String rawJson = TwitterObjectFactory.getRawJSON(sentMessage);
            // The type code 1 here is the same one used for the tab record above.
            RawDataUtil.saveRawJson(context, 1, sentMessage.getId(), rawJson);

            // DM cache に追記
            App.sDMCache.put(sentMessage.getId(), sentMessage);

            // トランザクション成功
            db.setTransactionSuccessful();
        } finally {
            // トランザクション終了
            db.endTransaction();
        }

        DebugLog.logDebugElapsed("MessagePostTask.saveToDatabase: saved tabid=[" + tabId + "] elapsed[{elapsed}ms]", t);
    }

    /**
     * Returns null without sending when the activity is gone or when the attached image file does
     * not exist; Twitter failures propagate as TwitterException. The extra showUser request is
     * made only when the recipient id is -1.
     */
    @Override
    protected DirectMessage doInBackgroundWithInstance(Twitter twitter, String ... args) throws TwitterException {
        MessageComposeActivity context = mMessageComposeActivityRef.get();
        if (context == null) {
            return null;
        }

        DebugLog.infoWithCaller("recipientId[" + mRecipientId + "], screenName[" + mRecipientScreenName + "]");

        // IDが不明な場合は取得する
        long recipientId = mRecipientId;
        // Example: a task built with recipientId -1 and screen name "alice" calls
        // showUser("alice") and sends to the id of the user it returns.
        if (recipientId == -1) {
            DebugLog.traceWithCaller("送信先が不明なのでここで解決する");
            recipientId = twitter.showUser(mRecipientScreenName).getId();
            DebugLog.traceWithCaller("resolved recipientId[" + recipientId + "]");
        }

        // 投稿
        long mediaId = -1;

        // Without an image, mediaId stays -1, and that value is passed unchanged to
        // sendDirectMessage.
        if (mUploadImageFile != null) {
            // 画像あり

            if (mUploadImageFile.exists()) {
                // 画像投稿

                // リサイズして上書き保存
                int size = TPConfig.getUploadImageSize(context);
                int quality = TPConfig.getUploadImageQuality(context);
                DebugLog.traceWithCaller("resizing...");
                // The attached file itself is rewritten on disk. A failed shrink is only logged,
                // and the file is then uploaded at whatever size it has.
                if (!TweetPostIntentService.overwriteShrinkedImage(context, mUploadImageFile.getAbsolutePath(), size, quality)) {
                    DebugLog.errorWithCaller("cannot resize[" + mUploadImageFile.getAbsolutePath() + "]");
                    // ここでは横着して、リサイズ失敗でも無視して続ける
                }

                // アップロード
                DebugLog.traceWithCaller("uploading...");
                UploadedMedia media = twitter.uploadMedia(mUploadImageFile);
                DebugLog.traceWithCaller("upload done[" + media.toString() + "]");
                // This media id is attached to the message sent below.
                mediaId = media.getMediaId();

            } else {
                DebugLog.logError("Twitterに投稿するファイルが見つかりませんでした");
                return null;
            }
        }

        // The copy fetched by showDirectMessage, not the one returned by sendDirectMessage, is what
        // gets stored and returned.
        DirectMessage sentMessage = twitter.sendDirectMessage(recipientId, mBodyText, mediaId);
        // 送信したメッセージを /show/ で取得し直す
        sentMessage = twitter.showDirectMessage(sentMessage.getId());

        // 成功したのでDBにも登録する
        saveToDatabase(context, sentMessage, TPConfig.getMyUserId(context, mAccountId));

        return sentMessage;
    }

    /**
     * Any null result, including the early returns in the background step, leads to the shared
     * Twitter error toast.
     */
    @Override
    protected void onPostExecuteWithContext(DirectMessage status, Context context) {
        myCloseProgressDialog();
        if (status == null) {
            // エラー終了
            showCommonTwitterErrorMessageToast();
        } else {
            MessageComposeActivity activity = mMessageComposeActivityRef.get();
            if (activity != null) {
                Toast.makeText(activity, R.string.write_view_sent_dm, Toast.LENGTH_SHORT).show();
                // The empty Intent with RESULT_OK tells the caller that the message was sent. The
                // activity is finished only if it still exists.
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        }
        super.onPostExecute(status);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the context held by the base class, and closed again in
        // onPostExecuteWithContext.
        myShowProgressDialog(mContextRef.get(), "Sending...");
    }

    /**
     * Returns this so the call can be chained, for example new
     * MessagePostTask(...).setUploadImageFile(file).execute().
     */
    public MessagePostTask setUploadImageFile(File uploadImageFile) {
        mUploadImageFile = uploadImageFile;
        return this;
    }
}
