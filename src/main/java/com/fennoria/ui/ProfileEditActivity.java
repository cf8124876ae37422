/*
 * Lets the signed-in user edit their profile. onCreate wires the views, renders blank fields, then
 * starts ProfileLoadTask, whose result is stored in mLoadedUser and rendered by doRender. Picking
 * an icon or banner returns through onActivityResult, which resizes the image into one private
 * temp JPEG and starts an upload task that reads that file. The save button sends the four text
 * fields and closes the screen with RESULT_OK on success. The text fields and the mFieldsRestored
 * flag survive recreation through the instance-state bundle, so a load that finishes later does
 * not overwrite text the user has typed.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.compose.ComposeActivityBase;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.ProfileImageUtil;
import com.fennoria.util.ProfileUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterTextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class ProfileEditActivity extends AppCompatActivity {

    /**
     * Request codes tell onActivityResult which picker returned: the user icon or the banner.
     */
    protected static final int REQUEST_GET_USERICON = 0;
    protected static final int REQUEST_GET_BANNER = 1;

    /**
     * Null until ProfileLoadTask succeeds; an icon upload also replaces it with the returned user.
     * onSaveInstanceState reads it to decide whether the fields already hold loaded data.
     */
    public User mLoadedUser = null;

    // True once loaded edit fields were restored from saved state; doRender then keeps their text.
    private boolean mFieldsRestored = false;

    // 一時保存用ファイル名
    private static final String TEMP_IMAGE_FILENAME = "upload_temp_image.jpg";

    /**
     * Overwrites all four edit fields from mLoadedUser unless they were restored from saved state.
     * With a null user the fields are blanked, the icon is hidden while keeping its space, and the
     * banner is hidden.
     */
    private void doRender() {

        // The method reads the field once and uses this local copy for the rest of the render.
        User user = mLoadedUser;

        ImageView usericonImageView = (ImageView) findViewById(R.id.usericon_image_view);
        if (user == null) {
            usericonImageView.setVisibility(View.INVISIBLE);
        } else {
            // Asks for the original-size image URL; the icon view then loads it without blocking
            // the UI thread.
            String url = ProfileImageUtil.getProfileImage(user, ProfileImageUtil.ThumbnailQuality.ORIGINAL);
            try {
                ImageLoadTaskForListView task = new ImageLoadTaskForListView(this, usericonImageView, url, 0, 100,
                        TPConfig.useRoundedThumbnail);
                task.parallelExecute();
            } catch (Throwable e) {
                // A failure to start the icon load is only logged, so the banner and text fields
                // still render.
                DebugLog.logErrorWithException(e);
            }
        }

        // バナー画像の読み込みと表示
        setupBannerViews(user);

        ((TextView) findViewById(R.id.screen_name_text))
                .setText(user == null ? "" : "@" + user.getScreenName());
        // The screen name is set outside this guard because it cannot be edited and is not kept in
        // saved state, so it always follows the loaded user.
        if (!mFieldsRestored) {
            ((EditText) findViewById(R.id.name_edit))
                    .setText(user == null ? "" : user.getName());
            ((EditText) findViewById(R.id.description_edit))
                    .setText(user == null ? "" : ProfileUtil.Companion.getDescriptionWithExpandedUrls(user));
            ((EditText) findViewById(R.id.location_edit))
                    .setText(user == null ? "" : user.getLocation());
            ((EditText) findViewById(R.id.url_edit))
                    .setText(user == null ? "" : user.getURLEntity().getExpandedURL());
        }

        // Needed for the restored path, which calls no setText on the description, so the
        // TextWatcher never fires to refresh the counter.
        doUpdateDescriptionText();
    }

    private void doUpdateDescriptionText() {
        // Remaining characters are 160 minus the weighted length. A 150-length description shows
        // [10]; a 170-length one shows [-10], which the save button then rejects.
        int tweetLen = 160 - TwitterTextUtil.getTweetLength(((EditText) findViewById(R.id.description_edit)).getText().toString());
        ((TextView) findViewById(R.id.description_text)).setText(getString(R.string.profile_edit_description_text) + " [" + tweetLen + "]");
    }

    // URIの画像をリサイズして一時ファイルに保存する
    private boolean saveImageFromUri(Uri uri) {

        // 画像のリサイズ処理
        int resizeTo = TPConfig.getUploadImageSize(this);
        // Quality is the JPEG compression level passed to compress below.
        int quality = TPConfig.getUploadImageQuality(this);

        Bitmap bitmap = null;
        try {
            // The same size is passed as both width and height bounds. An OutOfMemoryError while
            // decoding is caught so a huge image shows a dialog instead of crashing the activity.
            bitmap = ImageLoader.loadAndResizeImage(uri, resizeTo, resizeTo, this, null);
        } catch (OutOfMemoryError e) {
            DebugLog.logWarnWithException(e);

            //noinspection Convert2Lambda
            new AlertDialogWrapper.BuilderWrapper(this)
                    .setTitle(R.string.image_size_errror)
                    .setMessage(R.string.too_large_image_size_to_attach)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            // Returning false tells onActivityResult not to start an upload.
            return false;
        }
        // Any other load failure comes back as null and also cancels the upload.
        if (bitmap == null) {
            DebugLog.logError("bitmap is null");
            return false;
        }

        // Bitmapを一時ファイルに保存
        try {
            // Writes into the app's private files directory, replacing the previous temp file.
            // Icon and banner picks share this one file name.
            OutputStream stream = this.openFileOutput(TEMP_IMAGE_FILENAME, Context.MODE_PRIVATE);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                stream.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                stream.close();
            }

            // True means the temp file was fully written, so an upload task may read it.
            return true;
        } catch (FileNotFoundException e) {
            DebugLog.logErrorWithException(e);
        } catch (IOException e) {
            DebugLog.logErrorWithException(e);
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GET_USERICON:
                // A cancelled picker, a null result Intent or a failed save starts no upload.
                if (resultCode == Activity.RESULT_OK && data != null && saveImageFromUri(data.getData())) {
                    // Rebuilds the path where openFileOutput placed the file, under the app data
                    // directory's files folder.
                    String imageFilePath = this.getApplicationInfo().dataDir + "/files/" + TEMP_IMAGE_FILENAME;
                    
                    // オンラインアクセスする
                    new ProfileImageSaveTask(this, imageFilePath).parallelExecute();
                }
                break;

            case REQUEST_GET_BANNER:
                // Same checks as the icon case, but the file is sent as a new banner.
                if (resultCode == Activity.RESULT_OK && data != null && saveImageFromUri(data.getData())) {
                    String imageFilePath = this.getApplicationInfo().dataDir + "/files/" + TEMP_IMAGE_FILENAME;
                    
                    // オンラインアクセスする
                    new BannerImageSaveRemoveTask(this, imageFilePath).parallelExecute();
                }
                break;

        }

        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config and theme are applied before super.onCreate and setContentView, so the inflated
        // layout uses the chosen theme.
        TPUtil.myInitApplicationConfigForAllView(this);
        TPUtil.mySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        // 自己紹介欄の設定
        EditText editText = findViewById(R.id.description_edit);
        ComposeActivityBase.mySetImeLandscapeFix(editText);
        // The field accepts up to 2000 characters, well above the 160 limit. Longer text shows a
        // negative counter and is stopped at save time instead of being cut off while typing.
        ComposeActivityBase.setEditMaxLength(editText, 2000);
        editText.requestFocus();

        //noinspection Convert2Lambda
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // テキスト変更時に呼ばれる
                doUpdateDescriptionText();
            }
        });

        // ユーザアイコン
        //noinspection Convert2Lambda
        ImageView usericonImageView = (ImageView) findViewById(R.id.usericon_image_view);
        // Tapping the icon goes straight to an image picker, whose result arrives as
        // REQUEST_GET_USERICON.
        usericonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取得Intentを投げて結果を返す
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                Intent contentChooser = Intent.createChooser(intent, "get picture");
                ProfileEditActivity.this.startActivityForResult(contentChooser, REQUEST_GET_USERICON);
            }
        });

        // バナー
        //noinspection Convert2Lambda
        ImageView bannerImageView = (ImageView) findViewById(R.id.banner_image_view);
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // バナー変更メニュー表示
                showBannerMenu();
            }
        });

        //noinspection Convert2Lambda
        Button editBannerButton = (Button) findViewById(R.id.banner_image_button);
        editBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // バナーが設定されていない場合は変更ダイアログを表示せずにバナー取得ダイアログを表示する
                ImageView bannerImage = (ImageView) findViewById(R.id.banner_image_view);
                // GONE means setupBannerViews found no banner, so there is nothing to remove and
                // the picker opens directly.
                if (bannerImage.getVisibility() == View.GONE) {

                    // 取得Intentを投げて結果を返す
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    Intent contentChooser = Intent.createChooser(intent, "get picture");
                    ProfileEditActivity.this.startActivityForResult(contentChooser, REQUEST_GET_BANNER);

                } else {

                    // すでにバナーが設定されている場合はバナー変更メニュー表示
                    showBannerMenu();
                }
            }
        });

        // 保存ボタン
        //noinspection Convert2Lambda
        ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text = ((EditText) findViewById(R.id.description_edit)).getText().toString();
                // Uses the same weighted length as the counter, so a counter below zero blocks the
                // save with a toast and no request.
                if (TwitterTextUtil.getTweetLength(text) > 160) {
                    Toast.makeText(ProfileEditActivity.this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT).show();
                } else {
                    new ProfileSaveTask(ProfileEditActivity.this).parallelExecute();
                }
            }
        });

        // Renders before any data arrives: fields are blank, the icon is invisible and the banner
        // is gone, with only its button showing.
        doRender();

        // オンラインアクセスする
        new ProfileLoadTask(this).parallelExecute();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DebugLog.logInfo("ProfileEditActivity: onRestoreInstanceState");
        // Runs after onCreate, so the first doRender has already blanked the fields. The flag
        // makes the later render from ProfileLoadTask keep the restored text.
        mFieldsRestored = savedInstanceState.getBoolean("FIELDS_LOADED", false);

        EditText nameEditText = (EditText) findViewById(R.id.name_edit);
        if (nameEditText != null) {
            String editText = savedInstanceState.getString("NAME_EDIT_TEXT");
            // A missing key returns null and leaves the field unchanged.
            if (editText != null) {
                nameEditText.setText(editText);
            }
        }

        EditText descriptionEditText = (EditText) findViewById(R.id.description_edit);
        if (descriptionEditText != null) {
            String editText = savedInstanceState.getString("DESCRIPTION_EDIT_TEXT");
            if (editText != null) {
                descriptionEditText.setText(editText);
            }
        }

        EditText locationEditText = (EditText) findViewById(R.id.location_edit);
        if (locationEditText != null) {
            String editText = savedInstanceState.getString("LOCATION_EDIT_TEXT");
            if (editText != null) {
                locationEditText.setText(editText);
            }
        }

        EditText urlEditText = (EditText) findViewById(R.id.url_edit);
        if (urlEditText != null) {
            String editText = savedInstanceState.getString("URL_EDIT_TEXT");
            if (editText != null) {
                urlEditText.setText(editText);
            }
        }

        // Recounts in case no description text was restored and so no TextWatcher call happened.
        doUpdateDescriptionText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.logInfo("ProfileEditActivity: onSaveInstanceState");
        // True once a user has loaded, or if this instance was itself restored with loaded fields,
        // so the flag carries through repeated recreations. If the screen rotates before the first
        // load finishes, it stays false and the next load fills the fields.
        outState.putBoolean("FIELDS_LOADED", mLoadedUser != null || mFieldsRestored);

        EditText nameEditText = (EditText) findViewById(R.id.name_edit);
        if (nameEditText != null) {
            outState.putString("NAME_EDIT_TEXT", nameEditText.getText().toString());
        }

        EditText descriptionEditText = (EditText) findViewById(R.id.description_edit);
        if (descriptionEditText != null) {
            outState.putString("DESCRIPTION_EDIT_TEXT", descriptionEditText.getText().toString());
        }

        EditText locationEditText = (EditText) findViewById(R.id.location_edit);
        if (locationEditText != null) {
            outState.putString("LOCATION_EDIT_TEXT", locationEditText.getText().toString());
        }

        EditText urlEditText = (EditText) findViewById(R.id.url_edit);
        if (urlEditText != null) {
            outState.putString("URL_EDIT_TEXT", urlEditText.getText().toString());
        }
    }

    // 画像保存タスク
    public class ProfileImageSaveTask extends MyTwitterAsyncTaskWithInstance<String, Void, User> {

        /**
         * Absolute path of the temp JPEG built in onActivityResult.
         */
        private final String mImageFilePath;

        public ProfileImageSaveTask(Context context, String imageFilePath) {
            super(context, -1L);

            mImageFilePath = imageFilePath;
        }

        @Override
        protected User doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {

            // 画像更新リクエスト
            return twitter.updateProfileImage(new File(mImageFilePath));
        }

        @Override
        protected void onPostExecuteWithContext(User result, Context context) {

            myCloseProgressDialog();

            // A null result is treated as failure and shows the shared error toast.
            if (result == null) {

                // 失敗
                showCommonTwitterErrorMessageToast();

            } else {

                // 成功
                mLoadedUser = result;
                // A static flag through which the profile screen can learn that the image changed.
                ProfileFragment.Companion.setSProfileImageUpdated(true);

                Toast.makeText(ProfileEditActivity.this,
                        R.string.profile_edit_saved,
                        Toast.LENGTH_SHORT).show();

                // 変更した画像を自分でもロードして表示する
                ImageView usericonImageView = (ImageView) findViewById(R.id.usericon_image_view);
                try {
                    // Decodes the local temp file instead of downloading the new icon. The
                    // Throwable catch also covers an OutOfMemoryError while decoding.
                    usericonImageView.setImageBitmap(BitmapFactory.decodeFile(mImageFilePath));
                } catch (Throwable e) {
                    DebugLog.logErrorWithException(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myShowProgressDialog(ProfileEditActivity.this, "Uploading...");
        }
    }

    // バナー削除/画像保存タスク
    public class BannerImageSaveRemoveTask extends MyTwitterAsyncTaskWithInstance<String, Integer, User> {

        /**
         * A null path means remove the banner; otherwise the file is uploaded as the new banner.
         */
        private final String mImageFilePath;

        public BannerImageSaveRemoveTask(Context context, String imageFilePath) {
            super(context, -1L);

            mImageFilePath = imageFilePath;
        }

        @Override
        protected User doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {

            try {
                // バナー更新リクエスト
                if (mImageFilePath != null) {
                    twitter.updateProfileBanner(new File(mImageFilePath));
                } else {
                    twitter.removeProfileBanner();
                }

                // Progress moves 50, then 80, then 100 around the fixed two-second sleep that
                // comes before the user is fetched again.
                publishProgress(50);

                // 待つ
                SystemClock.sleep(2 * 1000);

                publishProgress(80);

                // The banner calls here return no user, so the current account is fetched to get
                // the new banner URL for setupBannerViews.
                return twitter.verifyCredentials();
            } finally {
                // In finally, so the bar reaches 100 even when a request throws.
                publishProgress(100);
            }
        }

        @Override
        protected void onPostExecuteWithContext(User result, Context context) {

            myCloseProgressDialog();

            if (result == null) {

                // 失敗
                showCommonTwitterErrorMessageToast();

            } else {

                // 成功
                ProfileFragment.Companion.setSProfileImageUpdated(true);

                // The message depends on the path: saved for an upload, removed for a null path.
                Toast.makeText(ProfileEditActivity.this,
                        mImageFilePath != null ? R.string.profile_banner_saved : R.string.profile_banner_removed,
                        Toast.LENGTH_LONG).show();

                // バナーの再表示
                setupBannerViews(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Builds its own horizontal, fixed-range dialog in the inherited mDialog field, so
            // onProgressUpdate can move the bar, unlike the spinner dialogs the other tasks use.
            mDialog = new ProgressDialog(ProfileEditActivity.this);
            if (mImageFilePath == null) {
                mDialog.setMessage("Removing...");
            } else {
                mDialog.setMessage("Uploading...");
            }
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max 100 matches the percentages sent by publishProgress.
            mDialog.setMax(100);
            mDialog.setIndeterminate(false);
            mDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            DebugLog.logDebug(" progress[" + progress[0] + "]");
            // progress[0] holds the one value passed by each publishProgress call above.
            mDialog.setProgress(progress[0]);

            super.onProgressUpdate(progress);
        }
    }

    // データ取得タスク
    public class ProfileLoadTask extends MyTwitterAsyncTaskWithInstance<String, Void, User> {

        public ProfileLoadTask(Context context) {
            super(context, -1L);
        }

        @Override
        protected User doInBackgroundWithInstance(Twitter instance, String... params) throws TwitterException {

            // Looks up the signed-in user's screen name and fetches that user's full profile.
            String myScreenName = TPConfig.getMyScreenName(ProfileEditActivity.this.getApplicationContext(), -1L);
            return instance.showUser(myScreenName);
        }

        @Override
        protected void onPostExecuteWithContext(User result, Context context) {

            myCloseProgressDialog();

            try {
                // On failure the fields stay as they are (blank or restored) and only a toast is
                // shown.
                if (result == null) {

                    // 失敗
                    Toast.makeText(ProfileEditActivity.this,
                            R.string.common_failed_message,
                            Toast.LENGTH_SHORT).show();

                } else {

                    // 成功
                    mLoadedUser = result;
                    // Stores the user first, because doRender reads mLoadedUser rather than taking
                    // a parameter.
                    doRender();
                }
            } catch (NullPointerException e) {
                // NullPointerException はログのみ
                DebugLog.logErrorWithException(e);
                // A NullPointerException while rendering is logged and the callback ends without
                // crashing.
                return;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myShowProgressDialog(ProfileEditActivity.this, "Loading...");
        }
    }

    // プロフィール保存タスク
    public class ProfileSaveTask extends MyTwitterAsyncTaskWithInstance<String, Void, User> {

        public ProfileSaveTask(Context context) {
            super(context, -1L);
        }

        @Override
        protected User doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {

            // The current field text is sent as typed; the description's length was checked at the
            // click.
            String name = ((EditText) findViewById(R.id.name_edit)).getText().toString();
            String description = ((EditText) findViewById(R.id.description_edit)).getText().toString();
            String location = ((EditText) findViewById(R.id.location_edit)).getText().toString();
            String url = ((EditText) findViewById(R.id.url_edit)).getText().toString();

            // Argument order follows twitter4j updateProfile: name, url, location, description.
            return twitter.updateProfile(name,
                    url,
                    location,
                    description);
        }

        @Override
        protected void onPostExecuteWithContext(User result, Context context) {

            myCloseProgressDialog();

            if (result == null) {

                // 失敗
                showCommonTwitterErrorMessageToast();

            } else {

                // 成功・この画面を閉じる
                Toast.makeText(ProfileEditActivity.this,
                        R.string.profile_edit_saved,
                        Toast.LENGTH_SHORT).show();

                Intent data = new Intent();
                // RESULT_OK tells the calling screen the profile changed before this activity
                // closes.
                ProfileEditActivity.this.setResult(Activity.RESULT_OK, data);
                ProfileEditActivity.this.finish();
            }

            return;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myShowProgressDialog(ProfileEditActivity.this, "Sending...");
        }
    }

    // バナー画像の表示を設定する
    public void setupBannerViews(User target) {

        ImageView bannerImageView = (ImageView) findViewById(R.id.banner_image_view);
        Button editBannerButton = (Button) findViewById(R.id.banner_image_button);

        // No user or no banner URL hides the banner. The button stays visible in both branches, so
        // a banner can always be added or changed.
        if (target == null || TPConfig.getProfileBannerURL(target) == null) {
            // バナーを非表示
            DebugLog.logDebug("no banner image");
            bannerImageView.setVisibility(View.GONE);
            editBannerButton.setVisibility(View.VISIBLE);
        } else {
            // バナーを表示
            DebugLog.logDebug("set banner image");
            bannerImageView.setVisibility(View.VISIBLE);
            editBannerButton.setVisibility(View.VISIBLE);

            String url = TPConfig.getProfileBannerURL(target);
            try {
                // Unlike the icon, the banner is never drawn rounded.
                ImageLoadTaskForListView task = new ImageLoadTaskForListView(this, bannerImageView, url, 0, 100, false);
                task.parallelExecute();
            } catch (Throwable e) {
                DebugLog.logErrorWithException(e);
            }
        }
    }

    // バナー編集メニュー表示
    protected void showBannerMenu() {
        //noinspection Convert2Lambda
        new AlertDialogWrapper.BuilderWrapper(this)
                .setTitle(R.string.banner_menu)
                .setPositiveButton(R.string.banner_change, new DialogInterface.OnClickListener() {
                    // Change opens the image picker; the chosen file comes back as
                    // REQUEST_GET_BANNER.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        Intent contentChooser = Intent.createChooser(intent, "get picture");
                        ProfileEditActivity.this.startActivityForResult(contentChooser, REQUEST_GET_BANNER);
                    }
                })
                .setNeutralButton(R.string.banner_remove, new DialogInterface.OnClickListener() {
                    // Remove starts BannerImageSaveRemoveTask with a null path, which deletes the
                    // banner and re-renders from the refreshed user.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // バナー削除
                        new BannerImageSaveRemoveTask(ProfileEditActivity.this, null).parallelExecute();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
