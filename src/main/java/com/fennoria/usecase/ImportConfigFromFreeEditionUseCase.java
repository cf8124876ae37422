/*
 * Moves settings from a free edition into this app through a chain of dialogs, all built on and
 * launched from the activity held in tp. showMigrationFromFreeEditionConfirmDialog asks the user
 * first. On yes, it reads the free edition's version code and either shows an update dialog or
 * starts the free edition's ExportActivity for result under request code 11. On no, it starts
 * OAuth in an external browser. doImportConfigFromFreeEdition takes a file path and feeds the
 * file's stream to doPrefsImport. On success, a dialog's OK button deletes the file and schedules
 * a restart.
 */
package com.fennoria.usecase;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.config.ConfigSubFragment_AdvancedSettings;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;

public class ImportConfigFromFreeEditionUseCase {
    /**
     * Every dialog, toast and launch in this class uses this object as its context. The update
     * dialog, the missing-file path and the import flow all call finish on it.
     */
    private final FennoRiaBase tp;

    public ImportConfigFromFreeEditionUseCase(FennoRiaBase tp) {
        this.tp = tp;
    }

    /**
     * Both buttons end in tp.finish(), so whichever the user picks, the current screen closes.
     */
    private void showFreeEditionUpdateDialog() {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(tp);
        builder.setTitle(R.string.free_edition_update_confirm_title);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(R.string.free_edition_update_confirm_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                DebugLog.logInfo("無料版のバージョンアップ開始");
                // The store-app URI is tried first. If no app can handle it,
                // ActivityNotFoundException switches to the equivalent web page URL.
                try {
                    tp.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.fennoria")));
                } catch (ActivityNotFoundException e) {
                    tp.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.fennoria")));
                }
                // This runs after whichever launch succeeded, so the store or browser opens in
                // place of this screen.
                tp.finish();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                tp.finish();
            }
        });
        // With this set, Back cannot dismiss the dialog without a choice, so one of the two finish
        // calls always runs.
        builder.setNotCancelable();
        builder.show();
    }

    public void doImportConfigFromFreeEdition(final String filePath) {
        DebugLog.logInfo("doImportConfigFromFreeEdition[" + filePath + "]");

        final File file = new File(filePath);

        // A missing file means nothing is imported: the user sees a failure toast, the screen
        // closes and the method returns before any stream is opened.
        if (!file.exists()) {
            DebugLog.logWarn("ファイルアクセス不可[" + filePath + "]");

            // 失敗
            Toast.makeText(tp, "Import failed...", Toast.LENGTH_LONG).show();

            // 終了
            file.delete();
            tp.finish();

            return;
        }

        FileInputStream fileInputStream = null;
        try {
            // リストア
            fileInputStream = new FileInputStream(file);
            // When doPrefsImport returns false, no dialog is shown and the file is neither deleted
            // nor the app restarted. Only the stream is closed, in the finally block.
            if (ConfigSubFragment_AdvancedSettings.doPrefsImport(tp, fileInputStream)) {
                // 完了
                AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(tp);
                builder.setTitle(R.string.title_activity_twit_pane);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setMessage(R.string.config_import_done_message);
                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is deleted only after the user confirms. A failed delete is
                        // only logged, and the restart still happens.
                        if (file.delete()) {
                            DebugLog.logInfo("doImportConfigFromFreeEdition, deleted");
                        } else {
                            DebugLog.logError("doImportConfigFromFreeEdition, delete failed");
                        }
                        TPUtil.doRestartAfter1Second(tp);
                    }
                });
                builder.setNotCancelable();
                builder.show();
            }
        } catch (FileNotFoundException e) {
            // This is reached if the file cannot be opened even though exists() passed. It is
            // logged only, with no toast and no finish.
            DebugLog.logErrorWithException(e);
        } finally {
            // The finally block closes the stream whether the import succeeded, returned false, or
            // the open threw.
            IoUtil.closeQuietly(fileInputStream);
        }
    }

    public void importConfigFromFreeEdition() {
        DebugLog.logInfo("importConfigFromFreeEdition");

        Intent intent = new Intent();
        // An explicit component in another package is targeted, so the launch depends on that
        // package being installed with this activity name.
        intent.setClassName("com.fennoria", "com.fennoria.ExportActivity");

        // request code 11: 無料版からの設定インポート
        tp.startActivityForResult(intent, 11);
    }

    public void showMigrationFromFreeEditionConfirmDialog() {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(tp);
        builder.setTitle(R.string.migration_from_free_edition_title);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(tp.getString(R.string.migration_from_free_edition_message, tp.getString(R.string.app_name)));
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // 無料版のバージョンをチェック
                int freeEditionVersionCode = TPUtil.getFreeEditionVersionCode(tp);
                DebugLog.logInfo("showMigrationFromFreeEditionConfirmDialog: [" + freeEditionVersionCode + "]");

                // Version codes below 289 are sent to the update dialog. Codes of 289 and above go
                // straight to the export screen.
                if (freeEditionVersionCode < 289) {
                    // 無料版のバージョンが低すぎる→アップデートを促す
                    showFreeEditionUpdateDialog();
                } else {
                    // 設定情報のエクスポート画面を開く
                    importConfigFromFreeEdition();
                }
            }
        });
        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Declining the migration goes straight to OAuth, passing false.
                tp.startOAuthWithExternalBrowser(false);
            }
        });
        builder.setNotCancelable();
        builder.show();
    }
}
