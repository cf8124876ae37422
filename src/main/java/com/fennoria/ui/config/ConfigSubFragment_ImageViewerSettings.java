package com.fennoria.ui.config;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import iconfont.EntypoIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.DocumentTreeUriConverter;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper.BuilderWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DirectoryPicker;
import jp.quasatro.util.StorageDirs;

/**
 * 設定画面：画像表示の設定画面
 */
public class ConfigSubFragment_ImageViewerSettings extends ConfigFragmentBase {

    /**
     * Kept as a field so the dialog and activity-result callbacks can refresh its summary. It is
     * assigned before the first summary update, which needs it non-null.
     */
    private PreferenceScreen mImageSaveDirectoryPreferenceScreen;

    @Override
    protected void addPreferenceContents(final Activity activity, PreferenceScreen root) {

        // 自動的に戻るを選択できるようにする（タップで戻る）
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ImageViewerBackOnTap");
            pref.setTitle(R.string.config_image_viewer_back_on_tap_title);
            pref.setSummary(R.string.config_image_viewer_back_on_tap_summary);
            mySetIcon(pref, EntypoIcon.BACK, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        mImageSaveDirectoryPreferenceScreen = getPreferenceManager().createPreferenceScreen(activity);
        // The local pref is reused below for the reset entry, so after that point this screen is
        // only reached through the field.
        PreferenceScreen pref = mImageSaveDirectoryPreferenceScreen;
        pref.setTitle(R.string.config_image_save_directory);
        mySetIcon(pref, EntypoIcon.SAVE, -15435521);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showImageSaveFolderTypeDialog();
                return true;
            }
        });
        // Sets the summary from the stored value before the entry is shown.
        _updateImageSaveDirectoryPreferenceScreenSummary();
        root.addPreference(pref);

        // 画像保存ディレクトリリセット
        {
            PreferenceScreen restoreImageSaveDirectoryPreferenceScreen = getPreferenceManager().createPreferenceScreen(activity);
            pref = restoreImageSaveDirectoryPreferenceScreen;
            pref.setTitle(R.string.config_reset_image_save_directory);
            mySetIcon(pref, EntypoIcon.CCW, -15435521);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    BuilderWrapper dialog = new BuilderWrapper(activity);
                    dialog.setMessage(R.string.config_reset_image_save_directory_confirm);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If TPConfig returns no default directory, nothing is saved and the
                            // summary stays as it was.
                            File dir = TPConfig.getDefaultImageSaveDirectory(getActivity());
                            if (dir != null) {
                                saveImageSaveFolder(dir.getAbsolutePath());
                                _updateImageSaveDirectoryPreferenceScreenSummary();
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.common_cancel, null);
                    dialog.show();
                    return true;
                }
            });
            root.addPreference(pref);
        }
    }

    /**
     * Tree URIs are turned into a readable path for display only, while the stored string keeps
     * the URI form. Any other value, null included, is shown unchanged.
     */
    private void _updateImageSaveDirectoryPreferenceScreenSummary() {
        String directoryName = TPConfig.getImageSaveDirectory(getActivity());
        if (directoryName != null
                && directoryName.startsWith("content://")) {
            // ツリーURIはパスに変換して表示する
            String convertedFilePath = DocumentTreeUriConverter.getFullPathFromTreeUri(Uri.parse(directoryName), getActivity());
            mImageSaveDirectoryPreferenceScreen.setSummary(convertedFilePath);
        } else {
            mImageSaveDirectoryPreferenceScreen.setSummary(directoryName);
        }
    }

    /**
     * 指定ディレクトリにテスト用のダミーファイル保存を試みる
     *
     * @return true:ファイル保存成功  false:失敗→他のパスを選ばせる
     */
    private boolean canCreateDummyFileToDirectory(String dir) {
        // Creates the directory if it is missing and returns false if that fails. It then writes
        // one byte to a file named dummy_file_ plus the current milliseconds and .txt, and deletes
        // that file. The check passes only if both the write and the delete succeed. An
        // IOException is logged and yields false.
        DebugLog.traceWithCaller("[" + dir + "]");
        boolean result = true;
        File file = new File(dir);
        if (!file.exists()) {
            boolean mkdirsResult = file.mkdirs();
            if (!mkdirsResult) {
                DebugLog.warnWithCaller("\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u4f5c\u6210\u5931\u6557[" + dir + "]");
                return false;
            } else {
                DebugLog.traceWithCaller("\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u4f5c\u6210\u6210\u529f[" + dir + "]");
            }
        }
        long now = System.currentTimeMillis();
        String fname = "dummy_file_" + now + ".txt";
        File testFile = new File(dir, fname);
        try {
            FileOutputStream outputStream = new FileOutputStream(testFile);
            try {
                outputStream.write(1);
            } finally {
                // Closed in finally so a failed write does not leave the stream open before the
                // catch below handles it.
                outputStream.close();
            }

            boolean deleteResult = testFile.delete();
            if (!deleteResult) {
                result = false;
            }
        } catch (IOException e) {
            DebugLog.logErrorWithCallerException(e);
            result = false;
        }
        DebugLog.traceWithCaller("result[" + result + "][" + dir + "]");
        return result;
    }

    /**
     * Overwrites any earlier value, path or tree URI alike, under the single ImageSaveDirectory
     * key.
     */
    private void saveImageSaveFolder(String absolutePath) {
        Activity activity = getActivity();
        DebugLog.traceWithCaller("[" + absolutePath + "]");
        SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("ImageSaveDirectory", absolutePath);
        TPUtil.doSharedPreferencesEditorApplyOrCommit(ed);
    }

    private void showClassicImageSaveFolderSelectDialog() {
        final Activity activity = getActivity();
        DirectoryPicker picker = new DirectoryPicker(activity);
        // A null selection is ignored. An unwritable directory shows an alert and keeps the old
        // setting, so only a directory that passed the dummy file test is saved.
        picker.listener = new DirectoryPicker.OnFileSelectListener() {
            @Override
            public void onClickFileSelect(File file) {
                if (file == null) {
                    return;
                }

                String dirPath = file.getAbsolutePath();

                if (!canCreateDummyFileToDirectory(dirPath)) {
                    DebugLog.warnWithCaller("\u4fdd\u5b58\u4e0d\u53ef\uff1a\u4ed6\u3092\u9078\u3070\u305b\u308b[" + dirPath + "]");
                    BuilderWrapper dialog = new BuilderWrapper(activity);
                    dialog.setMessage("Cannot write to [" + dirPath + "].\nSelect another path.");
                    dialog.setPositiveButton(R.string.common_ok, null);
                    dialog.show();
                    return;
                }

                // save
                saveImageSaveFolder(dirPath);

                Toast.makeText(activity, "changed[" + dirPath + "]", Toast.LENGTH_SHORT).show();
                _updateImageSaveDirectoryPreferenceScreenSummary();
            }
        };
        // The picker starts at the currently stored directory.
        picker.show(TPConfig.getImageSaveDirectory(activity));
    }

    private void showImageSaveFolderPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Request code 3 is the value onActivityResult matches to take the chosen tree URI.
            // Below Lollipop this method does nothing.
            startActivityForResult(intent, 3);
        }
    }

    private void showImageSaveFolderTypeDialog() {
        // Up to Jelly Bean MR2 the list step is skipped and the classic picker opens directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showClassicImageSaveFolderSelectDialog();
        } else {
            final Activity activity = getActivity();
            BuilderWrapper dialog = new BuilderWrapper(activity);

            // Items are added in display order so the clicked index maps straight back into this
            // list. For example, with one download dir and two external dirs the list holds four
            // entries, and index 3 is '...'.
            final ArrayList<String> items = new ArrayList<>();

            // アプリ用のストレージを選ばせる
            File downloadDir = StorageDirs.getDownloadDir(getActivity());
            if (downloadDir != null) {
                items.add(downloadDir.getAbsolutePath());
            }
            // Null entries from getExternalFilesDirs, such as unavailable storage, are skipped.
            // Each usable one gets /download appended.
            for (File extFile : activity.getExternalFilesDirs(null)) {
                if (extFile != null) {
                    items.add(extFile.getAbsolutePath() + "/download");
                }
            }

            // 好きな場所を選ばせる
            items.add("...");

            dialog.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectedPath = items.get(which);
                    // The '...' entry opens the classic picker up to KitKat and the system tree
                    // picker after that.
                    if ("...".equals(selectedPath)) {
                        // フォルダ選択ダイアログを表示する
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            showClassicImageSaveFolderSelectDialog();
                        } else {
                            showImageSaveFolderPicker();
                        }
                    } else {
                        // ディレクトリがなければ作成する
                        File downloadDir = new File(selectedPath);
                        // A listed folder is created if it is missing and then saved directly.
                        if (!downloadDir.exists()) {
                            downloadDir.mkdirs();
                        }

                        // save directory
                        saveImageSaveFolder(selectedPath);

                        Toast.makeText(activity, "changed[" + selectedPath + "]", Toast.LENGTH_SHORT).show();
                        _updateImageSaveDirectoryPreferenceScreenSummary();
                    }
                }
            });
            dialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void _saveImageSaveFolderTreeUri(Uri treeUri) {
        // DocumentFile wraps the picked tree so its name and writability can be checked.
        DocumentFile file = DocumentFile.fromTreeUri(getActivity(), treeUri);
        // After logging, the read and write grant is persisted so a saved tree URI stays usable
        // after the app restarts.
        DebugLog.traceWithCaller("treeUri[" + treeUri + "], file[" + file.getName() + "][" + file.getUri() + "]");

        // Persist the access permissions
        getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Activity activity = getActivity();
        // A read-only tree is refused with a toast, and the previous directory stays stored.
        if (!file.canWrite()) {
            // 読み込み専用ファイルシステムは保存先に選べない
            Toast.makeText(activity, "Cannot write to directory, select other.", Toast.LENGTH_SHORT).show();
        } else {
            saveImageSaveFolder(treeUri.toString());

            _updateImageSaveDirectoryPreferenceScreenSummary();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 comes from showImageSaveFolderPicker. A RESULT_OK result saves the returned tree
        // URI and breaks.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    _saveImageSaveFolderTreeUri(treeUri);
                    break;
                }
                // 成功以外は super に任せる
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
