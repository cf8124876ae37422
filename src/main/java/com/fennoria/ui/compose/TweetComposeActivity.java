/*
 * Runs the tweet compose screen. It reads the reply context, draft key, preset text, cursor and
 * images from the launching intent, then wires up the editor, the toolbar buttons and a list of
 * cached reply-context tweets. Posting goes through myStartTweet, the DM-prefix warning, the 140
 * check and an optional confirm dialog. Then startTweet saves a draft and hands its key, text,
 * image paths and reply id to TweetPostIntentService before finishing. ReplyData, the file-attach
 * delegate and the drafts manager hold the state shared by title counting, posting, drafts and
 * rotation. External edit and media-upload plugins are found by intent action and answer through
 * onActivityResult.
 */
package com.fennoria.ui.compose;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import iconfont.IconicIcon;
import com.fennoria.AccountConfig;
import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.TweetPostIntentService;
import com.fennoria.ui.BrowserActivity;
import com.fennoria.ui.MyImageGetterBase;
import com.fennoria.ui.MyImageGetterForRowAdapter;
import com.fennoria.ui.ScreenNameSelectDialog;
import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.adapter.StatusFormatter;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.ui.fragments.data.UserListData;
import com.fennoria.util.AccountListLoadTaskSimple;
import com.fennoria.util.HashTagUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;
import com.fennoria.util.TwitterTextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.User;
import twitter4j.HashtagEntity;

/**
 * Extends ComposeActivityBase, which supplies mBaseTitle, mCurrentAccountIconDrawable and the
 * editor helpers used here. It also declares the hooks overridden below: doUpdateTitle,
 * isInitialInputState, onFinishBackKey and onAfterPictureGotOrTaken.
 */
public class TweetComposeActivity extends ComposeActivityBase {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The
     * file-attach delegate is handed every result before that switch runs, so a code it also uses
     * would be seen by both.
     */
    private static final int REQUEST_TWICCA_EDIT = 0;
    private static final int REQUEST_TWICCA_MEDIA_UPLOAD = 1;
    private static final int REQUEST_APPLICATION_DETAILS_SETTINGS = 2;

    /**
     * Holds the attached-image state that title counting, posting, the picture buttons, the image
     * area and save/restore all read. It is built with this activity, so it can start pickers and
     * report back through onChangedSelectedPicture.
     */
    final FileAttachDelegate mFileAttachDelegate = new FileAttachDelegate(this, 4);

    /**
     * Saves and restores drafts for this activity. saveToDraft returns the key that startTweet
     * passes to the posting service, and the key given as RESTORE_DRAFT_KEY is replayed at the end
     * of onCreate.
     */
    private final TweetComposeDraftsManager mDraftsManager = new TweetComposeDraftsManager(this);

    /**
     * Reply target and attachment URL of the tweet being composed. -1 in either id field means no
     * target, and a null list or URL means none. Those sentinels are tested throughout the
     * activity with >= 0, > 0 or != -1.
     */
    static class ReplyData {
        public long inReplyToStatusId = -1L;
        public long[] inReplyToStatusIdList = null;
        public long inReplyToUserId = -1L;

        public String attachmentUrl = null;

        /**
         * Intent の Extras から読み込み
         */
        public void loadFromExtras(Bundle extras) {
            // Extras use upper-case keys, instance state uses camel-case keys and drafts use
            // snake-case keys. Each reader must therefore use the same keys as its matching
            // writer.
            inReplyToStatusId = extras.getLong("IN_REPLY_TO_STATUS_ID", -1);
            inReplyToUserId = extras.getLong("IN_REPLY_TO_USER_ID", -1);

            // The status id list is only ever read from extras. Instance state and drafts do not
            // carry it, so after a restore it keeps whatever the extras supplied.
            inReplyToStatusIdList = extras.getLongArray("IN_REPLY_TO_STATUS_ID_LIST");

            attachmentUrl = extras.getString("ATTACHMENT_URL");
        }

        /**
         * 画面回転時などの復元.
         */
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            // The current values serve as fallbacks, so a bundle without these keys keeps what
            // loadFromExtras set. attachmentUrl has no fallback and becomes null when the key is
            // absent.
            inReplyToStatusId = savedInstanceState.getLong("InReplyToStatusId", inReplyToStatusId);
            inReplyToUserId = savedInstanceState.getLong("InReplyToUserId", inReplyToUserId);

            attachmentUrl = savedInstanceState.getString("AttachmentUrl");
        }

        /**
         * 画面回転時などの保存.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putLong("InReplyToStatusId", inReplyToStatusId);
            outState.putLong("InReplyToUserId", inReplyToUserId);

            outState.putString("AttachmentUrl", attachmentUrl);
        }

        /**
         * 下書きから復元.
         *
         * @param draft 下書きデータ.
         */
        public void restoreFromDraft(JSONObject draft) {
            // optLong returns -1 when the key is missing or not numeric. That is the same "none"
            // value the fields start with, so an old draft without reply data restores as a plain
            // tweet.
            inReplyToUserId = draft.optLong("in_reply_to_user_id", -1);
            DebugLog.logInfo("draft: in_reply_to_user_id[" + inReplyToUserId + "]");
            inReplyToStatusId = draft.optLong("in_reply_to_status_id", -1);
            DebugLog.logInfo("draft: in_reply_to_status_id[" + inReplyToStatusId + "]");

            // org.json removes a key that is put with a null value. A null attachmentUrl saved by
            // saveToDraft therefore leaves no key, and this fallback turns it back into null.
            attachmentUrl = draft.optString("attachment_url", null);
        }

