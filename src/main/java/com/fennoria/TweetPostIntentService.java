/*
 * Posts one tweet per intent on the IntentService worker thread. It reads the draft key, text,
 * reply id, attachment URL and image paths from the extras, finds the sending account by screen
 * name, shrinks and uploads each image, and then posts the status. On success it caches the
 * status, records its hashtags and deletes the draft with that key. When there is no Twitter
 * instance, or any step throws TwitterException, it reopens the composer with the same draft key
 * and a message built from the error.
 */
package com.fennoria;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.DraftUtil;
import com.fennoria.util.HashTagUtil;
import com.fennoria.util.TwitterExceptionToMessageConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Posts the tweet TweetComposeActivity.startTweet hands over. The composer has already saved the
 * form as a draft (DRAFT_KEY = its saved_at): on success the draft is deleted, on failure the
 * composer is opened again on it (RESTORE_DRAFT_KEY) with the error (ERROR_MESSAGE). The posted
 * tweet's hashtags become the recent ones the composer offers.
 */
public class TweetPostIntentService extends IntentService {

    public TweetPostIntentService() {
        super("TweetPostIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to post, so the method returns at once.
        if (intent == null) {
            return;
        }
        // The extra is -1 when absent. Only a draft whose saved_at equals this key is deleted
        // after posting.
        final long draftKey = intent.getLongExtra("DRAFT_KEY", -1);
        final String text = intent.getStringExtra("TEXT");
        final String attachmentUrl = intent.getStringExtra("ATTACHMENT_URL");
        final String[] imagePaths = intent.getStringArrayExtra("IMAGE_PATHS");
        final long inReplyToStatusId = intent.getLongExtra("IN_REPLY_TO_STATUS_ID", -1);
        final TPAccount account = findAccount(intent.getStringExtra("SCREEN_NAME"));
        DebugLog.logInfo("TweetPostIntentService: [" + (account == null ? null : account.screenName) + "] images[" + (imagePaths == null ? 0 : imagePaths.length) + "]");

        // If no Twitter instance is returned, the post is skipped entirely and control falls
        // through to reopening the composer with error still null.
        final Twitter twitter = AccountUtil.getTwitterInstance(this, account);
        TwitterException error = null;
        if (twitter != null) {
            try {
                final StatusUpdate update = new StatusUpdate(text);
                // -1 means the tweet is not a reply.
                if (inReplyToStatusId != -1) {
                    update.setInReplyToStatusId(inReplyToStatusId);
                }
                if (attachmentUrl != null) {
                    update.setAttachmentUrl(attachmentUrl);
                }
                if (imagePaths != null && imagePaths.length > 0) {
                    // mediaIds follows the order of imagePaths, so images are attached in the
                    // order the composer listed them.
                    final long[] mediaIds = new long[imagePaths.length];
                    for (int i = 0; i < imagePaths.length; i++) {
                        // GIFs are sent as attached, so that animations survive
                        if (!imagePaths[i].endsWith(".gif")
                                && !overwriteShrinkedImage(this, imagePaths[i], TPConfig.getUploadImageSize(this), TPConfig.getUploadImageQuality(this))) {
                            // A failed shrink is only logged, and the file is still uploaded as it
                            // is.
                            DebugLog.logError("cannot resize[" + imagePaths[i] + "]");
                        }
                        // Uploads run one after another. An exception on any image ends the whole
                        // post before updateStatus, so the draft is kept.
                        mediaIds[i] = twitter.uploadMedia(new File(imagePaths[i])).getMediaId();
                    }
                    update.setMediaIds(mediaIds);
                }
                final Status status = twitter.updateStatus(update);
                DebugLog.logInfo("TweetPostIntentService: posted[" + status.getId() + "]");
                // The posted status is cached under its id.
                App.sStatusCache.put(status.getId(), status);
                HashTagUtil.updateRecentHashtags(TPConfig.getSharedPreferences(this), status.getHashtagEntities());
                // The draft is deleted only after updateStatus returned, so any failure above
                // leaves it in place for RESTORE_DRAFT_KEY.
                deleteDraft(draftKey);
                // This return skips the composer-reopen path below.
                return;
            } catch (TwitterException e) {
                DebugLog.logErrorWithException(e);
                error = e;
            }
        }

        // The composer reopens for the found account's user id, or for -1 when no account matched.
        final Intent composeIntent = TweetComposeActivity.createIntent(this, account != null ? account.userId : -1);
        composeIntent.putExtra("RESTORE_DRAFT_KEY", draftKey);
        composeIntent.putExtra("ERROR_MESSAGE", new TwitterExceptionToMessageConverter().convert(this, error).message);
        // NEW_TASK is needed here because the activity is started from a service rather than from
        // an activity.
        composeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(composeIntent);
    }

    /**
     * Null when no account has this screen name; the default account is used then.
     */
    private TPAccount findAccount(String screenName) {
        // The search is linear and the first account with an equal screen name wins. A null name
        // never matches, because equals(null) is false.
        for (TPAccount account : AccountConfig.getAccountsShared(this)) {
            if (account.screenName.equals(screenName)) {
                return account;
            }
        }
        return null;
    }

    private void deleteDraft(long draftKey) {
        final SharedPreferences pref = TPConfig.getSharedPreferences(this);
        final JSONArray drafts = DraftUtil.loadTweetDrafts(pref);
        for (int i = 0; i < drafts.length(); i++) {
            final JSONObject draft = drafts.optJSONObject(i);
            // optLong returns 0 when saved_at is missing, so an entry without it can match only a
            // key of 0. Only the first matching entry is removed.
            if (draft != null && draft.optLong("saved_at") == draftKey) {
                // The draft's photos are deleted before its entry is removed and the shortened
                // array is saved.
                DraftUtil.deletePhotoInDraft(this, draft);
                DraftUtil.saveTweetDrafts(pref, DraftUtil.deleteJSONArrayElement(drafts, i));
                return;
            }
        }
    }

    /**
     * Shrinks the image to fit size x size (EXIF rotation applied) and writes it over the file as
     * JPEG of the given quality. False when it cannot be read or written.
     */
    public static boolean overwriteShrinkedImage(Context context, String path, int size, int quality) {
        // The same size is passed as both the width and the height limit.
        final Bitmap bitmap = ImageLoader.loadAndResizeImage(Uri.fromFile(new File(path)), size, size, context, path);
        if (bitmap == null) {
            return false;
        }
        // try-with-resources closes the stream on every path. compress returns false when encoding
        // fails, and that result is passed straight back.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            DebugLog.logErrorWithException(e);
            return false;
        }
    }
}
