/*
 * Posts Android notifications for new replies and direct messages, and starts or cancels the
 * repeating alarm for interval checks. Each public show method first checks the last notified ID
 * stored per account, so each ID is announced once. It then loads the sender's icon on an IO
 * thread, trying the memory cache, then the file cache, then a download, and falling back to the
 * launcher icon. The icon is resized and optionally rounded, and the notification is built and
 * posted on the main thread. On Android O and later, sound, lights and vibration come from two
 * channels created from preferences; below O they are set on each notification, and a ringtone is
 * played, throttled by a shared static timestamp.
 */
package com.fennoria.usecase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;

import com.fennoria.App;
import com.fennoria.ImageCache;
import com.fennoria.IntentReceiverForIntervalNotification;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.ImageLoadTaskDelegate;
import com.fennoria.ui.IntentAccepterForNotification;
import com.fennoria.util.ProfileImageUtil;
import com.fennoria.util.TPImageUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.WrappedException;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.User;

public class NotificationUseCase {

    /**
     * Request code for the alarm broadcast; set and cancel build the same intent with this code,
     * so cancel matches the alarm that was set.
     */
    private static final int REQUEST_INTERVAL_NOTIFICATION = 100;

    /**
     * Also matched in createNotificationChannels to detect an existing channel, so a different
     * value would register a new channel alongside the old one.
     */
    public static final String NOTIFICATION_CHANNEL_REPLY = "channel_reply";

    public static final String NOTIFICATION_CHANNEL_DM = "channel_dm";
    /**
     * Separate request codes keep the reply and DM tap PendingIntents apart, so
     * FLAG_UPDATE_CURRENT on one does not overwrite the other's extras.
     */
    private static final int PI_REQUEST_CODE_REPLY = 0;
    private static final int PI_REQUEST_CODE_DM = 1;

    /**
     * Wall-clock millis of the last ringtone attempt, shared by the reply and DM paths below
     * Android O; it starts at 0, so the first attempt is far outside the 3-second window and
     * plays.
     */
    private static long sLastNotificationRingtonePlayedTime = 0;

    private static boolean isUseNotificationLED(SharedPreferences pref) {
        return pref.getBoolean("NotificationLED", false);
    }

    /**
     * A stored 0 is read as "no colour chosen" by both mySetVibrationLights and
     * _createNotificationChannel, which then use the system default colour.
     */
    private static int getNotificationLEDColor(SharedPreferences pref) {
        return pref.getInt("NotificationLEDColor", 0);
    }

    private static boolean isUseNotificationVibration(SharedPreferences pref) {
        return pref.getBoolean("NotificationVibration", false);
    }

    /**
     * Returns null when the preference is absent or empty; callers treat null as silent, meaning
     * no ringtone below O and a low-importance, soundless channel on O and later.
     */
    private static Uri getNotificationRingtoneUrl(SharedPreferences pref) {
        Uri uri = null;
        String ringtoneString = pref.getString("NotificationRingtone", null);
        if (ringtoneString != null && ringtoneString.length() != 0) {
            uri = Uri.parse(ringtoneString);
        }
        return uri;
    }

