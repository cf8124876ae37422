/*
 * Manages the images attached to a post being composed in the host activity. It starts gallery,
 * multi-select, camera and external-edit activities, and onActivityResult routes each request code
 * back to the matching loading code. Each chosen image is checked by decoding a small preview,
 * then copied or re-encoded into the app's private files under a reused slot name. The ordered
 * list of those names is the state every method reads. After each change the preview ImageViews
 * are rebuilt from the private files on a background task, then the button state and title are
 * refreshed; the list and the pending camera and edit fields survive instance-state save and
 * restore.
 */
package com.fennoria.ui.compose;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import iconfont.EntypoIcon;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.GalleryImagePicker;
import com.fennoria.ui.ImageViewerActivity;
import com.fennoria.util.TPUtil;

import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.quasatro.util.IoUtil;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.StorageDirs;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.ui.AlertDialogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegate owned by one compose activity. The host must forward onActivityResult and both
 * instance-state calls here, or camera, gallery and edit results never reach the attachment list.
 */
class FileAttachDelegate {
    /**
     * Host activity: the source of views, the content resolver, private files, and the callbacks
     * onAfterPictureGotOrTaken, doUpdateTitle and onChangedSelectedPicture.
     */
    private final ComposeActivityBase mActivity;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so they
     * must stay distinct from other codes the host activity uses.
     */
    protected static final int REQUEST_GET_PICTURE = 2001;
    protected static final int REQUEST_TAKE_PICTURE = 2011;
    protected static final int REQUEST_GET_MULTI_PICTURE = 2002;
    protected static final int REQUEST_EDIT_PICTURE = 2021;

    /**
     * Upper bound on attachments; it drives the preview loops, the size check on restore and the
     * remaining count sent to the multi picker.
     */
    protected final int mPhotoAttachCountMax;
    /**
     * Fixed slot names for files in private storage. Index i of the JPG table and index i of the
     * GIF table name the same slot, so a slot is taken if either name is in the attached list.
     */
    protected static final String[] PHOTO_FILENAMES_JPG = {
        "photo1.jpg",
        "photo2.jpg",
        "photo3.jpg",
        "photo4.jpg",
    };
    protected static final String[] PHOTO_FILENAMES_GIF = {
        "photo1.gif",
        "photo2.gif",
        "photo3.gif",
        "photo4.gif",
    };

    /**
     * Destination file handed to the camera app. startTakePicture sets it; starting a gallery or
     * multi pick clears it, and so does loading a photo taken without intent data. It is saved in
     * onSaveInstanceState so it survives recreation of the activity.
     */
    private File mImageFileForTakePicture = null;
    /**
     * Ordered private-file names of the attached images: position i is preview slot i and draft
     * attachment number i+1.
     */
    protected ArrayList<String> mAttachedImageFilenames = new ArrayList<>();

    // 画像編集用
    private int mEditPhotoRequestIndex = -1;
    private String mEditPhotoRequestFilePath = null;
    private long mEditPhotoRequestFileLength = 0;

    public FileAttachDelegate(ComposeActivityBase activity, int photoAttachCountMax) {
        mActivity = activity;
        mPhotoAttachCountMax = photoAttachCountMax;
    }

