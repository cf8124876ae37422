/*
 * Composes and sends a direct message to one recipient, optionally shows the message being replied
 * to, and lets the user attach pictures and save or restore drafts. The recipient and reply target
 * come from intent extras built by createIntent and live in ReplyData. ReplyData is carried
 * through instance-state saves and drafts and is read when the send task is built. Sending runs
 * myStartDM (input check and optional confirm dialog), then startDirectMessage, then
 * MessagePostTask, which receives at most the first attached image. Picture selection passes
 * through MessageComposeActivityPermissionsDispatcher, which calls back showPictureQuickAction or
 * one of the denial handlers.
 */
package com.fennoria.ui.compose;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import iconfont.FontAwesomeIcon;
import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.MyImageGetterForRowAdapter;
import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterTextUtil;

import java.io.File;
import java.util.LinkedList;

import jp.quasatro.ui.AlertDialogWrapper.BuilderWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.MenuItemFactory;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;
import twitter4j.DirectMessage;

public class MessageComposeActivity extends ComposeActivityBase {

    /**
     * Recipient and reply target for the message, filled from extras, instance state or a draft;
     * -1 marks an unset id.
     */
    static class ReplyData {
        private long replyToMessageId = -1;
        // DM用
        private String recipientScreenName = null;
        private long recipientId = -1;

        /**
         * A missing RECIPIENT_ID extra yields 0 rather than -1, because no default is passed for
         * that key.
         */
        public void loadFromExtras(Bundle extras) {
            // createIntent omits this extra for negative ids, so the -1 default covers that case.
            replyToMessageId = extras.getLong("REPLY_TO_MESSAGE_ID", -1L);
            recipientScreenName = extras.getString("RECIPIENT_SCREEN_NAME");
            recipientId = extras.getLong("RECIPIENT_ID");
        }

        /**
         * The ids keep their current values when their keys are absent, but the screen name
         * becomes null in that case.
         */
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            replyToMessageId = savedInstanceState.getLong("ReplyToMessageId", replyToMessageId);        //long型を格納
            recipientScreenName = savedInstanceState.getString("RecipientScreenName");                  //String型を格納
            recipientId = savedInstanceState.getLong("RecipientId", recipientId);                        //long型を格納
        }

        /**
         * These keys differ from the intent-extra keys and must match the ones read in
         * onRestoreInstanceState.
         */
        public void onSaveInstanceState(Bundle outState) {
            // システム側で画面回転時に状態を自動的に退避復帰してくれる
            outState.putLong("ReplyToMessageId", replyToMessageId);
            outState.putString("RecipientScreenName", recipientScreenName);
            outState.putLong("RecipientId", recipientId);
        }

        /**
         * Each field is overwritten, with null or -1 for missing keys, so a restored draft fully
         * replaces the recipient set from the extras.
         */
        public void restoreFromDraft(JSONObject json) {
            recipientScreenName = json.optString("recipient_screen_name", null);
            DebugLog.logInfo("draft: recipient_screen_name[" + recipientScreenName + "]");
            recipientId = json.optLong("recipient_id", -1);
            DebugLog.logInfo("draft: recipient_id[" + recipientId + "]");
            replyToMessageId = json.optLong("reply_to_message_id", -1);
            DebugLog.logInfo("draft: reply_to_message_id[" + replyToMessageId + "]");
        }