    /**
     * 新着DM通知の表示.
     *
     * @param context   Context
     * @param dm        DM
     * @param userImage ユーザーアイコン画像
     */
    @SuppressLint("InlinedApi")
    private static void _showNewDMNotification(Context context, Context activity, DirectMessage dm, Bitmap userImage) {
        // preparing notification
        SharedPreferences pref = activity.getSharedPreferences("notification", 0);
        // Channels must exist before posting on O; only channels not yet registered are created,
        // using the preferences as they are at that moment.
        createNotificationChannels(context, pref);

        Intent intent = new Intent(context, IntentAccepterForNotification.class);
        // The data value is not read back; it only makes this intent differ from the reply intent,
        // and NOTIFICATION_TYPE 2 tells the receiving activity that this is a DM.
        intent.setData(Uri.parse("http://app.example/dummy/2"));       // anything is ok
        intent.putExtra("NOTIFICATION_TYPE", 2);
        // NEW_TASK lets the PendingIntent start the activity from outside an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, PI_REQUEST_CODE_DM, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setContentIntent(pi); // タップ時のインテント
        builder.setSmallIcon(TPUtil.getNotificationIconRes());
        // The large icon is skipped when the image is null, which can happen when rounding fails
        // in getRoundedBitmapIfNeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (userImage != null) {
                builder.setLargeIcon(userImage); // large icon
            }
        }

        String ticker;
        // A null dm or an unknown sender falls back to the generic ticker and text without a name.
        User messageSender = dm != null ? Twitter4JUtil.getSender(dm) : null;
        if (messageSender != null) {
            ticker = context.getString(R.string.notification_new_dm_ticker) + "(" + messageSender.getName() + ")";
        } else {
            // ticker
            ticker = context.getString(R.string.notification_new_dm_ticker);
        }
        builder.setTicker(ticker);
        builder.setContentTitle("FennoRia (New Message)");        // コンテンツタイトル
        if (messageSender == null) {
            builder.setContentText(context.getString(R.string.notification_new_dm_text));
        } else {
            // The text uses the screen name, while the ticker above uses the display name.
            builder.setContentText(context.getString(R.string.notification_new_dm_text_with_user, messageSender.getScreenName()));
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        // 通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_DM);
            // The fixed ID 2 means a new DM replaces the previous DM notification instead of
            // adding another.
            notificationManager.notify(2, builder.build());       // ここで通知！
        } else {
            // vibration
            mySetVibrationLights(builder, pref);

            notificationManager.notify(2, builder.build());       // ここで通知！
            // The ringtone plays separately from the notification, because mySetVibrationLights
            // puts no sound into the defaults.
            playNotificationRingtone(pref, activity);
        }
    }

    /**
     * 新着リプライ通知の表示.
     *
     * @param context               Context
     * @param status                通知元リプライ
     * @param userImage             ユーザーアイコン画像
     */
    @SuppressLint("InlinedApi")
    private static void _showNewReplyNotification(Context context, Context activity, Status status, Bitmap userImage) {
        // preparing notification
        SharedPreferences pref = activity.getSharedPreferences("notification", 0);
        createNotificationChannels(context, pref);

        Intent intent = new Intent(context, IntentAccepterForNotification.class);
        intent.setData(Uri.parse("http://app.example/dummy/1"));       // anything is ok
        intent.putExtra("NOTIFICATION_TYPE", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, PI_REQUEST_CODE_REPLY, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setContentIntent(pi); // タップ時のインテント
        builder.setSmallIcon(TPUtil.getNotificationIconRes());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (userImage != null) {
                builder.setLargeIcon(userImage); // large icon
            }
        }

        // Ticker modes: "name" gives the reply ticker plus the display name, "name_content" gives
        // "name:text", and any other value, "content" included, gives the tweet text. For example,
        // name "Ann" and text "hi" in name_content mode give "Ann:hi".
        final String tickerType = pref.getString("ReplyNotificationTickerType", "content");
        String ticker;
        User replyUser = status != null ? status.getUser() : null;
        if (replyUser != null) {
            switch (tickerType) {
                case "name":
                    ticker = context.getString(R.string.notification_new_reply_ticker) + "(" + replyUser.getName() + ")";
                    break;

                case "name_content":
                    ticker = replyUser.getName() + ":" + status.getText();
                    break;

                case "content":
                default:
                    ticker = status.getText();
                    break;
            }
        } else {
            // ticker
            ticker = context.getString(R.string.notification_new_reply_ticker);
        }
        builder.setTicker(ticker);

        // The expanded big-text style is used only on Jelly Bean and later, only in the two modes
        // that show content, and only when a status exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (tickerType) {
                case "name_content":
                case "content":
                    if (status != null) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(status.getText());
                        builder.setStyle(bigTextStyle);
                    }
                    break;
            }
        }

        // Without a sender the title and text are generic; otherwise the sender's name is the
        // title and the tweet text is the body.
        if (replyUser == null) {
            builder.setContentTitle("FennoRia (New Reply)");  // コンテンツタイトル
            builder.setContentText(context.getString(R.string.notification_new_reply_text));
        } else {
            builder.setContentTitle(replyUser.getName());     // コンテンツタイトル
            builder.setContentText(status.getText());        // コンテンツテキスト
            // The buttons are shown unless the preference is set to false; the "show" button
            // reuses the tap PendingIntent.
            if (pref.getBoolean("ShowNotificationButton", true)) {      // ボタンを表示する
                //noinspection deprecation
                builder.addAction(R.drawable.ic_action_view_as_list,        // 「表示」ボタン
                        context.getString(R.string.menu_show_tweet), pi);

                final Status quotableUserSourceStatus;
                // For a retweet, the reply targets the original tweet rather than the retweet
                // wrapper.
                if (status != null && status.isRetweet()) {
                    // RTの場合はRT元のツイートを使う
                    quotableUserSourceStatus = status.getRetweetedStatus();
                } else {
                    quotableUserSourceStatus = status;
                }
                App.saveTweetStatuses(quotableUserSourceStatus);
                Intent replyIntent = TPUtil.makeReplyIntent(context, quotableUserSourceStatus, replyUser, -1);
                replyIntent.putExtra("FROM_NOTIFICATION", true);
                PendingIntent replyPI = PendingIntent.getActivity(context, PI_REQUEST_CODE_REPLY, replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_reply,       // 「返信」ボタン
                        context.getString(R.string.reply_button), replyPI);

                // Max priority is set only when the buttons are added; on O and later the
                // channel's importance governs instead of this priority.
                builder.setPriority(Notification.PRIORITY_MAX);
            }
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        // 通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_REPLY);
            // The fixed ID 1 means a new reply replaces the previous reply notification.
            notificationManager.notify(1, builder.build());       // ここで通知！
        } else {
            // vibration
            mySetVibrationLights(builder, pref);

            notificationManager.notify(1, builder.build());       // ここで通知！
            playNotificationRingtone(pref, activity);
        }
    }

    /**
     * Scales the image to the platform's large-icon size and rounds it when
     * TPConfig.useRoundedThumbnail is set. If scaling throws, the unscaled image is used, and a
     * null input gives null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Bitmap resizeToUserIconImage(Context context, Bitmap userImage) {
        Bitmap largeIcon;
        if (userImage != null) {

            Resources r = context.getResources();
            // getDimension returns pixels as a float; the cast truncates the fraction.
            int notificationIconHeight = (int) r.getDimension(android.R.dimen.notification_large_icon_height);
            int notificationIconWidth = (int) r.getDimension(android.R.dimen.notification_large_icon_width);
            try {
                Bitmap scaledUserImage = ImageLoader.scaleToFill(userImage, notificationIconWidth, notificationIconHeight);

                largeIcon = getRoundedBitmapIfNeeded(r, scaledUserImage, TPConfig.useRoundedThumbnail);
            } catch (WrappedException e) {
                DebugLog.logErrorWithException(e);
                largeIcon = userImage;
            }
        } else {
            largeIcon = null;
        }
        return largeIcon;
    }

    /**
     * Returns the input unchanged when rounding is off, a new rounded bitmap of the same size
     * otherwise, or null if no rounded drawable could be made. On success the input is recycled,
     * so the caller must not use it afterwards.
     */
    private static Bitmap getRoundedBitmapIfNeeded(Resources r, Bitmap inputBitmap, boolean roundedThumbnail) {
        // 角丸
        if (roundedThumbnail) {
            RoundedBitmapDrawable roundedDrawable = ImageLoader.createRoundedDrawable(r, inputBitmap);
            if (roundedDrawable != null) {
                Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(),
                        inputBitmap.getConfig());
                // The drawable is drawn over the full bounds of a new bitmap, which turns the
                // drawable back into a Bitmap that the notification builder accepts.
                Canvas canvas = new Canvas(outputBitmap);
                roundedDrawable.setBounds(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
                roundedDrawable.draw(canvas);

                if (inputBitmap != outputBitmap) {
                    // The scaled input is no longer needed once it has been drawn, so its pixel
                    // memory is released.
                    inputBitmap.recycle();
                }
                return outputBitmap;
            } else {
                return null;
            }
        } else {
            return inputBitmap;
        }
    }

    /**
     * Looks in three places in order: memory cache, then the local file cache, then the network.
     * It returns null when all three miss or the download throws IOException, and it may block on
     * disk or network, so it runs on the IO scheduler.
     */
    private static Bitmap loadUserIconImage(Context context, String profileImageUrl) {
        // cache?
        Bitmap image = ImageCache.getImage(profileImageUrl);
        if (image != null) {
            DebugLog.logDebug("NotificationUtil.loadImage: found on memory cache");
            return image;
        } else {
            // local file cache?
            String cacheFilePath = TPImageUtil.getLocalImageCacheFilePath(context, profileImageUrl, 0);
            ImageLoader.DecodedBitmap cacheFile = ImageLoadTaskDelegate.loadLocalImageCacheFile(cacheFilePath);
            if (cacheFile != null) {
                DebugLog.logDebug("NotificationUtil.loadImage: found on file cache");
                return cacheFile.bitmap;
            } else {
                // download
                try {
                    Bitmap orgImage = ImageLoader.downloadImage(context, profileImageUrl);
                    if (orgImage != null) {
                        DebugLog.logDebug("NotificationUtil.loadImage: loaded from server");
                        return orgImage;
                    }
                } catch (IOException e) {
                    DebugLog.logErrorWithException(e);
                }
                DebugLog.logDebug("NotificationUtil.loadImage: image not found");
                return null;
            }
        }
    }

    /**
     * Builds the defaults bit mask. For example, vibration on with LED colour 0 gives
     * DEFAULT_VIBRATE|DEFAULT_LIGHTS, while a custom colour sets lights to 500 ms on and 3000 ms
     * off, with no DEFAULT_LIGHTS bit.
     */
    private static void mySetVibrationLights(final NotificationCompat.Builder builder, SharedPreferences pref) {
        int defaults = 0;

        if (isUseNotificationVibration(pref)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        // LED
        if (isUseNotificationLED(pref)) {
            int ledARGB = getNotificationLEDColor(pref);
            if (ledARGB == 0) {
                // 0 の場合は デフォルト色を使う
                DebugLog.logDebug("mySetVibrationLights: default color");
                defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                DebugLog.logDebug("mySetVibrationLights: custom color[" + TPUtil.hex(ledARGB) + "]");
                // カスタム色
                builder.setLights(ledARGB, 500, 3000);
            }
        } else {
            DebugLog.logDebug("mySetVibrationLights: no LED");
        }

        DebugLog.logDebug("mySetVibrationLights:["
                + defaults
                + "]");

        // The whole mask is set at once; custom lights survive because DEFAULT_LIGHTS is left out
        // whenever a custom colour was set.
        builder.setDefaults(defaults);
    }

    /**
     * Returns true once display has been scheduled, not once it is posted. It returns false when
     * preferences are missing, the ID was already notified, or the tweet is the user's own.
     * ignoreIdCheck skips both of those checks.
     */
    public static boolean showNewReplyNotification(Context context, Context activity, Status status,
                                                   boolean ignoreIdCheck) {
        DebugLog.logDebug("* showNewReplyNotification");
        // 通知済みチェック
        if (!ignoreIdCheck) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            if (pref == null) {
                DebugLog.warnWithCaller("pref取得失敗");
                return false;
            }

            // 0 when no account is stored, in which case the last ID key ends in 0.
            long currentUserId = pref.getLong("TwitterUserId", 0);
            long replyId = status.getId();
            // A new ID is saved here as notified, so a second call with the same status returns
            // false.
            if (isAlreadyNotificationSent("showNewReplyNotification: ", activity,
                    "LastReplyNotificationId_", replyId, currentUserId)) {
                DebugLog.traceWithCaller("already sent[" + replyId + "]");
                return false;
            }

            // 自分の投稿でないことを確認
            long replyUserId = status.getUser().getId();
            // The own-tweet check runs after the ID has already been saved by the duplicate check.
            if (replyUserId == currentUserId) {
                DebugLog.traceWithCaller("tweet comes from me[" + replyId + "], userId[" + replyUserId + "]");
                return false;
            }
        }

        // Icon loading runs on the io scheduler and the notification is built on the main thread;
        // the caller does not wait, and errors are only logged.
        Single.create((SingleOnSubscribe<Bitmap>) (emitter) -> {
            Bitmap userImage;

            // ユーザーアイコン
            User replyUser = status.getUser();
            // The original-quality image is requested and then shrunk by resizeToUserIconImage.
            String profileImageUrl = replyUser != null ?
                    ProfileImageUtil.getProfileImage(replyUser, ProfileImageUtil.ThumbnailQuality.ORIGINAL) : null;
            // userImage is assigned inside the condition and only when a reply user exists; if
            // loading fails, the launcher icon is used instead.
            if (true
                    && replyUser != null
                    && (userImage = loadUserIconImage(context, profileImageUrl)) != null) {
                DebugLog.traceWithCaller("ユーザーアイコンロード成功");
                emitter.onSuccess(resizeToUserIconImage(context, userImage));
            } else {
                DebugLog.traceWithCaller("ユーザーアイコンロード失敗");
                emitter.onSuccess(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((userImage) -> {
                    _showNewReplyNotification(context, activity, status, userImage);
                }, (e) -> DebugLog.logErrorWithCallerException(e));
        return true;
    }

    /**
     * Unlike replies, there is no flag to skip the check and no own-message filter; duplicates are
     * filtered the same way, under a separate key prefix.
     */
    public static boolean showNewDMNotification(Context context, Context activity, DirectMessage dm) {
        DebugLog.logDebug("* showNewDMNotification");
        // 通知済みチェック
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (pref == null) {
            DebugLog.logWarn("showNewDMNotification: pref取得失敗");
            return false;
        }
        long currentUserId = pref.getLong("TwitterUserId", 0);

        // dm must be non-null here, because its ID is read before the null-tolerant display code
        // runs.
        if (isAlreadyNotificationSent("showNewDMNotification: ", activity,
                "LastMessageNotificationId_", dm.getId(), currentUserId)) {
            DebugLog.logDebug("showNewDMNotification: already sent["
                    + dm.getId() + "]");
            return false;
        }

        Single.create((SingleOnSubscribe<Bitmap>) (emitter) -> {
            // ユーザーアイコン
            User messageSender = Twitter4JUtil.getSender(dm);
            Bitmap image = null;
            if (true
                    && messageSender != null
                    && (image = loadUserIconImage(context,
                    ProfileImageUtil.getProfileImage(messageSender, ProfileImageUtil.ThumbnailQuality.ORIGINAL))) != null
                    ) {
                DebugLog.traceWithCaller("ユーザーアイコンロード成功");
                image = resizeToUserIconImage(context, image);
                emitter.onSuccess(image);
            } else {
                DebugLog.traceWithCaller("ユーザーアイコンロード失敗");
                image = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher);
                emitter.onSuccess(image);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((userImage) -> {
                    _showNewDMNotification(context, activity, dm, userImage);
                }, (e) -> DebugLog.logErrorWithCallerException(e));
        return true;
    }

    /**
     * Compares id with the last ID stored for this account. It returns true when id <= lastId;
     * otherwise it saves id and returns false, so the check also marks the ID as sent. For
     * example, with lastId 500, id 500 gives true, and id 501 saves 501 and gives false. This
     * relies on IDs only growing.
     */
    private static boolean isAlreadyNotificationSent(String logPrefix, Context context,
                                                     String lastIdTag, long id, long currentUserId) {
        SharedPreferences pref = context.getSharedPreferences("notification",
                0);
        if (pref == null) {
            DebugLog.logWarn(logPrefix + "isAlreadyNotificationSent: pref取得失敗");
            return false;
        }
        // For example, tag "LastReplyNotificationId_" and user 42 give the key
        // "LastReplyNotificationId_42".
        String lastMessageIdPrefName = lastIdTag + currentUserId;
        long lastId = pref.getLong(lastMessageIdPrefName, 0);
        // 0 means nothing is stored yet in the "notification" file, so the same key is read from
        // the default preferences instead.
        if (lastId == 0) {
            // デフォルトのPrefから取得する

            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref2 == null) {
                DebugLog.logWarn(logPrefix + "isAlreadyNotificationSent: pref取得失敗");
                return false;
            }
            lastId = pref2.getLong(lastMessageIdPrefName, 0);
        }
        if (id <= lastId) {
            // 通知済み
            DebugLog.logDebug(logPrefix + "isAlreadyNotificationSent: 通知済, lastId["
                    + lastId + "], id[" + id + "], key[" + lastMessageIdPrefName
                    + "]");
            return true;
        } else {
            // 未通知: lastIdを保存する
            DebugLog.logDebug(logPrefix + "isAlreadyNotificationSent: 未通知, lastId["
                    + lastId + "], id[" + id + "], key[" + lastMessageIdPrefName + "]");
            // The ID is saved only to the "notification" file, so the default preferences act only
            // as a fallback until the first save.
            saveLastNotificationId(context, lastIdTag, currentUserId, id);
            return false;
        }
    }

    private static void saveLastNotificationId(Context context, String lastIdTag, long userId, long id) {
        SharedPreferences pref = context.getSharedPreferences("notification", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(lastIdTag + userId, id);
        // commit writes synchronously, so the ID is stored before the next check can run.
        editor.commit();
    }

    /**
     * Does nothing when pref is null, no ringtone is set, or the ringtone cannot be resolved.
     */
    private static void playNotificationRingtone(SharedPreferences pref, Context context) {
        if (pref != null) {
            Uri notificationRingtoneUri = getNotificationRingtoneUrl(pref);
            if (notificationRingtoneUri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, notificationRingtoneUri);
                if (ringtone != null) {
                    long currentTime = System.currentTimeMillis();
                    long intervalMSec = currentTime - sLastNotificationRingtonePlayedTime;
                    // For example, attempts at t=0, 2000 and 4500 ms: the first plays, the second
                    // is skipped (2000 < 3000), and the third is also skipped (2500 ms after the
                    // skipped one), because the timestamp moves on every attempt.
                    if (intervalMSec < 3000) {
                        // 3秒以内は無視する
                        DebugLog.logDebug("playNotificationRingtone: title[" + ringtone.getTitle(context) + "]"
                                + ", but skip! elapsed[" + intervalMSec + "ms]");
                    } else {
                        ringtone.play();

                        DebugLog.logDebug("playNotificationRingtone: title[" + ringtone.getTitle(context) + "]"
                                + ", elapsed[" + intervalMSec + "ms]");
                    }
                    // The timestamp is updated whether or not the sound played, so the window is
                    // measured from the last attempt.
                    sLastNotificationRingtonePlayedTime = currentTime;
                }
            } else {
                DebugLog.logDebug("playNotificationRingtone: Silent");
            }
        }
    }

    /**
     * 定期Nofication
     *
     * @param context Context
     */
    public static void startOrCancelIntervalNotificationAlarm(Context context) {
        // The intent and request code are identical for set and cancel, so both refer to the same
        // PendingIntent.
        Intent intent = new Intent(context, IntentReceiverForIntervalNotification.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_INTERVAL_NOTIFICATION, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (TPConfig.useIntervalNotification) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The interval is stored as a string; "10" gives 600000 ms, and the first alarm fires
            // one interval from now. A non-numeric value throws, is logged, and leaves any
            // existing alarm unchanged.
            String valueStr = pref.getString("NotificationIntervalMinutes", "10");
            try {
                long minutes = Long.valueOf(valueStr);
                long interval = minutes * 60 * 1000;
                DebugLog.logDebug("startOrCancelIntervalNotificationAlarm: set alarm, interval["
                        + interval / 1000 + "sec]");
                // RTC_WAKEUP wakes the device; setting an alarm again with the same PendingIntent
                // replaces the previous schedule.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        } else {
            DebugLog.logDebug("startOrCancelIntervalNotificationAlarm: cancel alarm");
            am.cancel(pi);
        }
    }

    /**
     * On O and later, lists the registered channels and creates only whichever of the reply and DM
     * channels is missing. Existing channels keep their settings. Below O it does nothing.
     */
    public static void createNotificationChannels(Context context, SharedPreferences notificationPreferences) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;

            boolean needReply = true;
            boolean needDm = true;
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            DebugLog.traceWithCaller("channels:" + channels.size());
            for (NotificationChannel channel : channels) {
                DebugLog.traceWithCaller(" channel:[" + channel.getId() + "][" + channel.getName() + "]");
                switch (channel.getId()) {
                    case NOTIFICATION_CHANNEL_REPLY:
                        needReply = false;
                        break;

                    case NOTIFICATION_CHANNEL_DM:
                        needDm = false;
                        break;
                }
            }

            if (needReply) {
                // Channel names come from the pane-name string resources, which are what the user
                // sees in the system channel settings.
                String channelName = context.getString(R.string.pane_name_reply);
                _createNotificationChannel(notificationManager, notificationPreferences, NOTIFICATION_CHANNEL_REPLY,
                        channelName);
            }

            if (needDm) {
                String channelName = context.getString(R.string.pane_name_thread_list);
                _createNotificationChannel(notificationManager, notificationPreferences, NOTIFICATION_CHANNEL_DM,
                        channelName);
            }
        }
    }

    /**
     * Builds one channel from the preferences. A ringtone gives IMPORTANCE_HIGH and no ringtone
     * gives IMPORTANCE_LOW, and colour 0 maps to COLOR_DEFAULT.
     */
    private static void _createNotificationChannel(NotificationManager notificationManager,
                                                   SharedPreferences pref, String channelId, String channelName) {
        Uri notificationRingtoneUri = getNotificationRingtoneUrl(pref);

        int importance = notificationRingtoneUri == null ?
                NotificationManager.IMPORTANCE_LOW :
                NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        // LED
        if (isUseNotificationLED(pref)) {
            channel.enableLights(true);
            int ledARGB = getNotificationLEDColor(pref);
            if (ledARGB == 0) {
                // A stored 0 means no colour was chosen, so the system default colour is used.
                channel.setLightColor(Notification.COLOR_DEFAULT);
            } else {
                channel.setLightColor(ledARGB);
            }
        } else {
            channel.enableLights(false);
        }

        // vibration
        channel.enableVibration(isUseNotificationVibration(pref));

        // setSound(null, null) makes the channel silent, which matches the low importance chosen
        // when no ringtone is set.
        if (notificationRingtoneUri == null) {
            // Silent
            channel.setSound(null, null);
        } else {
            // Custom Ringtone
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(notificationRingtoneUri, audioAttributes);
        }

        // Set whether notifications posted to this {@link NotificationChannel} should be visible on the lockscreen
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // チャンネルを登録する
        notificationManager.createNotificationChannel(channel);
    }
}