    /**
     * Handles the camera result. When the returned intent carries a URI, that URI is loaded and
     * reported, and mImageFileForTakePicture is left as it is. Otherwise the photo must already be
     * in mImageFileForTakePicture, which is registered in MediaStore and read through a file URI.
     * Results other than RESULT_OK are ignored.
     */
    private void _loadTakenPicture(int resultCode, Intent data) {
        DebugLog.traceWithCaller("resultCode[" + resultCode + "]");
        if (resultCode == Activity.RESULT_OK) {
            // カメラ画像
            if (data != null && data.getData() != null) {
                // dataから画像を取得できる場合
                final Uri dataUri = data.getData();
                DebugLog.logInfo("picture taken(typeA) [" + dataUri.toString() + "]");

                // The decoded picture is added through the same path as a gallery pick, and the
                // activity is told about the URI only once the previews have loaded.
                loadImageFromUri(new Uri[]{dataUri}, new Runnable() {
                    @Override
                    public void run() {
                        mActivity.onAfterPictureGotOrTaken(dataUri);
                    }
                });
            } else {
                // There is no intent data and no pending file, for example after the state was
                // lost, so there is nothing to load.
                if (mImageFileForTakePicture == null) {
                    Toast.makeText(mActivity, R.string.write_view_cannot_get_photo_error, Toast.LENGTH_LONG).show();
                } else {
                    // ContentProviderへの登録を行う
                    final ContentValues values = new ContentValues();
                    // Registers the captured file with MediaStore by title, JPEG MIME type and
                    // absolute path.
                    values.put(MediaStore.Images.Media.TITLE, mImageFileForTakePicture.getName());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.DATA, mImageFileForTakePicture.getAbsolutePath());

                    // The inserted MediaStore URI is only reported to the activity; the image
                    // itself is read from the file URI below.
                    final Uri insertedUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // ファイルのURIからそのまま画像を取得
                    final Uri uris1 = Uri.fromFile(mImageFileForTakePicture);

                    DebugLog.logInfo("picture taken(typeB) [" + uris1 + "] [" + insertedUri + "]");
                    loadImageFromUri(new Uri[]{uris1}, new Runnable() {
                        @Override
                        public void run() {
                            // Cleared only after loading, because loadImageFromUri passes this
                            // file to ImageLoader and to saveImage as the camera file, which
                            // selects re-encoding.
                            mImageFileForTakePicture = null;

                            // 投稿画面へ選択した画像の情報を通知
                            mActivity.onAfterPictureGotOrTaken(insertedUri);
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies slot photoIndex out of private storage to edit.jpg in the app storage directory so
     * another app can write to it, then starts ACTION_EDIT. The request fields are set just before
     * the start so onActivityResult knows which slot and file to compare and clean up. Returns
     * without doing anything if no storage directory is available.
     */
    private void doEditPhoto(final int photoIndex) {
        final String filePath = TPUtil.makeInternalDataFileFullPath(mActivity, mAttachedImageFilenames.get(photoIndex));

        final File dir = StorageDirs.getAppDir(mActivity);
        if (dir == null) {
            return;
        }

        // データ編集できるようにするため、外部領域にコピーしておく
        final String tmpFileName = dir.getPath() + "/edit.jpg";
        // IoUtil.copyFile returns false on failure, the opposite sense from doCopyImage in this
        // class, which returns true on failure.
        if (IoUtil.copyFile(new File(filePath), new File(tmpFileName)) == false) {
            Toast.makeText(mActivity, "Cannot prepare the image file", Toast.LENGTH_SHORT).show();
            return;
        }

        // 別アプリに編集させる
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        // On API 19 and above the copy is exposed through a MediaStore content URI with read and
        // write grants; older releases receive a plain file URI.
        if (Build.VERSION.SDK_INT >= 19) {
            // ContentProviderへの登録
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "temporary image file for editing");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATA, tmpFileName);

            final Uri uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            DebugLog.traceWithCaller("uri[" + uri + "]");

            intent.setDataAndType(uri,"image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(new File(tmpFileName)),"image/jpeg");
        }

        mEditPhotoRequestIndex = photoIndex;
        mEditPhotoRequestFilePath = tmpFileName;
        // The length is taken after the copy, so on RESULT_CANCELED any change in size means the
        // editor saved the file anyway.
        mEditPhotoRequestFileLength = new File(tmpFileName).length();

        mActivity.startActivityForResult(intent, REQUEST_EDIT_PICTURE);
    }

    /**
     * Returns the first slot name whose JPG and GIF forms are both absent from the attached list,
     * in the extension requested, or null when all four slots are used. Example: attached
     * [photo1.jpg, photo2.gif] with isGif false gives photo3.jpg.
     */
    private String getNotUsedPhotoFilename(final boolean isGif) {
        for (int i = 0 ; i < PHOTO_FILENAMES_JPG.length ; ++i) {
            final String filenameJpg = PHOTO_FILENAMES_JPG[i];
            final String filenameGif = PHOTO_FILENAMES_GIF[i];

            boolean used = false;
            for (String usedFilename : mAttachedImageFilenames) {
                if (usedFilename.equals(filenameJpg) || usedFilename.equals(filenameGif)) {
                    used = true;
                }
            }

            if (used == false) {
                return isGif ? filenameGif : filenameJpg;
            }
        }
        return null;
    }

    /**
     * Overwrites the existing private file of slot photoIndex with the edited image and keeps the
     * same name, so the list is unchanged and only the previews refresh. The name is kept even
     * when the source is a GIF. An out-of-range index, or an image that cannot be decoded at
     * preview size, leaves the slot untouched.
     */
    private void replaceImageFromUri(Uri modifiedUri, final int photoIndex) {
        if (photoIndex < 0 || photoIndex >= mAttachedImageFilenames.size()) {
            DebugLog.errorWithCaller("out of index[" + photoIndex + ", [" + mAttachedImageFilenames.size() + "]");
            return;
        }

        // ImageLoaderで正しく読み込めるかチェック
        {
            // The edited image must decode at 150 dp, converted to pixels, before it may replace
            // the slot; loadImageFromUri applies the same readability check.
            final int maxPixels = AndroidUtil.dipToPixelsInt(mActivity, 150);

            final Bitmap bitmap = ImageLoader.loadAndResizeImage(modifiedUri, maxPixels, maxPixels, mActivity, null);
            if (bitmap == null) {
                // 読み込み失敗
                return;
            }
        }

        // 指定indexのデータを置き換える
        boolean result = (null != saveImage(mActivity, modifiedUri, null, new SaveImageListener() {
            @Override
            public String getPhotoFilename(boolean isGif) {
                return mAttachedImageFilenames.get(photoIndex);
            }
        }));

        if (result) {
            // 保存完了後にプレビューを更新する
            restoreImageViewInBackground(mAttachedImageFilenames.size(), new Runnable() {
                @Override
                public void run() {
                    updatePictureSelectPreviewButtonState();

                    DebugLog.logInfo("photo selected count["
                            + mAttachedImageFilenames.size() + "]");

                    mActivity.doUpdateTitle();
                }
            });
        }
    }

    /**
     * Names the capture file after the current milliseconds in the app storage directory and
     * passes it as EXTRA_OUTPUT. API 23 and above get a FileProvider URI, older releases a file
     * URI. The file is remembered in mImageFileForTakePicture for _loadTakenPicture, and a missing
     * camera app only shows a toast.
     */
    private void startTakePicture() {
        try {
            final Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            // 一時保存先
            final String photoFilename = System.currentTimeMillis() + ".jpg";
            // ストレージ領域
            final File dir = StorageDirs.getAppDir(mActivity);
            mImageFileForTakePicture = new File(dir, photoFilename);
            final Uri uri2;
            if (Build.VERSION.SDK_INT >= 23) {
                // FileProvider経由のURIを渡す
                uri2 = TPUtil.getUriForFileProvider(mActivity, mImageFileForTakePicture.getAbsolutePath());
            } else {
                uri2 = Uri.fromFile(mImageFileForTakePicture);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri2);

            mActivity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "no camera app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes attachments by preview view id. An id of 0 clears all and blanks every preview. The
     * picture2 to picture4 ids remove index 1 to 3, and any other id, picture1's included, removes
     * index 0. Later names shift down one place and the previews are rebuilt so the gap closes.
     * Example: [a,b,c] with picture2's id becomes [a,c].
     */
    protected void cancelPictureSelection(int id) {

        int targetIndex = 0;

        if (id == 0) {
            // すべてのプレビューを削除
            mAttachedImageFilenames.clear();

            // Blanks each preview directly; updatePictureSelectPreviewButtonState below then hides
            // them all, because the list is now empty.
            for (int i = 0; i < mPhotoAttachCountMax; ++i) {
                int picturePreviewImageId = getPicturePreviewImageViewIdByIndex(i);
                ImageView preview = (ImageView)mActivity.findViewById(picturePreviewImageId);
                preview.setImageBitmap(null);
            }
        } else {
            switch (id) {
                case R.id.picture2_image_view:
                    targetIndex = 1;
                    break;
                case R.id.picture3_image_view:
                    targetIndex = 2;
                    break;
                case R.id.picture4_image_view:
                    targetIndex = 3;
                    break;
                default:
                    break;
            }

            // Rejects a slot with no image, for example picture4's id when only three images are
            // attached.
            if (mAttachedImageFilenames.size() <= targetIndex) {
                DebugLog.logError("cancelPictureSelection: index error"
                        + ", target[" + targetIndex + "]"
                        + ", mAttachedImageFilenames.size[" + mAttachedImageFilenames.size() + "]"
                );
                return;
            }

            // 指定indexの画像を削除してずらす
            mAttachedImageFilenames.remove(targetIndex);

            // 後続画像を前に詰めなおす
            restoreImageViewInBackground(mPhotoAttachCountMax, null);
        }

        // Runs before the background preview rebuild finishes; it depends only on the list size,
        // which is already final here.
        updatePictureSelectPreviewButtonState();

        // タイトルの更新
        mActivity.doUpdateTitle();
    }

    /**
     * Copies the content at uri byte for byte into a private app file named filename. Returns true
     * on failure and false on success, the reverse of IoUtil.copyStream's result. Any exception,
     * such as an unopenable URI or a null filename, also yields true.
     */
    public boolean doCopyImage(Activity activity, Uri uri, String filename) {
        try {
            final ContentResolver cr = activity.getContentResolver();
            final InputStream is = cr.openInputStream(uri);
            final OutputStream os = activity.openFileOutput(filename, Activity.MODE_PRIVATE);
            return (false == IoUtil.copyStream(is, os));
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            return true;
        }
    }

    public int getAttachedImageCount() {
        return mAttachedImageFilenames.size();
    }

    /**
     * Maps slot 0 to 3 to its preview view id; any other index falls back to picture1's id.
     */
    protected int getPicturePreviewImageViewIdByIndex(int index) {
        int resId = R.id.picture1_image_view;
        switch (index) {
        case 0:
            resId = R.id.picture1_image_view;
            break;

        case 1:
            resId = R.id.picture2_image_view;
            break;

        case 2:
            resId = R.id.picture3_image_view;
            break;

        case 3:
            resId = R.id.picture4_image_view;
            break;

        default:
            break;
        }
        return resId;
    }

    /**
     * Adds images to free slots on a background task while a progress dialog is shown. Each URI is
     * first decoded at 150 dp to prove it is readable; URIs that do not decode, or that fail to
     * save, are skipped. Once at least one succeeds, the previews for all attached images are
     * reloaded and afterLogic then runs. If none succeed, neither happens.
     */
    public void loadImageFromUri(final Uri[] uris, final Runnable afterLogic) {

        final Activity activity = mActivity;
        new DialogAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                DebugLog.logDebug("loadImageFromUri[" + uris.length + "]");

                // Both bounds are 150 dp in pixels; the decoded bitmap only proves the URI is
                // readable and is not kept.
                final int maxPixels = AndroidUtil.dipToPixelsInt(activity, 150);
                final int preferHeight = AndroidUtil.dipToPixelsInt(activity, 150);

                boolean result = false;
                for (Uri uri : uris) {
                    // ImageLoaderで正しく読み込めるかチェック
                    final String tmpFilePath = mImageFileForTakePicture != null ? mImageFileForTakePicture.getAbsolutePath() : null;
                    final Bitmap bitmap = ImageLoader.loadAndResizeImage(uri, maxPixels, preferHeight, mActivity, tmpFilePath);
                    if (bitmap == null) {
                        // 読み込み失敗
                        continue;
                    }

                    // 保存処理
                    final String filename = saveImage(activity, uri, mImageFileForTakePicture,
                            new SaveImageListener() {
                                @Override
                                public String getPhotoFilename(boolean isGif) {
                                    return getNotUsedPhotoFilename(isGif);
                                }
                            });

                    // A null name means no slot was free or saving failed; the list grows only
                    // with files that were written.
                    if (filename != null) {
                        mAttachedImageFilenames.add(filename);
                        result = true;
                    }
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                myShowProgressDialog(activity, "Loading...");
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                myCloseProgressDialog();
                // result is a Boolean, so the null check guards the unboxing.
                if (result != null && result) {
                    // Reloads only as many previews as there are attached images; later slots come
                    // back empty and their views are hidden.
                    restoreImageViewInBackground(mAttachedImageFilenames.size(), new Runnable() {
                        @Override
                        public void run() {
                            updatePictureSelectPreviewButtonState();

                            DebugLog.logInfo("photo selected count["
                                    + mAttachedImageFilenames.size() + "]");

                            mActivity.doUpdateTitle();

                            if (afterLogic != null) {
                                afterLogic.run();
                            }
                        }
                    });
                }
                super.onPostExecute(result);
            }
        }.parallelExecute();
    }

    /**
     * Returns full private-storage paths in attachment order; an empty list gives an empty array,
     * never null.
     */
    public String[] makeImagePaths() {
        // attached_paths構築
        final String[] images = new String[mAttachedImageFilenames.size()];

        if (mAttachedImageFilenames.size() > 0) {
            for (int i = 0; i < mAttachedImageFilenames.size(); ++i) {
                images[i] = TPUtil.makeInternalDataFileFullPath(mActivity, mAttachedImageFilenames.get(i));
            }
        }
        return images;
    }

    /**
     * Dispatches results by request code; unknown codes match no case and are ignored, so the host
     * can forward every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_GET_PICTURE: {
                // ギャラリー画像
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final Uri dataUri = data.getData();
                    loadImageFromUri(new Uri[]{dataUri}, new Runnable() {
                        @Override
                        public void run() {
                            mActivity.onAfterPictureGotOrTaken(dataUri);
                        }
                    });
                }
                break;
            }
            case REQUEST_TAKE_PICTURE: {
                // カメラ画像
                _loadTakenPicture(resultCode, data);
                break;
            }

            case REQUEST_GET_MULTI_PICTURE: {
                // ギャラリー画像(複数選択)
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The in-app multi picker returns URI strings in the SELECTED_URI_LIST extra.
                    // Its count is capped by IMAGE_SELECT_MAX, and any image left without a free
                    // slot gets no name and is not added.
                    final ArrayList<String> uris1 = data.getStringArrayListExtra("SELECTED_URI_LIST");
                    final Uri[] uris = new Uri[uris1.size()];
                    for (int i = 0 ; i < uris1.size() ; ++i) {
                        uris[i] = Uri.parse(uris1.get(i));
                        DebugLog.logDebug(" uri[" + uris[i] + "]");
                    }
                    loadImageFromUri(uris, null);
                }
                break;
            }

            // Handles the external editor's result. OK with data replaces the slot from the
            // returned URI. A cancel still replaces it from the temporary copy when that file's
            // length changed, for example from 120000 bytes to 118500. For any result code, the
            // temporary file and its MediaStore row are then removed.
            case REQUEST_EDIT_PICTURE: {
                DebugLog.traceWithCaller("編集完了: result[" + resultCode + "] data["
                        + (data == null ? "null" : data.getData()) + "]");

                // 別アプリでの編集が完了した
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final Uri modifiedUri = data.getData();
                    // Uses the index stored by doEditPhoto, or restored from instance state if the
                    // activity was recreated.
                    replaceImageFromUri(modifiedUri, mEditPhotoRequestIndex);
                }

                if (resultCode == Activity.RESULT_CANCELED) {
                    final File file = new File(mEditPhotoRequestFilePath);
                    final long length = file.length();
                    // A missing file also lands here, since File.length returns 0 for it.
                    if (length <= 0) {
                        // 編集対象ファイルが無い場合は何もしない
                    } else if (length == mEditPhotoRequestFileLength) {
                        // サイズが変わっていなければ何もしない
                    } else {
                        // キャンセルでもファイルが更新されていれば読み込む
                        replaceImageFromUri(Uri.parse("file://" + mEditPhotoRequestFilePath), mEditPhotoRequestIndex);
                    }
                }

                // 終了したら編集ファイルを削除
                {
                    final File file = new File(mEditPhotoRequestFilePath);
                    if (file.exists()) {
                        file.delete();
                    }

                    // ContentProviderからも削除
                    final int result = mActivity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{mEditPhotoRequestFilePath});
                    DebugLog.traceWithCaller("deleted from ContentProvider[" + result + "]");
                }
                break;
            }
        }
    }

    /**
     * Restores the pending camera file, the attached names and the edit request, then reloads
     * every preview. A missing list becomes an empty one, so later size checks never meet null.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog.logInfo("WriteViewBaseWithFileAttach: onRestoreInstanceState");
        String imageFileForTakePicture = savedInstanceState
                .getString("ImageFileForTakePicture");
        if (imageFileForTakePicture != null) {
            mImageFileForTakePicture = new File(imageFileForTakePicture);
        }

        mAttachedImageFilenames = savedInstanceState
                .getStringArrayList("AttachedImageFilenames");

        // A saved list with more than mPhotoAttachCountMax names is dropped as a whole. With a
        // maximum of 4, a list of exactly four names is kept.
        if (mAttachedImageFilenames == null) {
            mAttachedImageFilenames = new ArrayList<String>();
        } else if (mAttachedImageFilenames.size() > mPhotoAttachCountMax ) {
            // 上限以上保存されていた場合はクリア
            mAttachedImageFilenames.clear();
        }

        // The defaults are the current field values, so a missing key keeps -1 and 0 from
        // construction.
        mEditPhotoRequestIndex = savedInstanceState.getInt("EditPhotoRequestIndex", mEditPhotoRequestIndex);
        mEditPhotoRequestFilePath = savedInstanceState.getString("EditPhotoRequestFilePath");
        mEditPhotoRequestFileLength = savedInstanceState.getLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength);

        // 添付画像のプレビューを更新
        restoreImageViewInBackground(mPhotoAttachCountMax, null);
        updatePictureSelectPreviewButtonState();
    }

    /**
     * Writes the keys that onRestoreInstanceState reads. A null camera file or edit path is simply
     * left out, and restore treats it as absent.
     */
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.logInfo("WriteViewBaseWithFileAttach: onSaveInstanceState");
        if (mImageFileForTakePicture != null) {
            outState.putString("ImageFileForTakePicture",
                    mImageFileForTakePicture.getAbsolutePath());
        }

        if (mAttachedImageFilenames != null) {
            outState.putStringArrayList("AttachedImageFilenames",
                    mAttachedImageFilenames);
        }

        outState.putInt("EditPhotoRequestIndex", mEditPhotoRequestIndex);
        if (mEditPhotoRequestFilePath != null) {
            outState.putString("EditPhotoRequestFilePath", mEditPhotoRequestFilePath);
        }
        outState.putLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength);
    }

    //------------------------------------------------------------
    // 画像削除を反映するために内部保存済み画像から復旧する
    //------------------------------------------------------------
    /*internal*/void restoreImageViewInBackground(final int maxCount, final Runnable afterLogic) {

        final int maxPixels = AndroidUtil.dipToPixelsInt(mActivity, 150);
        final int maxPreferredHeight = AndroidUtil.dipToPixelsInt(mActivity, 150);
        new DialogAsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... arg0) {

                // 指定枚数分の画像取得
                final Bitmap[] result = new Bitmap[mPhotoAttachCountMax];
                // Looping to mPhotoAttachCountMax instead of the list size keeps result aligned
                // with the preview views, so removed images come back null and their views are
                // hidden.
                for (int i = 0; i < mPhotoAttachCountMax; ++i) {
                    if (i < mAttachedImageFilenames.size() && i < maxCount) {
                        // 画像データの取得
                        final String filename = mAttachedImageFilenames.get(i);
                        try {
                            final String filenameUtf8 = TPUtil.makeInternalDataFileFullPath(mActivity, filename);

                            // 画像の読み込みとリサイズ
                            {
                                final String filePath = filenameUtf8;

                                final ImageLoader.DecodedBitmap tmpDecoded = ImageLoader.loadSampledFile(new File(filePath), maxPixels, maxPreferredHeight);
                                final Bitmap tmpBitmap = (tmpDecoded == null) ? null : ImageLoader.resizeBitmap(tmpDecoded.bitmap, maxPixels, maxPreferredHeight);
                                if (tmpBitmap == null) {
                                    result[i] = null;
                                } else {
                                    result[i] = ImageLoader.applyExifRotation(tmpBitmap, null, Uri.parse(filePath), filePath);
                                }
                            }

                            if (result[i] == null) {
                                DebugLog.logError("ロード失敗[" + filename + "]");
                            }
                        } catch (IOException e) {
                            // A slot that fails stays null and its preview is hidden; the other
                            // slots still load.
                            DebugLog.logErrorWithException(e);
                        }
                    } else {
                        result[i] = null;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Bitmap[] result) {
                super.onPostExecute(result);

                // Closes the dialog opened in onPreExecute; when maxCount was 0 no dialog was
                // shown.
                myCloseProgressDialog();

                for (int i = 0; i < mPhotoAttachCountMax; ++i) {
                    // 対応するImageViewの取得
                    final int id = getPicturePreviewImageViewIdByIndex(i);
                    final ImageView view = (ImageView)mActivity.findViewById(id);

                    // Preview ids missing from the current layout are skipped instead of failing.
                    if (view != null) {
                        // 結果から取り出して設定
                        if (result[i] == null) {
                            // 画像未設定
                            view.setImageBitmap(null);
                            view.setVisibility(View.GONE);
                        } else {
                            // 設定
                            view.setImageBitmap(result[i]);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // 作業後の処理
                if (afterLogic != null) {
                    afterLogic.run();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // 1枚も画像表示が必要ない場合はダイアログ無し
                if (maxCount > 0) {
                    myShowProgressDialog(mActivity, "Loading...");
                }
            }
        }.parallelExecute();
    }

    /**
     * Lets the caller choose the destination name once saveImage knows whether the source is a
     * GIF: a free slot for new images, the existing slot name for edits.
     */
    interface SaveImageListener {
        String getPhotoFilename(final boolean isGif);
    }

    /**
     * 画像を内部フォルダに保存する
     *
     * @param uri0      元画像のURI
     * @param photo     カメラ撮影の場合、保存先ファイル
     * @return 保存した画像のファイル名(内部フォルダ)。失敗した場合は null
     */
    public String saveImage(Activity activity, Uri uri0, File photo, SaveImageListener listener) {
        // A GIF, judged by the resolver's MIME type, is copied unchanged. Other images are decoded
        // through ImageLoader and re-encoded as JPEG at quality 100 when a camera file is given;
        // otherwise they are copied as they are. An OutOfMemoryError shows an error dialog on the
        // UI thread and yields null.
        DebugLog.logDebug("saveImage[" + uri0.toString() + "]" + "[" + photo + "]");

        String result;

        try {
            final ContentResolver resolver = activity.getContentResolver();

            final String photoPath = (photo != null) ? photo.getAbsolutePath( ): null;
            // A URI whose type the resolver reports as null is handled as a non-GIF.
            final String mime0 = resolver.getType(uri0);
            DebugLog.logDebug("saveImage: uri[" + uri0 + "]"
                    + ", type[" + mime0 + "]"
                    + ", file[" + photoPath + "]"
                    + "");

            if (mime0 != null && mime0.equals("image/gif")) {
                final String filename = listener.getPhotoFilename(/*isGif*/ true);
                final boolean error = doCopyImage(activity, uri0, filename);
                result = error ? null : filename;
            } else {
                final String filename = listener.getPhotoFilename(/*isGif*/ false);

                // A camera file path selects the decode-and-re-encode branch, and ImageLoader
                // receives that path as well.
                if (photoPath != null) {
                    // 画像のリサイズと回転処理を行った後に内部フォルダに保存
                    final Bitmap bitmap = ImageLoader.loadAndResizeImage(uri0, 0, 0, activity, photoPath);
                    if (bitmap == null) {
                        DebugLog.errorWithCaller("cannot load image[" + uri0 + "]");
                        result = null;
                    } else {
                        // 保存処理
                        try {
                            // MODE_PRIVATE replaces any existing file of that name, so a reused
                            // slot name overwrites the older image.
                            final OutputStream outStream = activity.openFileOutput(filename, Activity.MODE_PRIVATE);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                outStream.flush();
                            } finally {
                                outStream.close();
                            }
                            result = filename;
                        } catch (Exception e) {
                            DebugLog.logErrorWithException(e);
                            result = null;
                        }
                    }
                } else {
                    // 画像そのまま保存処理
                    final boolean error = doCopyImage(activity, uri0, filename);
                    result = error ? null : filename;
                }
            }
        } catch (OutOfMemoryError e) {
            // Java Heapエラー
            DebugLog.logInfoWithException(e.getMessage(), e);

            // エラーダイアログ表示
            final Activity dialogActivity = activity;
            // loadImageFromUri calls saveImage from its background task, so the dialog is posted
            // to the UI thread.
            dialogActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialogWrapper.BuilderWrapper(dialogActivity)
                            .setTitle(R.string.write_view_photo_size_error_title)
                            .setMessage(R.string.write_view_photo_size_error_message)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });

            result = null;
        }

        return result;
    }

    //--------------------------------------------
    // 下書き保存
    //--------------------------------------------
    public void saveImagesToDraftJson(JSONObject json, Date createdAt) throws JSONException {
        // Copies each attachment to a draft-specific private file named from createdAt and its
        // 1-based position, then records that name under attached_filenameN. Example: the second
        // image becomes image_yyyyMMdd_HHmmss_2.jpg with createdAt filled in. A failed copy skips
        // only that key, so the numbering can have gaps.
        if (mAttachedImageFilenames.size() > 0) {
            // 1枚以上の画像添付あり

            // 画像をコピーして記録
            final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Every attachment shares one timestamp and differs only by its position suffix.
            for (int i = 0 ; i < mAttachedImageFilenames.size() ; ++i) {
                // 保存先ファイル名
                final String photoFilename = "image_" + sdf1.format(createdAt) + "_" + (i + 1) + ".jpg";

                // コピーする
                try {
                    final InputStream is = mActivity.openFileInput(mAttachedImageFilenames.get(i));
                    final OutputStream os = mActivity.openFileOutput(photoFilename, Activity.MODE_PRIVATE);
                    if (IoUtil.copyStream(is, os) == false) {
                        // ファイルのコピーに失敗したため登録しない
                        continue;
                    }
                } catch (FileNotFoundException e) {
                    DebugLog.logErrorWithException(e);
                    continue;
                }

                DebugLog.logInfo("draft photo:" + photoFilename);

                // 添付画像ファイル名の記録
                json.put("attached_filename" + (i + 1), photoFilename);
            }
        }
    }

    //------------------------------------------------------------
    // 添付画像クリックメニュー表示
    //------------------------------------------------------------
    protected void showPictureClickMenu(final View v, final int index) {

        // Builds a menu for attached image index. Preview, edit and remove are always present;
        // move left or right is added when at least two images are attached and a neighbour exists
        // on that side. list and actions are filled in step, so the clicked position maps straight
        // to its action.
        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(mActivity);

        final ArrayList<IconAlertDialogHelper.IconItem> list = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_picture_preview, EntypoIcon.PICTURE, TPConfig.funcColorView));
        actions.add(MenuAction.PREVIEW_ATTACHED_IMAGE);

        list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_picture_edit, EntypoIcon.PENCIL, TPConfig.funcColorView));
        actions.add(MenuAction.EDIT_ATTACHED_IMAGE);

        list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_picture_cancel, EntypoIcon.ERASE, 0xffff4444));
        actions.add(MenuAction.CANCEL_ATTACH);