        /**
         * The keys must match restoreFromDraft. With org.json, putting a null screen name removes
         * the key, and restoring it then yields null through the optString default.
         */
        public void saveToDraft(JSONObject d) throws JSONException {
            d.put("recipient_screen_name", recipientScreenName);
            d.put("recipient_id", recipientId);
            d.put("reply_to_message_id", replyToMessageId);
        }

    }

    // 対象ツイート
    private LinkedList<ListData> mMessageList;

    /**
     * -1 until onCreate reads ACCOUNT_ID; used to look up the own screen name and user id and
     * passed to the row adapter.
     */
    public long mAccountId;

    /**
     * Package-visible so MessageComposeDraftsManager can read and reset the attached image list
     * directly.
     */
    final FileAttachDelegate mFileAttachDelegate = new FileAttachDelegate(this, 1);

    /**
     * Request code for returning from the app details settings screen. It has the same value, 2,
     * as the dispatcher's permission request code.
     */
    private static final int REQUEST_APPLICATION_DETAILS_SETTINGS = 2;

    // 下書き保存/復元
    private final MessageComposeDraftsManager mDraftsManager = new MessageComposeDraftsManager(this);

    /**
     * Public so the drafts manager can restore into it and setupReplyArea can read the reply id.
     */
    public ReplyData mReplyData = new ReplyData();

    // サブ系エリアの表示/非表示
    private boolean mShowAttachedImageArea = true;

    /**
     * 指定したメッセージに対するダイレクトメッセージを作成するIntent
     *
     * @param context            ctx
     * @param accountId          Account ID
     * @param recipientScreenName 送信先の名前
     * @param recipientId 送信先のID
     * @param replyToMessageId   返信の対象となるメッセージのID
     * @return Intent
     */
    public static Intent createIntent(final Context context, final long accountId, final String recipientScreenName, final long recipientId, final long replyToMessageId) {
        Intent intent = new Intent(context, MessageComposeActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("RECIPIENT_SCREEN_NAME", recipientScreenName);
        intent.putExtra("RECIPIENT_ID", recipientId);
        // A negative reply id is left out so ReplyData falls back to -1 and no reply row is shown.
        if (replyToMessageId >= 0) {
            intent.putExtra("REPLY_TO_MESSAGE_ID", replyToMessageId);
        }
        return intent;
    }

    /**
     * onCreate passes the intent extras here, not the saved state, so the default body and the
     * INIT_CURSOR_* range are read from the launching intent.
     */
    private void initForDM(Bundle savedInstanceState) {
        EditText body = (EditText) findViewById(R.id.body_edit);
        // Caps the body at 10000 characters.
        setEditMaxLength(body, 10000);
        bodyEditCommonSetup();
        setDefaultBodyFromExtras(body, savedInstanceState);
        setAllowEmojiToEditText();
        body.requestFocus();
        if (savedInstanceState != null) {
            int cursorStart = savedInstanceState.getInt("INIT_CURSOR_START", -1);
            int cursorEnd = savedInstanceState.getInt("INIT_CURSOR_END", -1);
            // The selection is applied only for a non-negative, ordered range, e.g. start 2 and
            // end 5; start 5 with end 2, or a missing key (-1), is ignored.
            if (cursorStart >= 0 && cursorEnd >= 0
                    && cursorEnd >= cursorStart) {
                body.setSelection(cursorStart, cursorEnd);
            }
        }
        setTweetButtonVisibility();
        //noinspection ConstantConditions
        ((Button) findViewById(R.id.submit_button_top)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myStartDM();
            }
        });
        initPictureSelectButtons();
    }

    /**
     * Entry point for both the submit button and the action bar item; validates the input before
     * anything is sent.
     */
    private void myStartDM() {
        EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
        //noinspection ConstantConditions
        String body = bodyEdit.getText().toString();

        // Sending needs either body text or at least one image. An image-only message is allowed,
        // and a fully empty form only shows a toast.
        if (body.length() > 0 || mFileAttachDelegate.getAttachedImageCount() != 0) {

            TPUtil.hideSoftKeyboard(this, getCurrentFocus());

            // ツイート確認ダイアログのON/OFF
            if (TPConfig.showTweetConfirmDialog) {
                BuilderWrapper alertDlg = new BuilderWrapper(this);
                String screenName = mReplyData.recipientScreenName;
                String message = getString(R.string.write_view_dm_confirm, screenName);
                // With text, the confirm line becomes the title and the body is shown below it;
                // with an image only, a generic title is used and the confirm line becomes the
                // message.
                if (body.length() > 0) {
                    alertDlg.setTitle(message);
                    alertDlg.setMessage(body);
                } else {
                    alertDlg.setTitle(R.string.write_view_activity_title);
                    alertDlg.setMessage(message);
                }
                // Only the positive button sends; the neutral "no" just closes the dialog.
                alertDlg.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        startDirectMessage();
                    }
                })
                        .setNeutralButton(R.string.common_no, null)
                        .show();
            } else {
                startDirectMessage();
            }
        } else {
            Toast.makeText(this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The body is read again here, so the text at confirmation time is what gets sent.
     */
    private void startDirectMessage() {
        //noinspection ConstantConditions
        String body = ((EditText) findViewById(R.id.body_edit)).getText().toString();
        DebugLog.logInfo("input text : body[" + body + "]");

        DebugLog.traceWithCaller("recipientId[" + mReplyData.recipientId + "][" + mReplyData.recipientScreenName + "]");

        MessagePostTask asyncTask = new MessagePostTask(this, mReplyData.recipientId, mReplyData.recipientScreenName, body);

        // Only the first image path is handed to the task; any further paths are not uploaded.
        String[] paths = mFileAttachDelegate.makeImagePaths();
        if (paths.length > 0) {
            asyncTask.setUploadImageFile(new File(paths[0]));
        }

        asyncTask.parallelExecute();
    }

    /**
     * mShowAttachedImageArea records the current state: true means visible, so a true value hides
     * the area and is then flipped to false.
     */
    private void toggleAttachedImageAreaVisibility() {
        View linearLayoutForPicture = findViewById(R.id.LinearLayoutForPicture);
        linearLayoutForPicture.setVisibility(mShowAttachedImageArea ? View.GONE : View.VISIBLE);
        mShowAttachedImageArea = !mShowAttachedImageArea;
        // Rebuilding the menu lets onPrepareOptionsMenu switch the item title between hide and
        // show.
        supportInvalidateOptionsMenu();
    }

    /**
     * Rebuilds the title from mBaseTitle each time, so mBaseTitle must be set first, as onCreate
     * does before its first call.
     */
    @Override
    protected void doUpdateTitle() {
        // 現在の文字数を取得する
        EditText body = (EditText) findViewById(R.id.body_edit);
        // The length is counted with Twitter text rules rather than String.length.
        int length = TwitterTextUtil.getTweetLength(body.getText().toString());

        // タイトル更新
        StringBuilder title = new StringBuilder(mBaseTitle.toString());
        String screenName = TPConfig.getMyScreenName(this, mAccountId);
        if (screenName != null) {
            title.append(" ").append("@").append(screenName);
        }
        // For example, with 5 counted characters, base title "DM" and screen name "abc", the title
        // becomes "[5" plus the chars string plus "] DM @abc", and a leading space is added when
        // it is set.
        if (length > 0) {
            title.insert(0, "[" + length + getString(R.string.write_view_chars) + "] ");
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(" " + title.toString());
        }
    }

    /**
     * Wires the attach button and the per-slot preview images; a view missing from the layout is
     * skipped.
     */
    protected final void initPictureSelectButtons() {
        {
            // ▼ボタン
            ImageButton button = (ImageButton) findViewById(R.id.picture_select_button);
            if (button != null) {
                button.setImageDrawable(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.ATTACH, 28));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refuses further picking once the attached count reaches the delegate's
                        // maximum.
                        if (mFileAttachDelegate.getAttachedImageCount() >= mFileAttachDelegate.mPhotoAttachCountMax) {
                            Toast.makeText(MessageComposeActivity.this, R.string.write_view_cannot_attach_anymore, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Goes through the dispatcher so the picker opens only with storage
                        // permission.
                        MessageComposeActivityPermissionsDispatcher.showPictureQuickActionWithPermissionCheck(MessageComposeActivity.this);
                    }
                });
                button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        boolean consume;
                        // A long press is consumed only when images exist. Otherwise it returns
                        // false, so the default long-click handling still runs.
                        if (mFileAttachDelegate.getAttachedImageCount() > 0) {
                            // 選択中の画像があるなら　添付画像エリアの表示／非表示切替とする
                            toggleAttachedImageAreaVisibility();
                            consume = true;
                        } else {
                            consume = false;
                        }
                        return consume;
                    }
                });
            }
        }

        {
            // プレビューイメージ
            for (int i = 0; i < mFileAttachDelegate.mPhotoAttachCountMax; i++) {
                // Preview view ids come from the delegate by slot index, from 0 to the maximum
                // count minus one.
                ImageView v = (ImageView) findViewById(mFileAttachDelegate.getPicturePreviewImageViewIdByIndex(i));
                if (v != null) {
                    // A final copy of the loop index is captured so each listener opens the menu
                    // for its own slot.
                    final int index = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFileAttachDelegate.showPictureClickMenu(v, index);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only when the body is empty and no image is attached.
     */
    @Override
    protected boolean isInitialInputState() {
        //noinspection ConstantConditions
        return ((EditText) findViewById(R.id.body_edit)).getText().toString().length() == 0
                && mFileAttachDelegate.getAttachedImageCount() == 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to the attach delegate first, so picker and camera results are
        // handled there before the settings-return case below.
        mFileAttachDelegate.onActivityResult(requestCode, resultCode, data);

        // requestCodeごとに処理する
        switch (requestCode) {
            // Returning from the settings screen reopens the picker if storage permission was
            // granted there; otherwise it only logs a warning.
            case REQUEST_APPLICATION_DETAILS_SETTINGS:
                // 設定画面からの復帰
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // パーミッション付与済
                    MessageComposeActivityPermissionsDispatcher.showPictureQuickActionWithPermissionCheck(this);
                } else {
                    DebugLog.warnWithCaller("設定画面から戻るも権限がないので続行不可");
                }
                break;
        }
    }

    @Override
    protected void onAfterPictureGotOrTaken(Uri imageUri1) {

    }

    @Override
    public void onChangedSelectedPicture() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The config, theme and orientation are applied before super.onCreate and setContentView,
        // so the activity is built with them.
        TPUtil.myInitApplicationConfigForAllView(this);

        mySetTheme(this);
        setRequestedOrientation(TPConfig.screenOrientation);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_message);
        DebugLog.logDebug("WriteViewForMessage.onCreate");

        ThemeColor.load(this, TPConfig.theme);

        // インテントの受信
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Stays -1 when the intent carries no extras.
        mAccountId = -1; // dummy
        if (extras != null) {
            // 返信先設定
            mReplyData.loadFromExtras(extras);
            mAccountId = extras.getLong("ACCOUNT_ID", -1);
        }

        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        assert listView != null;
        setupReplyArea(listView);

        // アイコン設定
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        //noinspection ConstantConditions
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        // The account icon for the action bar is loaded in a task, keyed by the own screen name
        // for this account.
        new LoadTwitterAccountIconForActionBarTask().parallelExecute(TPConfig.getMyScreenName(this, mAccountId));

        // The layout's base title is captured before doUpdateTitle adds the count and screen name
        // to it.
        mBaseTitle = getTitle();
        doUpdateTitle();

        // Passes the intent extras, not savedInstanceState; see initForDM.
        initForDM(extras);

        mySetImeLandscapeFix((EditText) findViewById(R.id.body_edit));
        mySetBodyEditFontSize();

        {
            ImageButton mush_button_top = (ImageButton) findViewById(R.id.mush_button_top);
            assert mush_button_top != null;
            mush_button_top.setOnClickListener(mushButtonOnClickListener);
        }
        setMushroomButtonVisibility();

        ImageButton draftsButton = (ImageButton) findViewById(R.id.drafts_button);
        assert draftsButton != null;
        draftsButton.setImageDrawable(MenuItemFactory.createIcon(this, FontAwesomeIcon.FILE_ALT, 28, ThemeColor.dateTextColor));
        draftsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDraftsManager.showDraftsMenu();
            }
        });
    }

    /**
     * Three choices: save a draft and finish, discard and finish, or cancel and keep editing.
     */
    @Override
    protected void onFinishBackKey() {
        BuilderWrapper dialog = new BuilderWrapper(MessageComposeActivity.this);
        dialog.setTitle(R.string.write_view_finish_confirm_title)
                .setMessage(R.string.write_view_finish_save_confirm_message)
                .setPositiveButton(R.string.write_view_finish_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mDraftsManager.saveToDraft();
                        finish();
                    }
                }
        )
                .setNeutralButton(R.string.write_view_finish_save_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                }
        )
                .setNegativeButton(R.string.write_view_finish_save_cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.logDebug("WriteViewForMessage.onOptionsItemSelected");
        // A null item is reported as not handled.
        if (item == null) {
            return false;
        }

        if (item.getItemId() == R.id.menu_tweet) {
            // (メッセージ)作成
            myStartDM();
        } else if (item.getItemId() == R.id.menu_hide_attached_image_area) {
            // ■添付画像の表示／非表示
            toggleAttachedImageAreaVisibility();
        } else {
            // Only the send and attached-area items are handled here; all others go to the base
            // class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each supportInvalidateOptionsMenu call, so the titles and visibility
        // below follow the current state.
        DebugLog.logDebug("onPrepareOptionsMenu");

        // アカウントアイコンは常に非表示にする
        menu.findItem(R.id.menu_account).setVisible(false);

        // アクションバーにツイートボタンを表示するかどうか
        SharedPreferences pref = TPConfig.getSharedPreferences(this);
        // The send item shows only when the ShowActionbarTweetButton preference is on, which
        // defaults to off.
        menu.findItem(R.id.menu_tweet)
                .setVisible(pref.getBoolean("ShowActionbarTweetButton", false))
                .setIcon(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.PAPER_PLANE, 28));

        // リプライ先の表示/非表示
        menu.findItem(R.id.menu_hide_reply_area)
                .setVisible(false);

        // 選択画像エリアの表示/非表示
        menu.findItem(R.id.menu_hide_attached_image_area)
                .setVisible(true)   //常に表示
                .setTitle(mShowAttachedImageArea ? R.string.menu_hide_attached_image_area : R.string.menu_show_attached_image_area)
                .setIcon(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.PICTURE, 32, TPConfig.funcColorConfig));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The dispatcher handles its own request code, opening the picker or a denial handler.
        MessageComposeActivityPermissionsDispatcher.onRequestPermissionsResult(
                MessageComposeActivity.this, requestCode, grantResults);

        // The dispatcher's code is also 2, so a storage permission result reaches this case too
        // and is only logged here.
        switch (requestCode) {
            case REQUEST_APPLICATION_DETAILS_SETTINGS:
                // 設定画面からの復帰
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // パーミッション付与済 (クイックアクションは Dispatcher 側で表示済)
                    DebugLog.logDebug("permission granted");
                } else {
                    DebugLog.warnWithCaller("設定画面から戻るも権限がないので続行不可");
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DebugLog.infoWithCaller("start");

        // The attachments and the reply data are restored before the title is rebuilt from them.
        mFileAttachDelegate.onRestoreInstanceState(savedInstanceState);

        mReplyData.onRestoreInstanceState(savedInstanceState);

        doUpdateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.infoWithCaller("start");

        // Saves the same state that onRestoreInstanceState reads back.
        mFileAttachDelegate.onSaveInstanceState(outState);

        mReplyData.onSaveInstanceState(outState);
    }

    /**
     * 返信欄を有効にする
     *
     * @param listView リストビュー
     */
    public void setupReplyArea(RecyclerView listView) {
        // 返信先はデフォルトで非表示とする
        listView.setVisibility(View.GONE);

        // The reply list stays hidden unless a reply id above 0 is set and its message is in the
        // DM cache. This runs from onCreate and again after a draft restore.
        TPUtil.setupRecyclerView(listView, this);

        // DM...
        if (mReplyData.replyToMessageId > 0) {
            // メッセージ ID が指定されている場合
            // キャッシュから DM を取得する
            DirectMessage msg = App.sDMCache.get(mReplyData.replyToMessageId);
            // On a cache miss the list stays hidden and no adapter is set.
            if (msg != null) {
                // キャッシュに存在する場合 => リストに表示する
                listView.setVisibility(View.VISIBLE);

                // The list holds just the single message being replied to.
                mMessageList = new LinkedList<ListData>();
                mMessageList.add(new DMListData(msg));

                MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
                config.onRowClickListener = null;    // 本文クリックの動作を既定のままにする。
                config.myUserId = TPConfig.getMyUserId(this, mAccountId);
                config.disableMute = true;
                MyRowAdapterForTimeline rowAdapter = new MyRowAdapterForTimeline(this, null, mAccountId, mMessageList, config);
                // The image getter needs the adapter, so it is attached to the config after the
                // adapter is built.
                config.mImageGetter = new MyImageGetterForRowAdapter(this, rowAdapter);
                listView.setAdapter(rowAdapter);
            }
        }
    }

    /**
     * Called when the user denies the permission but may still be asked again, and from the
     * permission request's cancel.
     */
    public void showDeniedForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied");
        Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when the system will no longer show the prompt; the only remaining route is the app
     * settings screen.
     */
    public void showNeverAskForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied (never ask)");

        // 「許可しない」が選択されたので、
        // あとはアプリケーション設定画面からの変更を促す
        BuilderWrapper builder = new BuilderWrapper(this);
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        // Not cancelable, so the dialog ends only through OK. The settings screen's result comes
        // back to onActivityResult with REQUEST_APPLICATION_DETAILS_SETTINGS.
        builder.setNotCancelable();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // アプリケーション設定画面を起動する
                startActivityForResult(TPUtil.createApplicationDetailsSettingsOpenIntent(MessageComposeActivity.this),
                        REQUEST_APPLICATION_DETAILS_SETTINGS);
            }
        });
        builder.show();
    }

    // クイックアクションを表示して画像を選択させる
    protected void showPictureQuickAction() {
        // The dispatcher calls this only when the permission is already held or was just granted.
        mFileAttachDelegate.showPictureQuickAction();
    }

    public void showRationaleForExternalStorage(PermissionRequest request) {
        // The delegate shows the explanation and then calls proceed or cancel on the request.
        mFileAttachDelegate.showRationaleForExternalStorage(request);
    }


}