        /**
         * Writes the same three snake-case keys that restoreFromDraft reads. The status id list is
         * not stored in the draft.
         */
        public void saveToDraft(JSONObject draft) throws JSONException {
            draft.put("in_reply_to_user_id", inReplyToUserId);
            draft.put("in_reply_to_status_id", inReplyToStatusId);
            draft.put("attachment_url", attachmentUrl);
        }
    }

    /**
     * Shared by title counting, the length check, posting, both plugin intents, the reply list and
     * account auto-switching. All of them read it after onCreate has loaded it from the extras.
     */
    public ReplyData mReplyData = new ReplyData();

    /**
     * Screen name of the posting account. onCreate looks it up from the account id,
     * switchToOtherAccount replaces it, and instance state restores it. It is shown in the title
     * and sent to the posting service.
     */
    private String mScreenName = "";

    /**
     * Rows of the reply-context list. It is null when neither the reply user nor any reply status
     * was found in the caches, and in that case the list, its toggle button and its menu item stay
     * hidden.
     */
    private LinkedList<ListData> mStatusList;
    /**
     * Whether the reply list is shown. The arrow button and the menu both toggle it, and
     * setupReplyStatusList resets it to true each time it attaches a list.
     */
    private boolean mShowReplyArea = true;

    /**
     * The user's choice to show attached images. The image area also needs at least one attached
     * image before it appears.
     */
    private boolean mShowAttachedImageArea = true;

    /**
     * Sets only the account id. onCreate treats every other extra as absent and falls back to -1
     * or null for each.
     */
    public static Intent createIntent(Context context, long accountId) {
        Intent intent = new Intent(context, TweetComposeActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        return intent;
    }

    /**
     * Asks before deleting the hashtag at position in recentHashtags. On confirm it removes the
     * entry, writes the shorter list back to preferences and then runs afterLogic, so the caller
     * can drop the same index from its own view. Cancel changes nothing.
     */
    public static void confirmRemoveHashtag(final Activity activity,
                                            final int position,
                                            final LinkedList<String> recentHashtags,
                                            final Runnable afterLogic) {

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(R.string.hashtag_remove_confirm_title);
        builder.setMessage(R.string.hashtag_remove_confirm_message);
        builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recentHashtags.remove(position);
                HashTagUtil.saveHashtags(TPConfig.getSharedPreferences(activity), recentHashtags);

                afterLogic.run();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

    /**
     * Space-separated tags that startTweet stored from the last live-mode tweet. Returns null when
     * nothing was ever stored, and the empty string after a live-mode tweet that had no tags.
     */
    private String getHashtagsForLiveTweetModeFromPref() {
        return TPConfig.getSharedPreferences(this).getString("HashtagsForLiveTweetMode", null);
    }

    /**
     * Lets the user pick an installed edit plugin and sends it the current text and cursor. The
     * edited text comes back in onActivityResult under REQUEST_TWICCA_EDIT, which is also where
     * the cursor is moved.
     */
    protected void showTwiccaEditTweetPluginList() {
        // プラグインを探す
        PackageManager packageManager = getPackageManager();
        Intent queryIntent = new Intent("jp.r246.twicca.ACTION_EDIT_TWEET");
        final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                queryIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Returns quietly when no activity answers the edit action. The toolbar plugin button is
        // already hidden in onCreate when that query is empty.
        if (resolveInfo.size() == 0) {
            return;
        } else {
            // 複数あるプラグインをソートしてリストアップ
            Collections.sort(resolveInfo, new ResolveInfo.DisplayNameComparator(packageManager));

            // リストアップ
            final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
            ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
            TPUtil.addTwiccaPluginsToItems(this, resolveInfo, packageManager, items);

            builder.setAdapter(IconAlertDialogHelper.createAdapter(this, items, null), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // プラグインを呼び出し
                    ResolveInfo item = resolveInfo.get(which);

                    Intent editTweetIntent = new Intent("jp.r246.twicca.ACTION_EDIT_TWEET");
                    ActivityInfo ai = item.activityInfo;
                    editTweetIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));

                    EditText editText = (EditText) findViewById(R.id.body_edit);

                    String body = editText.getText().toString();

                    editTweetIntent.putExtra(Intent.EXTRA_TEXT, body);

                    // The reply id is sent as a string, and only when a reply target is set.
                    if (mReplyData.inReplyToStatusId >= 0) {
                        editTweetIntent.putExtra("in_reply_to_status_id", String.valueOf(mReplyData.inReplyToStatusId));
                    }

                    // Prefix and suffix are empty, so user_input carries the same full body as
                    // EXTRA_TEXT. cursor is the selection start within that body.
                    editTweetIntent.putExtra("prefix", "");
                    editTweetIntent.putExtra("suffix", "");
                    editTweetIntent.putExtra("user_input", body);
                    editTweetIntent.putExtra("cursor", editText.getSelectionStart());

                    // アクティビティ実行
                    startActivityForResult(editTweetIntent, REQUEST_TWICCA_EDIT);

                    // ここではカーソル位置を移動しない(onActivityResult で戻す)
                }
            });
            builder.create().show();
        }
    }

    /**
     * Storage-permission denial handler. It only logs and shows a short toast, and the picture
     * action is not retried.
     */
    public void showDeniedForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied");
        Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Used when the user has blocked further permission prompts. The dialog cannot be cancelled,
     * and its OK opens the app's details settings under REQUEST_APPLICATION_DETAILS_SETTINGS.
     * onActivityResult checks the permission again on return.
     */
    public void showNeverAskForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied (never ask)");
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        builder.setNotCancelable();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(
                        TPUtil.createApplicationDetailsSettingsOpenIntent(TweetComposeActivity.this),
                        REQUEST_APPLICATION_DETAILS_SETTINGS);
            }
        });
        builder.show();
    }

    /**
     * Explaining the permission is left to the file-attach delegate. It receives the pending
     * request, which can go on to proceed or cancel.
     */
    public void showRationaleForExternalStorage(final permissions.dispatcher.PermissionRequest request) {
        mFileAttachDelegate.showRationaleForExternalStorage(request);
    }

    /**
     * 文字数とアカウント名でタイトルを更新する
     */
    @Override
    protected void doUpdateTitle() {
        // The title is built from an optional length prefix at 0.9 relative size, then mBaseTitle,
        // then " @" and the screen name. It is set on the action bar only when one exists.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // タイトルに文字数制限情報を追加
        EditText editText = (EditText) findViewById(R.id.body_edit);

        // Uses the same image-plus-URL rule as the post path, so the number in the title agrees
        // with the limit applied in myStartTweetWithTweetLengthCheck.
        final int tweetLengthWithPhotoLink = countTweetLengthWithPhotoLink(
                this,
                editText.getText().toString(),
                mFileAttachDelegate.getAttachedImageCount(),
                mReplyData.attachmentUrl);
        int length = TwitterTextUtil.convertTo140RuleCount(tweetLengthWithPhotoLink);
        DebugLog.logDebug("doUpdateTitle length[" + length + "] (" + tweetLengthWithPhotoLink + ")");

        String lengthStr = "";
        // With remaining-count display on, a converted length of 30 gives "[110" plus the chars
        // label and "] ", and 150 gives a negative number. With it off, an empty body shows no
        // prefix at all.
        if (TPConfig.showRemainTweetLength) {
            // 残り140文字
            lengthStr = "[" + (140 - length) + getString(R.string.write_view_chars) + "] ";
        } else {
            // 使用済み文字数
            if (length > 0) {
                lengthStr = "[" + length + getString(R.string.write_view_chars) + "] ";
            }
        }
        // The size span covers only the prefix range, so the account part keeps full size. With no
        // prefix, no span is added.
        if (lengthStr.length() > 0) {
            sb.append(lengthStr);
            sb.setSpan(new RelativeSizeSpan(0.9f), 0, lengthStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // アカウントはユーザ名で表示
        sb.append(mBaseTitle);
        // mBaseTitle is captured in onCreate before the first call. Each later call rebuilds the
        // whole title, which is how an account switch replaces the name.
        sb.append(" @" + mScreenName);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(sb);
        }
    }

    /**
     * Returns the double-weight length of body from TwitterTextUtil, plus 24 when at least one
     * image is attached and an attachment URL is set. startTweet appends the URL to the text under
     * exactly that condition. With images but a null URL, or a URL but no images, nothing is
     * added.
     */
    public static int countTweetLengthWithPhotoLink(Context context,
                                                    String body,
                                                    final int imageAttachedCount,
                                                    String attachmentUrl) {
        // 文字数カウントの変更( all units (except emoji) are of weight 2 and all emoji are of weight 1.)
        int length = TwitterTextUtil.getTweetLength2X(body);

        if (imageAttachedCount > 0 && attachmentUrl != null) {
            // 添付URL分を加算
            length += 24;
        }
        return length;
    }

    /**
     * True only when the body is empty and no image is attached. A reply target or attachment URL
     * alone does not count as input.
     */
    @Override
    protected boolean isInitialInputState() {
        // 編集有無状態の取得
        EditText editText = (EditText) findViewById(R.id.body_edit);
        String body = editText.getText().toString();
        return body.length() == 0 &&
                mFileAttachDelegate.getAttachedImageCount() == 0;
    }

    /**
     * Entry point for the top submit button and the action-bar tweet item. It rejects a blank
     * tweet (no text and no images), hides the keyboard, warns about DM-like prefixes and then
     * runs the length check. The body is read once, so OK in the warning dialog posts the text as
     * it was when submit was pressed.
     */
    public void myStartTweet() {
        EditText editText = (EditText) findViewById(R.id.body_edit);
        final String body = editText.getText().toString();

        if (body.length() <= 0 && mFileAttachDelegate.getAttachedImageCount() == 0) {
            // 入力が空
            Toast.makeText(TweetComposeActivity.this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show();
            return;
        }

        // ソフトキーボードを隠す
        TPUtil.hideSoftKeyboard(this, getCurrentFocus());

        // Cancel in the warning abandons this attempt and leaves the text in the editor.
        if (isTwitterMessageCommand(body)) {
            // 警告ダイアログ
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
            builder.setTitle("Twitter DM command warning!");
            builder.setMessage(R.string.write_view_twitter_dm_command_notice);
            builder.setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myStartTweetWithTweetLengthCheck(body);
                        }
                    })
                    .setNeutralButton(R.string.common_cancel, null)
                    .show();
        } else {
            myStartTweetWithTweetLengthCheck(body);
        }
    }

    /**
     * Case-insensitive prefix test. For example "D hi" and "dm hi" match, while "dmhi" and "do it"
     * do not, and a null body returns false.
     */
    private boolean isTwitterMessageCommand(String body) {
        if (body == null) {
            return false;
        }

        // twitter DMコマンドチェック
        String bodyLC = body.toLowerCase();
        boolean messageCommand = bodyLC.startsWith("d ")
                || bodyLC.startsWith("m ")
                || bodyLC.startsWith("dm ");

        return messageCommand;
    }

    /**
     * Applies the 140 limit to the same count the title shows. A converted length of 141 shows a
     * toast and sends nothing, and 140 passes on to the optional confirm dialog.
     */
    private void myStartTweetWithTweetLengthCheck(String body) {
        final int tweetLengthWithPhotoLink = countTweetLengthWithPhotoLink(
                this,
                body,
                mFileAttachDelegate.getAttachedImageCount(),
                mReplyData.attachmentUrl);

        final int length = TwitterTextUtil.convertTo140RuleCount(tweetLengthWithPhotoLink);
        if (length > 140) {
            Toast.makeText(this, R.string.write_view_body_length_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 本文をそのまま通す
        startTweetWithConfirmIfNeeded(body);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class and the file-attach delegate see the result first. This switch then
        // handles the plugin results and the return from settings, and other request codes fall
        // through it.
        super.onActivityResult(requestCode, resultCode, data);

        mFileAttachDelegate.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_TWICCA_EDIT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String body = data.getStringExtra(Intent.EXTRA_TEXT);
                    final int cursor = data.getIntExtra("cursor", -1);

                    EditText editText = (EditText) findViewById(R.id.body_edit);

                    // The cursor is applied only when the plugin returned a positive value.
                    // EditText.setSelection throws IndexOutOfBoundsException for a position past
                    // the current text, and that is logged and ignored. The returned body then
                    // replaces the text when present.
                    if (cursor > 0) {
                        try {
                            editText.setSelection(cursor);
                        } catch (IndexOutOfBoundsException e) {
                            DebugLog.logInfoWithException(e.getMessage(), e);
                        }
                    }

                    if (body != null) {
                        editText.setText(body);
                    }
                }
                break;

            case REQUEST_TWICCA_MEDIA_UPLOAD:
                // メディアアップロードプラグインの戻り値(アップロードされたメディアのURL)
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 本文中にURLを挿す
                    final Uri uri = data.getData();
                    if (uri != null) {
                        String url = uri.toString();
                        EditText editText = (EditText) findViewById(R.id.body_edit);
                        // The URL is padded with spaces on both sides so it does not run into
                        // neighbouring words. The delegate's selection at index 0 is cancelled
                        // afterwards.
                        editText.append(" " + url + " ");

                        mFileAttachDelegate.cancelPictureSelection(0);
                    }
                }
                break;

            case REQUEST_APPLICATION_DETAILS_SETTINGS:
                // 設定画面から戻ってきた
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    // 権限もあるので画像取得へ
                    TweetComposeActivityPermissionsDispatcher.showPictureQuickActionWithPermissionCheck(TweetComposeActivity.this);
                } else {
                    DebugLog.warnWithCaller("設定画面から戻るも権限がないので続行不可");
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so the dispatcher can resolve the request it started from the
        // picture button or after the settings screen.
        TweetComposeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs after a picture arrives, for example from the single URI extra in initForTweet. It
     * lists the activities that accept the upload action for this uri. If none remain, it takes
     * the built-in path; otherwise it shows a sorted chooser.
     */
    @Override
    protected void onAfterPictureGotOrTaken(final Uri uri) {
        // 使用するアプリを選択させる
        final PackageManager packageManager = getPackageManager();

        // メディアアップロードプラグインを探す
        Intent intent = new Intent("jp.r246.twicca.ACTION_UPLOAD");
        intent.setData(uri);
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // twicca が含まれていたら除外しておく
        int i = 0;
        // The index advances only when nothing was removed, so neighbouring matches are all
        // caught. For example, with X excluded, [X, X, Y] becomes [Y] and the loop ends with i at
        // 1.
        while (i < list.size()) {
            if (list.get(i).activityInfo.applicationInfo.packageName.equals("jp.r246.twicca")) {
                list.remove(i);
            } else {
                i++;
            }
        }

        // With no plugin left, the chooser is skipped and the picture goes straight to the
        // FennoRia path.
        if (list.size() == 0) {
            // リストアップできるアプリがない
            DebugLog.logDebug("onAfterPictureGotOrTaken: メディアアップロードプラグインなし[" + uri + "]");
            onAfterPictureGotOrTakenForFennoRiaMediaUpload();
        } else {
            DebugLog.logDebug("onAfterPictureGotOrTaken: メディアアップロードプラグインあり[" + list.size() + "][" + uri + "]");

            // 名前順にソートする
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));

            showTwiccaMediaUploadAppList(list, packageManager, uri);
        }
    }

    /**
     * Builds a chooser with the built-in upload first and the plugins after it. A chosen plugin
     * gets the uri, the body, a screen name and the reply id, and is started under
     * REQUEST_TWICCA_MEDIA_UPLOAD. The URL it returns is appended to the body in onActivityResult.
     */
    private void showTwiccaMediaUploadAppList(final List<ResolveInfo> resolveInfo,
                                              PackageManager packageManager,
                                              final Uri uri) {
        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setTitle(R.string.select_upload_plugin);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        // TwitPaneでアップロード
        final int dpIcon = AndroidUtil.dipToPixelsInt(this, 96);

        // ランチャーアイコンを取得
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The launcher icon is scaled to a square of 96 dp converted to pixels for this display,
        // without filtering, before it becomes the first dialog row.
        bitmap = Bitmap.createScaledBitmap(bitmap, dpIcon, dpIcon, false);
        String appName = getString(R.string.upload_with_fennoria);
        items.add(new IconAlertDialogHelper.IconItem(appName, new BitmapDrawable(bitmap)));

        // プラグインでアップロード
        TPUtil.addTwiccaPluginsToItems(this, resolveInfo, packageManager, items);

        builder.setAdapter(IconAlertDialogHelper.createAdapter(this, items, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the FennoRia entry added before the plugins. Plugin i therefore sits
                // at dialog position i + 1, and resolveInfo is indexed with which - 1.
                if (which == 0) {
                    // TwitPaneでアップロード
                    onAfterPictureGotOrTakenForFennoRiaMediaUpload();
                } else {
                    // プラグインでアップロード
                    ResolveInfo item = resolveInfo.get(which - 1);

                    Intent mediaUploadIntent = new Intent("jp.r246.twicca.ACTION_UPLOAD");
                    ActivityInfo ai = item.activityInfo;
                    DebugLog.logDebug("showTwiccaMediaUploadAppList: [" + ai.applicationInfo.packageName
                            + "][" + ai.name + "]");
                    mediaUploadIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));

                    mediaUploadIntent.setData(uri);

                    String body = ((EditText) findViewById(R.id.body_edit)).getText().toString();
                    mediaUploadIntent.putExtra(Intent.EXTRA_TEXT, body);

                    String myScreenName = TPConfig.getMyScreenName(getApplicationContext(), -1);
                    mediaUploadIntent.putExtra("jp.r246.twicca.USER_SCREEN_NAME", myScreenName);

                    // The reply id goes out as a string, and only when a reply target is set.
                    if (mReplyData.inReplyToStatusId != -1) {
                        mediaUploadIntent.putExtra("in_reply_to_status_id", "" + mReplyData.inReplyToStatusId);
                    }

                    // Grant permission to read my uri.
                    mediaUploadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // アクティビティ実行
                    startActivityForResult(mediaUploadIntent, REQUEST_TWICCA_MEDIA_UPLOAD);
                }
            }
        });
        builder.create().show();
    }

    private void onAfterPictureGotOrTakenForFennoRiaMediaUpload() {
        DebugLog.logDebug("onAfterPictureGotOrTakenForFennoRiaMediaUpload");
    }

    @SuppressLint("SetTextI18n")
    private void prepareLiveTweetMode(EditText editText) {
        // Appends the saved live-mode tags unless they are already at the end. For example,
        // "hello" with saved "#a #b" becomes "hello #a #b", and a second call returns at once
        // because the text ends with " #a #b". A null or empty saved value changes nothing.
        String hashtagsForLiveTweetMode = getHashtagsForLiveTweetModeFromPref();

        // すでに自動付加しているなら何もしない
        final String currText = editText.getText().toString();
        if (hashtagsForLiveTweetMode == null
                || hashtagsForLiveTweetMode.length() <= 0
                || currText.endsWith(" " + hashtagsForLiveTweetMode)) {
            return;
        }

        // 挿入
        editText.append(" " + hashtagsForLiveTweetMode);

        // 全選択してからカーソルを先頭に戻す
        editText.setSelection(0, editText.getText().length());
        // After selecting everything the cursor is put back at position 0, so new typing goes in
        // front of the appended tags.
        editText.setSelection(0);
    }

    /**
     * With the confirm setting on, a non-empty body is previewed in a scrolling view that can
     * render emoji images, and an image-only tweet gets a plain message instead. Yes posts through
     * startTweet and No only closes the dialog. With the setting off, the tweet posts immediately.
     */
    public void startTweetWithConfirmIfNeeded(final String body) {
        if (TPConfig.showTweetConfirmDialog) {
            // 確認ダイアログ表示
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);

            String message = getString(R.string.write_view_tweet_confirm);
            if (body.length() > 0) {
                builder.setTitle(message);

                // 絵文字対応
                TextView previewBodyTextView = new TextView(this);
                setPreviewBodyTextToTextViewWithEmojiSupport(previewBodyTextView, body);

                ScrollView sv = new ScrollView(this);
                sv.addView(previewBodyTextView);
                builder.setView(sv);
            } else {
                builder.setTitle(R.string.write_view_activity_title);
                builder.setMessage(message);
            }

            // The account icon is shown only if the action-bar icon task has already loaded it.
            if (mCurrentAccountIconDrawable != null) {
                builder.setIcon(mCurrentAccountIconDrawable);
            }

            // ダイアログ表示
            builder.setPositiveButton(R.string.common_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ツイート実行
                            startTweet();
                        }
                    })
                    .setNeutralButton(R.string.common_no, null)
                    .show();
        } else {
            // 実行
            startTweet();
        }
    }

    /**
     * Renders body into textView with spans. The image getter calls this method again after each
     * successful image load, so the preview is redrawn with that image in place. A failed load
     * leaves the text as it was.
     */
    private void setPreviewBodyTextToTextViewWithEmojiSupport(final TextView textView, final String body) {
        // 表示完了時のコールバックを設定する
        MyImageGetterBase imageGetter = new MyImageGetterBase(TweetComposeActivity.this) {
            @Override
            protected void onAfterLoaded(Bitmap loadedBitmap) {
                DebugLog.logDebug("setPreviewBodyTextToTextViewWithEmojiSupport: onAfterLoaded, result["
                        + (loadedBitmap != null ? "OK" : null) + "]");

                if (loadedBitmap != null) {
                    // success
                    setPreviewBodyTextToTextViewWithEmojiSupport(textView, body);
                }
            }
        };

        // Scales the user's font setting to 18 at 100. For example, a setting of 100 gives 18f and
        // 150 gives 27f, and the same size is used for the images and the text.
        final float fontSize = (TPConfig.tweetFontSize * 18) / 100f;
        imageGetter.setFontSize(fontSize);

        // Hashtag handling is requested only when the body contains '#'.
        StatusFormatter.setTextWithSpans(textView,
                body,
                null,
                imageGetter,
                body.contains("#"),
                null);
        textView.setTextColor(ThemeColor.writeViewPreviewDialogTextColor);
        textView.setTextSize(fontSize);
        final int dp12 = AndroidUtil.dipToPixelsInt(this, 12);
        textView.setPadding(dp12, dp12, dp12, dp12);
    }

    /**
     * Changes only the screen name, the title and the action-bar icon. Body, images and reply data
     * stay as they are, and the new name is what startTweet sends to the posting service.
     */
    private void switchToOtherAccount(TPAccount twitter) {
        DebugLog.logInfo("アカウント変更: " + twitter.screenName);

        // フィールド更新
        mScreenName = twitter.screenName;

        // title 更新
        doUpdateTitle();

        // Twitter プロフィールアイコン差し替え
        new LoadTwitterAccountIconForActionBarTask().parallelExecute(mScreenName);
    }

    /**
     * Saves a draft first to obtain its key, then sends the key, the text, the image paths and the
     * reply id to the posting service. Live-mode tags are recorded next, and the screen closes
     * with RESULT_OK.
     */
    private void startTweet() {
        EditText editText = (EditText) findViewById(R.id.body_edit);
        assert editText != null;
        String body = editText.getText().toString();
        DebugLog.logInfo("input text : body[" + body + "]");

        // 下書き保存
        long draftKey = mDraftsManager.saveToDraft();

        // 画像アップロード対応
        final String[] imagePaths = mFileAttachDelegate.makeImagePaths();

        // インテントにして投げる
        Intent intent = new Intent(this, TweetPostIntentService.class);
        intent.putExtra("DRAFT_KEY", draftKey);
        intent.putExtra("SCREEN_NAME", mScreenName);
        // Mirrors countTweetLengthWithPhotoLink. With images and a URL, the URL is appended after
        // a space and no ATTACHMENT_URL extra is sent. Otherwise the body goes as typed and
        // ATTACHMENT_URL carries the URL, which may be null.
        if (mFileAttachDelegate.getAttachedImageCount() > 0 && mReplyData.attachmentUrl != null) {
            // 画像つきツイートかつ添付URLあり
            intent.putExtra("TEXT", body + " " + mReplyData.attachmentUrl);
        } else {
            intent.putExtra("TEXT", body);

            intent.putExtra("ATTACHMENT_URL", mReplyData.attachmentUrl);
        }
        intent.putExtra("IMAGE_PATHS", imagePaths);
        // -1 when this is not a reply. The status id list is not sent.
        intent.putExtra("IN_REPLY_TO_STATUS_ID", mReplyData.inReplyToStatusId);
        startService(intent);

        // In live mode, tokens that start with one of the pattern's hash characters are collected
        // from the posted body, joined with single spaces and stored for prepareLiveTweetMode. For
        // example, "go #a and #b" stores "#a #b". A body with no tags stores "", which
        // prepareLiveTweetMode treats as nothing.
        if (TPConfig.liveTweetMode) {
            // 実況モード用ハッシュタグを保存する
            String[] tags = TextUtil.findAllGroups("([#\uff03][\uff21-\uff3a\uff41-\uff5aA-Za-z\u4e00-\u9fc60-9\uff10-\uff19\u3041-\u30f6\uff66-\uff9f\u30fc_]+)", body);

            String tagsStr = "";
            for (int i = 0; i < tags.length; ++i) {
                if (i > 0) {
                    tagsStr += " ";
                }
                tagsStr += tags[i];
            }

            DebugLog.traceWithCaller("実況モード用ハッシュタグの保存 [" + tagsStr + "]");
            SharedPreferences.Editor editor = TPConfig.getSharedPreferences(this).edit();
            editor.putString("HashtagsForLiveTweetMode", tagsStr);
            editor.apply();
        }

        // The caller receives RESULT_OK with an empty intent before finish.
        setResult(RESULT_OK, new Intent());

        finish();
    }

    @Override
    protected void onFinishBackKey() {
        // Save stores a draft and then finishes. Discard finishes without saving. Cancel closes
        // the dialog and keeps the screen open.
        new AlertDialogWrapper.BuilderWrapper(this)
                .setTitle(R.string.write_view_finish_confirm_title)
                .setMessage(R.string.write_view_finish_save_confirm_message)
                .setPositiveButton(R.string.write_view_finish_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 下書き保存してからFin
                        mDraftsManager.saveToDraft();
                        TweetComposeActivity.this.finish();
                    }
                })
                .setNeutralButton(R.string.write_view_finish_save_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TweetComposeActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.write_view_finish_save_cancel, null)
                .show();
    }

    /**
     * Action for each row of the reply-row menu. Items and actions are filled in step, so one
     * dialog position indexes both lists.
     */
    enum MenuAction {
        Hashtag,
    }

    private void showListItemClickMenu(final Status status, final User user, View view, final int position) {
        String screenName = (user == null ? "" : user.getScreenName());

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        if (user != null) {
            builder.setTitle("@" + screenName);
        }
        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        // ハッシュタグ
        final int hashtagMenuStartIndex = items.size();
        for (HashtagEntity entity : status.getHashtagEntities()) {
            items.add(MenuItemFactory.createMenuItem(this, "#" + entity.getText(), IconicIcon.HASH));
            actions.add(MenuAction.Hashtag);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuAction action = actions.get(which);
                switch (action) {
                    case Hashtag: {
                        // hashtagMenuStartIndex counts the rows that come before the hashtag
                        // block, which is zero here. Subtracting it gives the entity index, so the
                        // third row maps to entity 2.
                        final int index = which - hashtagMenuStartIndex;
                        HashtagEntity[] hashTagEntities = status.getHashtagEntities();
                        HashtagEntity entity = hashTagEntities[index];

                        EditText editText = (EditText) findViewById(R.id.body_edit);
                        editText.append(" #" + entity.getText());
                    }
                    break;
                }
            }
        };

        if (items.size() == 0) {
            DebugLog.logDebug("showListItemClickMenu: no items");
        } else {
            builder.setAdapter(IconAlertDialogHelper.createAdapter(this, items, null), listener);
            AlertDialogWrapper alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void showScreenNameSelectDialog() {
        new ScreenNameSelectDialog(this, new ScreenNameSelectDialog.OnFinishListener() {
            @Override
            public void onSelected(String screenName) {
                EditText editText = (EditText) findViewById(R.id.body_edit);
                int insertStart = editText.getSelectionStart();
                DebugLog.logDebug("onSelected: insert[" + insertStart + "][" + screenName + "]");

                // 直前に@が入力済みなのでスクリーンネームのみ挿入する
                String name = screenName + " ";
                editText.getText().insert(insertStart, name);
            }
        }).show();
    }

    /**
     * Resolves the status and user for a tapped reply row. A user row uses that user's latest
     * status. A status row unwraps a retweet, so the menu lists the original tweet's hashtags. A
     * row with no status logs a warning and shows nothing.
     */
    protected void onListItemClickLogic(ListData listData, View v, int position) {
        User user = null;
        Status status = null;

        if (listData instanceof UserListData) {
            UserListData userData = (UserListData) listData;
            user = userData.user;
            status = user.getStatus();
        } else if (listData instanceof StatusListData) {
            StatusListData statusListData = (StatusListData) listData;

            status = statusListData.getStatus(this);
            if (user == null && status != null) {
                if (status.isRetweet()) {
                    status = status.getRetweetedStatus();
                }
                user = status.getUser();
            }
        }

        if (status == null) {
            DebugLog.logWarn("onListItemClickLogic, but status is null");
            return;
        }
        DebugLog.logDebug("onListItemClickLogic, status[" + status.getText() + "]");

        showListItemClickMenu(status, user, v, position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config, theme and orientation are applied before super.onCreate and setContentView, so
        // the inflated layout uses the chosen theme.
        TPUtil.myInitApplicationConfigForAllView(this);

        mySetTheme(this);

        setRequestedOrientation(TPConfig.screenOrientation);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compose_tweet);

        // 設定の読み込み
        DebugLog.traceWithCaller("start");
        ThemeColor.load(this, TPConfig.theme);


        // Extras are optional. Without them the draft key and account id stay -1, the error
        // message stays null and the reply data keeps its -1 defaults.
        Bundle extras = getIntent().getExtras();
        long draftKey = -1;
        String errorMessage = null;
        long accountId = -1;
        if (extras != null) {
            mReplyData.loadFromExtras(extras);

            accountId = extras.getLong("ACCOUNT_ID", -1);

            if (extras.getBoolean("FROM_NOTIFICATION")) {
                // From notification, so clear notification itself
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Launched from a notification, so notification id 1 is cancelled.
                notificationManager.cancel(1);
            }

            draftKey = extras.getLong("RESTORE_DRAFT_KEY", -1);

            errorMessage = extras.getString("ERROR_MESSAGE");
        }

        // ログインしてなかったら終了
        mScreenName = TPConfig.getMyScreenName(this, accountId);
        // No screen name for this account id means nobody is logged in. The activity shows a toast
        // and finishes here, before any view is wired.
        if (mScreenName == null) {
            Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // Recyclerview の設定をする
        RecyclerView replyListView = (RecyclerView) findViewById(R.id.list);
        // The reply list is built from mReplyData, which loadFromExtras has already filled above.
        setupReplyStatusList(replyListView);

        // タイトルバー
        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        // Twitter プロフィールアイコン
        new LoadTwitterAccountIconForActionBarTask().parallelExecute(mScreenName);

        // mBaseTitle must be captured before the first doUpdateTitle, which prepends the length
        // and appends the account to it.
        mBaseTitle = getTitle();
        doUpdateTitle();

        // Sets up the editor, preset text, cursor, the top submit button, the picture buttons and
        // any images passed in the extras.
        initForTweet(extras);


        final EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
        mySetImeLandscapeFix(bodyEdit);

        mySetBodyEditFontSize();

        // マッシュルームボタン
        ImageButton submitButton = (ImageButton) findViewById(R.id.mush_button_top);
        submitButton.setOnClickListener(mushButtonOnClickListener);

        setMushroomButtonVisibility();

        {
            // ハッシュタグ設定
            ImageButton hashtagButton = (ImageButton) findViewById(R.id.hashtag_button);
            hashtagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHashtagsMenu();
                }
            });
            // The button color reflects the stored live-mode flag as the screen opens.
            updateHashtagButtonState();
            hashtagButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles live mode. Turning it off strips a trailing space plus
                    // the saved tags. For example, "hello #a" with tags "#a" is 8 chars, removing
                    // 3 leaves "hello". Turning it on appends the tags through
                    // prepareLiveTweetMode. The flag is then flipped and saved.
                    EditText editText = (EditText) findViewById(R.id.body_edit);
                    if (editText == null) {
                        return false;
                    }

                    String hashtagsForLiveTweetMode = getHashtagsForLiveTweetModeFromPref();

                    final String currText = editText.getText().toString();
                    if (TPConfig.liveTweetMode) {
                        // すでに付加しているなら取り除く
                        if (hashtagsForLiveTweetMode != null
                                && hashtagsForLiveTweetMode.length() > 0
                                && currText.endsWith(" " + hashtagsForLiveTweetMode)) {
                            editText.setText(currText.substring(0, currText.length() - (hashtagsForLiveTweetMode.length() + 1)));
                        }
                    } else {
                        // 必要なら末尾に付加する
                        prepareLiveTweetMode(editText);
                    }

                    // トグル状態
                    TPConfig.liveTweetMode = !TPConfig.liveTweetMode;
                    TPConfig.save(TweetComposeActivity.this);

                    // ボタンの見た目を更新
                    updateHashtagButtonState();

                    // longtap 消費
                    return true;
                }
            });
        }

        {
            // スクリーンネーム補完
            ImageButton screenNameSelectButton = (ImageButton) findViewById(R.id.screen_name_select_button);
            // Inserts "@name " at the cursor. It differs from showScreenNameSelectDialog, which
            // assumes the '@' was already typed.
            screenNameSelectButton.setImageDrawable(MenuItemFactory.createIcon(this, IconicIcon.AT, 28));
            screenNameSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ScreenNameSelectDialog(TweetComposeActivity.this, new ScreenNameSelectDialog.OnFinishListener() {
                        @Override
                        public void onSelected(String screenName) {
                            int insertStart = bodyEdit.getSelectionStart();
                            DebugLog.logDebug("onSelected: insert[" + insertStart + "][" + screenName + "]");

                            String name = "@" + screenName + " ";
                            bodyEdit.getText().insert(insertStart, name);
                        }
                    }).show();
                }
            });
        }

        {
            // twicca プラグイン呼び出し
            PackageManager packageManager = getPackageManager();
            Intent queryIntent = new Intent("jp.r246.twicca.ACTION_EDIT_TWEET");
            final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                    queryIntent, PackageManager.MATCH_DEFAULT_ONLY);

            ImageButton pluginButton = (ImageButton) findViewById(R.id.plugin_button);
            // The plugin button appears only when at least one activity answers the edit action;
            // otherwise it is removed from the layout.
            if (resolveInfo.size() > 0) {
                // プラグインあり
                pluginButton.setImageDrawable(MenuItemFactory.createIcon(this, FontAwesomeIcon.PLUS_SIGN, 28));
                pluginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTwiccaEditTweetPluginList();
                    }
                });
            } else {
                // プラグインなし
                pluginButton.setVisibility(View.GONE);
            }
        }

        {
            // 下書き
            ImageButton draftsButton = (ImageButton) findViewById(R.id.drafts_button);
            draftsButton.setImageDrawable(MenuItemFactory.createIcon(this, FontAwesomeIcon.FILE_ALT, 28));
            draftsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDraftsManager.showDraftsMenu();
                }
            });
        }

        // The arrow button is visible only when a reply list exists, and its icon follows
        // mShowReplyArea.
        updateReplyAreaToggleButtonState();
        final ImageButton replyAreaToggleButton = (ImageButton) findViewById(R.id.reply_area_toggle_button);
        replyAreaToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReplayAreaVisibility();
            }
        });
        replyAreaToggleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press hides the arrow button only while the list is hidden. It stays
                // hidden until updateReplyAreaToggleButtonState runs again, for example when the
                // menu toggles the list.
                if (!mShowReplyArea) {
                    // リプライ非表示時のみ長押しでボタン自体を非表示化する
                    replyAreaToggleButton.setVisibility(View.GONE);
                    return true;
                }
                // 未消費
                return false;
            }
        });

        // Initial image-area state: hidden until an image is attached, as long as the user has not
        // hidden it.
        updateAttachedImageAreaVisibility();

        // 下書きからの復旧
        if (draftKey != -1) {
            // Draft restore runs after the editor, the buttons and the text from the extras are
            // set up.
            mDraftsManager.restoreDraft(draftKey);
        }

        // エラーメッセージの表示
        if (errorMessage != null) {
            // The error message passed in the extras is shown only after the screen is fully
            // built.
            TPUtil.showErrorMessage(this, errorMessage, true);
        }

        // Runs last and may open the account-switch dialog over the finished screen.
        confirmAutoAccountChangeToReplyingUserOfInReplyToStatus();
    }

    /**
     * 返信先ツイートに合わせたアカウントへの切替確認
     */
    private void confirmAutoAccountChangeToReplyingUserOfInReplyToStatus() {
        // Looks at the cached tweet being replied to and reads who that tweet itself replied to.
        // If that account differs from the current one and is among the saved accounts, the user
        // is asked to switch. For example, posting as @a to a tweet that replied to @b, with @b
        // saved, offers "@a -> @b".
        if (mReplyData.inReplyToStatusId < 0) {
            DebugLog.logDebug("confirmAutoAccountChange: 返信Statusがないのでアカウント切替不要");
            return;
        }
        Status replyStatus = App.sStatusCache.get(mReplyData.inReplyToStatusId);
        if (replyStatus == null) {
            DebugLog.logWarn("ConfirmAutoAccountChange: 返信Statusが取得できないのでアカウント切替不可");
            return;
        }

        String inReplyToScreenName = replyStatus.getInReplyToScreenName();
        long inReplyToUserId = replyStatus.getInReplyToUserId();
        if (inReplyToScreenName == null || inReplyToScreenName.length() == 0
                || inReplyToUserId <= 0) {
            DebugLog.logDebug("ConfirmAutoAccountChange: 返信Statusに返信先がないのでアカウント切替不要");
            return;
        }

        // Compares screen names with case-sensitive equals only.
        if (mScreenName.equals(inReplyToScreenName)) {
            DebugLog.logDebug("ConfirmAutoAccountChange: 既にそのアカウントなのでアカウント切替不要");
            return;
        }
        List<TPAccount> accountList = AccountConfig.getAccountsShared(this);
        for (TPAccount accessToken : accountList) {
            // An account matches by user id or by screen name. The first match asks and returns,
            // so at most one dialog appears.
            if (accessToken.userId == inReplyToUserId
                    || accessToken.screenName.equals(inReplyToScreenName)) {
                // 返信先アカウントにあわせてアカウント変更の確認
                showAccountAutoSelectConfirmDialog(accessToken);
                return;
            }
        }

        DebugLog.logDebug("ConfirmAutoAccountChange: 返信Statusの返信先アカウントを持っていないのでアカウント切替不要");
    }

    private void showAccountAutoSelectConfirmDialog(final TPAccount accessToken) {
        DebugLog.logDebug("ConfirmAutoAccountChange: 返信Statusの返信先アカウントがあるので切替確認");

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        // The title shows "@current -> @target". OK switches through switchToOtherAccount, and
        // cancel keeps the current account.
        builder.setTitle("@" + mScreenName + " -> @" + accessToken.screenName);
        builder.setMessage(R.string.account_change_confirm);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // アカウント変更
                switchToOtherAccount(accessToken);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.create().show();
    }

    /**
     * Picks black or white icons by theme, using the "less" icon while the list is shown and
     * "more" while hidden. Without any rows the button is gone.
     */
    private void updateReplyAreaToggleButtonState() {
        ImageButton arrowButton = (ImageButton) findViewById(R.id.reply_area_toggle_button);
        if (mStatusList != null && mStatusList.size() > 0) {
            arrowButton.setVisibility(View.VISIBLE);

            if (ThemeColor.isLightTheme(TPConfig.theme)) {
                arrowButton.setImageResource(mShowReplyArea ? R.drawable.ic_unfold_less_black_24dp : R.drawable.ic_unfold_more_black_24dp);
            } else {
                arrowButton.setImageResource(mShowReplyArea ? R.drawable.ic_unfold_less_white_24dp : R.drawable.ic_unfold_more_white_24dp);
            }
        } else {
            arrowButton.setVisibility(View.GONE);
        }
    }

    private void toggleReplayAreaVisibility() {
        // ステータスリストの表示非表示切り替え
        findViewById(R.id.list).setVisibility(mShowReplyArea ? View.GONE : View.VISIBLE);
        mShowReplyArea = !mShowReplyArea;
        supportInvalidateOptionsMenu();

        // 矢印ボタンの向きを切り替え
        updateReplyAreaToggleButtonState();
    }

    private void toggleAttachedImageAreaVisibility() {
        // The flag flips first so the area refresh and the menu title both see the new value.
        mShowAttachedImageArea = !mShowAttachedImageArea;
        updateAttachedImageAreaVisibility();
        supportInvalidateOptionsMenu();
    }

    protected void updateAttachedImageAreaVisibility() {
        // 非表示指定のとき、または添付画像がないときは消す
        int visibility = View.GONE;
        // Both conditions must hold. Hiding the area with images attached keeps them attached, and
        // with zero images the area stays gone whatever the flag says.
        if (mShowAttachedImageArea && mFileAttachDelegate.mAttachedImageFilenames.size() > 0) {
            visibility = View.VISIBLE;
        }
        findViewById(R.id.LinearLayoutForPicture).setVisibility(visibility);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onRestoreInstanceState runs after onCreate, which has already built the title and icon
        // from the extras. They are rebuilt here from the restored screen name, which is kept as
        // is when the key is missing.
        super.onRestoreInstanceState(savedInstanceState);

        DebugLog.infoWithCaller("restore");

        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState);

        mReplyData.onRestoreInstanceState(savedInstanceState);

        // restore my fields.
        String screenName = savedInstanceState.getString("ScreenName");
        if (screenName != null) {
            mScreenName = screenName;
        }

        // title を再更新する
        doUpdateTitle();
        new LoadTwitterAccountIconForActionBarTask().parallelExecute(mScreenName);
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onRestoreInstanceState reads. The visibility flags and the reply
        // list are not saved, and onCreate rebuilds the list from the same intent extras.
        super.onSaveInstanceState(outState);

        DebugLog.infoWithCaller("save");

        mFileAttachDelegate.onSaveInstanceState(outState);

        mReplyData.onSaveInstanceState(outState);

        outState.putString("ScreenName", mScreenName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DebugLog.infoWithCaller("start");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The account item is always shown. The tweet item follows a preference that defaults to
        // false. The reply toggle appears only with a reply list, and the image toggle always
        // appears. Both toggle titles follow the current flags.
        DebugLog.traceWithCaller("start");
        {
            // 全テーマ共通メニューの設定
            menu.findItem(R.id.menu_account)
                    .setVisible(true)
                    .setIcon(MenuItemFactory.createIcon(this, EntypoIcon.USERS, 28));

            SharedPreferences pref = TPConfig.getSharedPreferences(this);
            menu.findItem(R.id.menu_tweet)
                    .setVisible(pref.getBoolean("ShowActionbarTweetButton", false))
                    .setIcon(MenuItemFactory.createIcon(this, EntypoIcon.PAPER_PLANE, 28));

            // リプライ表示/非表示
            if (mStatusList != null && mStatusList.size() > 0) {
                menu.findItem(R.id.menu_hide_reply_area)
                        .setVisible(true)
                        .setTitle(mShowReplyArea ?
                                R.string.menu_hide_reply_area :
                                R.string.menu_show_reply_area)
                        .setIcon(MenuItemFactory.createIcon(this, EntypoIcon.REPLY, 32, TPConfig.funcColorConfig));
            } else {
                menu.findItem(R.id.menu_hide_reply_area)
                        .setVisible(false);
            }

            // 画像の表示/非表示はリプライがなくても使える
            menu.findItem(R.id.menu_hide_attached_image_area)
                    .setVisible(true)
                    .setTitle(mShowAttachedImageArea ?
                            R.string.menu_hide_attached_image_area :
                            R.string.menu_show_attached_image_area)
                    .setIcon(MenuItemFactory.createIcon(this, EntypoIcon.PICTURE, 32, TPConfig.funcColorConfig));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onChangedSelectedPicture() {
        // The delegate calls this after the selected pictures change, so the area appears with the
        // first image and disappears with the last.
        updateAttachedImageAreaVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four ids handled here. Other ids go to the base class, and a null
        // item returns false.
        boolean consumed = false;

        DebugLog.traceWithCaller("start");
        if (item != null) {
            if (item.getItemId() == R.id.menu_account) {
                // アカウント選択
                final AccountListLoadTaskSimple task
                        = new AccountListLoadTaskSimple(this, mScreenName, null, new AccountListLoadTaskSimple.OnAccountSelectedListener() {
                    @Override
                    public void onSelected(TPAccount accessToken) {
                        // screenName 更新
                        switchToOtherAccount(accessToken);
                    }
                });
                // The account list loads in the background. The chosen account is applied with
                // switchToOtherAccount.
                task.parallelExecute();
                consumed = true;

            } else if (item.getItemId() == R.id.menu_tweet) {
                // ツイート
                myStartTweet();
                consumed = true;
            } else if (item.getItemId() == R.id.menu_hide_reply_area) {
                // リプライ表示切り替え
                toggleReplayAreaVisibility();
                consumed = true;
            } else if (item.getItemId() == R.id.menu_hide_attached_image_area) {
                // 画像表示切り替え
                toggleAttachedImageAreaVisibility();
                consumed = true;
            }

            if (!consumed) {
                consumed = super.onOptionsItemSelected(item);
            }
        }

        return consumed;
    }

    /**
     * Builds mStatusList from the caches. A reply user id wins over a reply status id. A status id
     * also pulls in its cached parent chain, and the id list is appended last. The list is shown
     * with an adapter only when at least one row was found.
     */
    public void setupReplyStatusList(RecyclerView replyTweetListView) {
        // 初期化
        replyTweetListView.setVisibility(View.GONE);
        mStatusList = null;

        // With a positive user id, the single status id and its chain are ignored, although the id
        // list below is still appended.
        if (mReplyData.inReplyToUserId > 0) {
            // ユーザ情報のキャッシュを参照
            User user = App.sUserCacheByUserId.get(mReplyData.inReplyToUserId);
            if (user == null) {
                DebugLog.logDebug("inReplyToUserId[" + mReplyData.inReplyToUserId + "], but not found.");
            } else {
                DebugLog.logDebug("inReplyToUserId[" + mReplyData.inReplyToUserId + "]");

                mStatusList = new LinkedList<>();
                mStatusList.add(new UserListData(user));
            }
        } else if (mReplyData.inReplyToStatusId > 0) {
            Status status = App.sStatusCache.get(mReplyData.inReplyToStatusId);
            if (status == null) {
                DebugLog.logDebug("inReplyToStatusId[" + mReplyData.inReplyToStatusId + "], but not found.");
            } else {
                DebugLog.logDebug("inReplyToStatusId[" + mReplyData.inReplyToStatusId + "]");

                mStatusList = new LinkedList<>();
                mStatusList.add(new StatusListData(status));

                // キャッシュにある返信元ツイートを最大100件まで辿る
                int count = 0;
                // Walks the parents until 100 extra rows, a cache miss or a non-positive id. For
                // example, with A replying to cached B and B replying to uncached C, the rows are
                // [A, B], and a long chain gives at most 101 rows.
                long inReplyToStatusId = status.getInReplyToStatusId();
                while (count < 100 && inReplyToStatusId > 0) {
                    status = App.sStatusCache.get(inReplyToStatusId);
                    if (status == null) {
                        break;
                    }
                    mStatusList.add(new StatusListData(status));

                    inReplyToStatusId = status.getInReplyToStatusId();

                    count++;
                }
            }
        }

        // 複数ツイートの場合もある
        if (mReplyData.inReplyToStatusIdList != null) {
            // Each cached id from the list is appended in order and uncached ids are skipped. The
            // list is created here when the paths above found nothing, and duplicates are not
            // filtered.
            for (final long statusId : mReplyData.inReplyToStatusIdList) {
                Status status = App.sStatusCache.get(statusId);
                if (status == null) {
                    DebugLog.logDebug("inReplyToStatusId[" + statusId + "], but not found.");
                } else {
                    DebugLog.logDebug("inReplyToStatusId[" + statusId + "]");

                    if (mStatusList == null) {
                        mStatusList = new LinkedList<>();
                    }
                    mStatusList.add(new StatusListData(status));
                }
            }
        }

        // Recyclerview の設定をする
        TPUtil.setupRecyclerView(replyTweetListView, this);

        // アダプタ設定
        if (mStatusList != null) {
            replyTweetListView.setVisibility(View.VISIBLE);
            final MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
            config.onRowClickListener = new MyRowAdapterForTimeline.OnRowClickListener() {
                @Override
                public void onClickQuoteArea(ListData target, int position) {
                }

                @Override
                public void onClickReplyThumbnail(ListData target, int position) {
                }

                @Override
                public void onClick(ListData listData, int position, View v) {
                    // The row is read back from the adapter's items at the tapped position rather
                    // than from the listData argument.
                    MyRowAdapterForTimeline adapter = (MyRowAdapterForTimeline) ((RecyclerView) findViewById(R.id.list)).getAdapter();
                    if (adapter == null) {
                        DebugLog.logError("mAdapter is null");
                        return;
                    }
                    ListData listData1 = adapter.renderer.items.get(position);
                    onListItemClickLogic(listData1, v, position);
                }

                @Override
                public boolean onLongClick(ListData target, int position, View v) {
                    return false;
                }

                @Override
                public void onClickThumbnail(ListData target, int position) {
                }

                @Override
                public boolean onLongClickThumbnail(ListData target, int position) {
                    return false;
                }

                @Override
                public void onClickPicture(View imageView, final ListData listData, int pictureIndex, int position) {
                    if (listData != null) {
                        DebugLog.logInfo("onClickRowListener.onClickPicture, [" + pictureIndex + "][" + listData.type + "]");
                        // A picture tap opens the viewer. A movie URL goes either to the external
                        // browser or to BrowserActivity, depending on which listener branch the
                        // judge result calls.
                        FragmentUtil.showPicture(TweetComposeActivity.this, listData, position, new FragmentUtil.OnShowPictureListener() {
                            @Override
                            public void openMovieUrlByJudgeResult(final String movieOriginalUrl, String movieUrl, TwitterImageUrlUtil.Twitter3rdMovieUrlType type, final ArrayList<TwitterImageUrlUtil.UrlEntityResult> urlList, String previewImageUrl, MediaEntity[] mediaEntities) {
                                FragmentUtil.openMovieUrlByJudgeResult(
                                        TweetComposeActivity.this,
                                        movieOriginalUrl,
                                        movieUrl,
                                        type,
                                        urlList,
                                        previewImageUrl,
                                        mediaEntities,
                                        new FragmentUtil.OpenMovieUrlByJudgeResultListener() {
                                            @Override
                                            public void openTweetOrExternalBrowser(String movieOriginalUrl) {
                                                TPUtil.openExternalBrowser(TweetComposeActivity.this, movieOriginalUrl);
                                            }

                                            @Override
                                            public void openInternalBrowser(String pageUrl, String browserUrl) {
                                                DebugLog.logDebug("openInternalBrowser: url[" + pageUrl + "], browserUrl[" + browserUrl + "]");
                                                Intent intent = BrowserActivity.createIntent(TweetComposeActivity.this, pageUrl, browserUrl);
                                                startActivity(intent);
                                            }
                                        });
                            }
                        });
                    }
                }

                @Override
                public boolean onLongClickPicture(View imageView, ListData listData, int pictureIndex, int position) {
                    return false;
                }
            };
            // Uses the user id found for account -1, and turns mute filtering off for these rows.
            config.myUserId = TPConfig.getMyUserId(this, -1);
            config.disableMute = true;

            final MyRowAdapterForTimeline adapter
                    = new MyRowAdapterForTimeline(this, null, -1, mStatusList, config);
            // The image getter needs the adapter, so it is created after it and stored in the
            // config the adapter was given.
            config.mImageGetter = new MyImageGetterForRowAdapter(this, adapter);
            replyTweetListView.setAdapter(adapter);

            // Each new list starts shown, and the menu is invalidated so the reply toggle item
            // appears with the right title.
            mShowReplyArea = true;
            supportInvalidateOptionsMenu();
        }
    }

    protected final void initPictureSelectButtons() {
        // 画像追加ボタン
        final ImageButton addPictureButton = (ImageButton) findViewById(R.id.picture_select_button);
        if (addPictureButton != null) {
            addPictureButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.ATTACH, 28));
            addPictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the delegate's attach limit a toast refuses. Otherwise the picker starts
                    // behind a storage-permission check.
                    if (mFileAttachDelegate.getAttachedImageCount() >= mFileAttachDelegate.mPhotoAttachCountMax) {
                        Toast.makeText(TweetComposeActivity.this, R.string.write_view_cannot_attach_anymore, Toast.LENGTH_SHORT).show();
                    } else {
                        TweetComposeActivityPermissionsDispatcher.showPictureQuickActionWithPermissionCheck(TweetComposeActivity.this);
                    }
                }
            });
            addPictureButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles the image area only when something is attached, and
                    // otherwise is left unconsumed.
                    if (mFileAttachDelegate.getAttachedImageCount() > 0) {
                        toggleAttachedImageAreaVisibility();
                        return true;
                    }
                    return false;
                }
            });
        }

        for (int i = 0; i < mFileAttachDelegate.mPhotoAttachCountMax; i++) {
            final ImageView imageView = (ImageView) findViewById(mFileAttachDelegate.getPicturePreviewImageViewIdByIndex(i));
            if (imageView != null) {
                // Copies the loop index into a final local so each preview's click handler keeps
                // its own slot.
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFileAttachDelegate.showPictureClickMenu(v, index);
                    }
                });
            }
        }
    }

    protected void showPictureQuickAction() {
        mFileAttachDelegate.showPictureQuickAction();
    }

    /**
     * Lists recent hashtags from preferences and shows a toast instead of a dialog when there are
     * none. A tap inserts the tag at the cursor, and a long press offers removal.
     */
    protected void showHashtagsMenu() {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);

        builder.setTitle(R.string.hashtag);

        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        final LinkedList<String> recentHashtags = HashTagUtil.loadHashtags(TPConfig.getSharedPreferences(this));
        if (recentHashtags == null || recentHashtags.size() == 0) {
            Toast.makeText(TweetComposeActivity.this, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show();
            return;
        }
        for (String hashtag : recentHashtags) {
            items.add(MenuItemFactory.createMenuItem(this, "#" + hashtag, IconicIcon.HASH));
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0 && which < recentHashtags.size()) {
                    String hashtag = recentHashtags.get(which);

                    EditText editText = (EditText) findViewById(R.id.body_edit);
                    int insertStart = editText.getSelectionStart();
                    DebugLog.logDebug("showHashtagsMenu: insert[" + insertStart + "][" + hashtag + "]");

                    String prefix = "";
                    final Editable currText = editText.getText();
                    // A leading space is added when the character before the cursor is not a
                    // space. For example, "abc" with the cursor at 3 and tag "x" gives "abc #x ",
                    // and a cursor at 0 gives "#x ".
                    if (insertStart != 0 &&
                            (currText.charAt(insertStart - 1) != ' ')) {
                        // スペースを付加
                        prefix += " ";
                    }

                    String hashtagText = prefix + "#" + hashtag + " ";
                    editText.getText().insert(insertStart, hashtagText);
                }
            }
        };

        final ArrayAdapter adapter = IconAlertDialogHelper.createAdapter(this, items, null);
        builder.setAdapter(adapter, listener);
        builder.setNegativeButton(R.string.common_cancel, null);
        final AlertDialogWrapper dialog = builder.create();

        // By the time afterLogic runs, confirmRemoveHashtag has already removed the entry from
        // recentHashtags, so items drops the same index to stay aligned. An emptied list closes
        // the dialog. Returning true keeps the long press from also inserting the tag.
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view,
                                           final int position,
                                           long id) {
                if (position >= 0 && position < recentHashtags.size()) {
                    confirmRemoveHashtag(TweetComposeActivity.this, position, recentHashtags, new Runnable() {
                        @Override
                        public void run() {
                            if (recentHashtags.size() > 0) {
                                // 残っているので更新
                                items.remove(position);
                                adapter.notifyDataSetChanged();
                            } else {
                                // リストが0になったときはメニュー削除
                                dialog.dismiss();
                            }
                        }
                    });
                }
                return true;
            }
        });

        dialog.show();
    }

    private void updateHashtagButtonState() {
        // 実況モードの有効/無効に応じて表示色を変える
        ((ImageButton) findViewById(R.id.hashtag_button))
                .setImageDrawable(MenuItemFactory.createIcon(
                        this,
                        IconicIcon.HASH,
                        28,
                        TPConfig.liveTweetMode ? 0xff1478ff : 0xff909090
                ));
    }

    private void initForTweet(Bundle extras) {
        final EditText bodyEdit = (EditText) findViewById(R.id.body_edit);

        // The editor accepts up to 2000 characters; the 140 limit is checked only on submit.
        setEditMaxLength(bodyEdit, 2000);

        bodyEditCommonSetup();

        assert bodyEdit != null;

        // @入力時にスクリーンネーム補完を起動する
        bodyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            // Watcher state: the last text it saw and when it last opened the name dialog. Both
            // live only as long as this listener.
            String mLastText = "";
            long mLastKickTime = 0;

            @Override
            public void afterTextChanged(Editable s) {
                final String text = s.toString();
                if (!mLastText.equals(text)) {

                    final int selectionStart = bodyEdit.getSelectionStart();
                    final int selectionEnd = bodyEdit.getSelectionEnd();
                    DebugLog.logDebug("TextWatcher: afterTextChanged["
                            + text + "], start[" + selectionStart + "], end[" + selectionEnd + "]");

                    // Shorter text means a deletion. The watcher records the text and stops, so
                    // backspacing onto an '@' does not open the dialog.
                    if (text.length() < mLastText.length()) {
                        DebugLog.logDebug("TextWatcher: afterTextChanged: 文字削除なので処理不要");
                        mLastText = text;
                        return;
                    }

                    mLastText = text;

                    long currentTime = System.currentTimeMillis();
                    // After a launch, further triggers are ignored for 3000 ms. For example, a
                    // second '@' 2000 ms later is skipped, but one at 3500 ms is accepted. With
                    // mLastKickTime starting at 0, the first '@' is never throttled.
                    if (currentTime - mLastKickTime < 3 * 1000) {
                        // N秒以内再起動なら呼ばない
                        DebugLog.logDebug("TextWatcher: afterTextChanged: 前回起動時からN秒以内なので起動しない["
                                + (currentTime - mLastKickTime) + "ms]");
                        return;
                    }

                    // 自動補完判定
                    if (TPConfig.useScreenNameCompletion
                            && selectionStart == selectionEnd
                            && selectionStart > 0
                            && text.length() > 0) {
                        // 一文字前が@かチェックする
                        int lastChar = selectionStart - 1;
                        // Fires only with a collapsed cursor just after an '@'; for example "hi @"
                        // has the cursor at 4 and char 3 is '@'. The dialog is posted 100 ms later
                        // instead of being opened inside the text callback.
                        if (text.charAt(lastChar) == '@') {
                            // 遅延起動
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showScreenNameSelectDialog();
                                }
                            }, 100);

                            mLastKickTime = currentTime;
                        }
                    }
                }
            }
        });

        // Live-mode tags are appended only when setDefaultBodyFromExtras returns false.
        if (!setDefaultBodyFromExtras(bodyEdit, extras)) {
            if (TPConfig.liveTweetMode) {
                prepareLiveTweetMode(bodyEdit);
            }
        }

        setAllowEmojiToEditText();

        bodyEdit.requestFocus();

        if (extras != null) {
            // 文字カーソル位置
            final int initCursorStart = extras.getInt("INIT_CURSOR_START", -1);
            final int initCursorEnd = extras.getInt("INIT_CURSOR_END", -1);
            // The initial selection is applied only when both ends are non-negative and ordered.
            // For example, start 5 with end 3 is ignored.
            if (initCursorStart >= 0 && initCursorEnd >= 0
                    && initCursorEnd >= initCursorStart) {
                bodyEdit.setSelection(initCursorStart, initCursorEnd);
            }
        }

        setTweetButtonVisibility();

        // top のツイートボタン
        Button topSubmitButton = (Button) findViewById(R.id.submit_button_top);
        assert topSubmitButton != null;
        // The top button goes through the same checks as the menu item.
        topSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myStartTweet();
            }
        });

        // PaperPlane ボタン
        topSubmitButton.setCompoundDrawablesWithIntrinsicBounds(
                MenuItemFactory.createIcon(this, EntypoIcon.PAPER_PLANE, 32),
                null, null, null);

        // Picture buttons are wired before any images from the extras are loaded.
        initPictureSelectButtons();

        if (extras != null) {
            // A single URI is loaded and then passed to onAfterPictureGotOrTaken, which may show
            // the upload chooser. URI_LIST loads without that callback, so no chooser appears.
            if (extras.containsKey("URI")) {
                // 単数
                final Uri uri = extras.getParcelable("URI");
                if (uri != null) {
                    final Uri[] uris = new Uri[]{uri};
                    mFileAttachDelegate.loadImageFromUri(uris, new Runnable() {
                        @Override
                        public void run() {
                            onAfterPictureGotOrTaken(uri);
                        }
                    });
                }
            } else if (extras.containsKey("URI_LIST")) {
                // 複数
                ArrayList<Uri> uriList = extras.getParcelableArrayList("URI_LIST");
                if (uriList != null && uriList.size() > 0) {
                    // At most 4 URIs are taken from URI_LIST. For example, 6 gives an array of 4,
                    // and the loop breaks at i = 4.
                    final Uri[] uris = new Uri[uriList.size() <= 4 ? uriList.size() : 4];
                    for (int i = 0; i < uriList.size(); ++i) {
                        if (i >= uris.length) {
                            break;
                        }
                        uris[i] = uriList.get(i);
                    }

                    mFileAttachDelegate.loadImageFromUri(uris, null);
                }
            }
        }
    }
}