        if (mAttachedImageFilenames.size() >= 2) {
            if (index > 0) {
                // 前へ移動
                list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_move_to_left, EntypoIcon.LEFT, TPConfig.funcColorView));
                actions.add(MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE);
            }
            if (index < mAttachedImageFilenames.size() - 1) {
                // 後へ移動
                list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_move_to_right, EntypoIcon.RIGHT, TPConfig.funcColorView));
                actions.add(MenuAction.MOVE_TO_RIGHT_ATTACHED_IMAGE);
            }
        }

        builder.setAdapter(IconAlertDialogHelper.createAdapter(mActivity, list, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final MenuAction action = actions.get(which);
                // Skips the action if the list shrank while the menu was open, so a stale index is
                // never used.
                if (index >= mAttachedImageFilenames.size()) {
                    DebugLog.logError("添付画像インデックス不正 id[" + v.getId() + "], filenames-count[" + mAttachedImageFilenames.size() + "]");
                    return;
                }
                switch(action) {
                    case EDIT_ATTACHED_IMAGE:
                        doEditPhoto(index);
                        break;

                    case PREVIEW_ATTACHED_IMAGE: {
                        // 画像をプレビュー
                        final String[] filePaths = new String[mAttachedImageFilenames.size()];
                        for (int i = 0 ; i < mAttachedImageFilenames.size() ; ++i) {
                            // プレビュー画像ファイル名
                            final String filename = mAttachedImageFilenames.get(i);

                            // The viewer receives file URIs for all attachments and opens at the
                            // tapped index.
                            filePaths[i] = "file://" + TPUtil.makeInternalDataFileFullPath(mActivity, filename);
                        }
                        final Intent intent = ImageViewerActivity.createIntent(mActivity, filePaths, index, null);
                        mActivity.startActivity(intent);
                        break;
                    }

                    case CANCEL_ATTACH:
                        // Removal is keyed by the clicked view's id, and cancelPictureSelection
                        // maps that id back to an index.
                        cancelPictureSelection(v.getId());
                        break;

                    case MOVE_TO_LEFT_ATTACHED_IMAGE:
                    case MOVE_TO_RIGHT_ATTACHED_IMAGE:
                        // 画像の順序交換
                        if (action == MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE) {
                            final String tmp = mAttachedImageFilenames.get(index -1);
                            mAttachedImageFilenames.set(index -1, mAttachedImageFilenames.get(index));
                            mAttachedImageFilenames.set(index, tmp);
                        } else {
                            final String tmp = mAttachedImageFilenames.get(index +1);
                            mAttachedImageFilenames.set(index +1, mAttachedImageFilenames.get(index));
                            mAttachedImageFilenames.set(index, tmp);
                        }
                        // Only the previews are reloaded; the button state and title depend on the
                        // count, which a swap leaves unchanged.
                        restoreImageViewInBackground(mPhotoAttachCountMax, null);
                        break;
                }
            }
        });
        builder.create().show();
    }

    //------------------------------------------------------------
    // 画像添付クイックアクション
    //------------------------------------------------------------
    public void showPictureQuickAction() {
        // 複数画像選択・画像選択・カメラ撮影のメニューを表示する

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(mActivity);

        // The menu position decides the action: 0 opens the in-app multi picker limited to the
        // free slot count, 1 a single gallery pick, and anything else the camera. Example: a
        // maximum of 4 with one image attached passes IMAGE_SELECT_MAX 3.
        ArrayList<IconAlertDialogHelper.IconItem> list = new ArrayList<>();

        // With a single slot, the multi-select entry uses an alternate label.
        list.add(MenuItemFactory.createMenuItem(mActivity, mPhotoAttachCountMax == 1 ? R.string.write_view_picture_multi_select_alt : R.string.write_view_picture_multi_select, EntypoIcon.PICTURE, TPConfig.funcColorView));
        list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_picture_select, EntypoIcon.PICTURE, TPConfig.funcColorView));
        list.add(MenuItemFactory.createMenuItem(mActivity, R.string.write_view_picture_shot, EntypoIcon.CAMERA, TPConfig.funcColorView));

        builder.setAdapter(IconAlertDialogHelper.createAdapter(mActivity, list, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                case 0: {
                    // 複数画像選択
                    mImageFileForTakePicture = null;

                    final Intent intent = new Intent(mActivity, GalleryImagePicker.class);
                    intent.setType("image/*");
                    intent.putExtra("IMAGE_SELECT_MAX", mPhotoAttachCountMax - mAttachedImageFilenames.size());

                    mActivity.startActivityForResult(intent, REQUEST_GET_MULTI_PICTURE);
                    break;
                }

                case 1:
                    // 画像選択
                    try {
                        mImageFileForTakePicture = null;

                        Intent intent = new Intent();

                        // 優先する GalleryAction を確認
                        SharedPreferences pref = TPConfig.getSharedPreferences(mActivity);
                        // GET_CONTENT is used only when the preference equals that exact action
                        // string; any other value, the default included, uses ACTION_PICK.
                        String action = pref.getString("GalleryAction", Intent.ACTION_PICK);
                        if (action.equals("android.intent.action.GET_CONTENT")) {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                        } else {
                            intent.setAction(Intent.ACTION_PICK);
                        }
                        intent.setType("image/*");
                        mActivity.startActivityForResult(intent, REQUEST_GET_PICTURE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mActivity, "no gallery app", Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    // カメラ撮影
                    startTakePicture();
                    break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * ストレージのパーミッション要求の理由説明を表示する
     */
    public void showRationaleForExternalStorage(final PermissionRequest request) {

        // Shows the storage-permission rationale. OK continues the pending PermissionsDispatcher
        // request and Cancel abandons it.
        DebugLog.infoWithCaller("rationale storage permission");

        new AlertDialogWrapper.BuilderWrapper(mActivity)
                .setMessage(R.string.require_storage_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * 写真選択ボタンのアイコン色と、選択枚数に応じたプレビュー部分の表示状態を更新
     */
    protected void updatePictureSelectPreviewButtonState() {
        // Shows exactly the first size preview views and hides the rest, then notifies the
        // activity. Example: two images attached with a maximum of 4 shows picture1 and picture2
        // and hides picture3 and picture4; the attach icon takes one color when any image is
        // attached and another when none is.
        final ImageButton picture_select_button = (ImageButton)mActivity.findViewById(R.id.picture_select_button);
        assert picture_select_button != null;

        picture_select_button.setImageDrawable(MenuItemFactory.createIcon(mActivity, EntypoIcon.ATTACH, 28, mAttachedImageFilenames.size() > 0 ? 0xff1478ff : 0xff909090));

        // プレビュー部分
        for (int i = 0; i < mPhotoAttachCountMax; ++i) {
            final View view = mActivity.findViewById(getPicturePreviewImageViewIdByIndex(i));
            final boolean visible = (mAttachedImageFilenames.size() >= i + 1);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // 後作業
        mActivity.onChangedSelectedPicture();
    }
}
