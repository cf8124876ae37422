/*
 * Decides at startup whether the app's Realm data needs migrating or recovering, driven by the
 * integer preference RealmMigrationStatus (default 0). A true result means an asynchronous task
 * was started, and that task calls back into the FennoRiaBase delayed setup with
 * savedInstanceState. A false result means nothing was started and the caller continues setup
 * directly.
 */
package com.fennoria.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.realm.MigrateToRealmTask;
import com.fennoria.db.realm.MyRawDataRealm;

import jp.quasatro.util.DebugLog;

public class RealmMigrationUseCase {

    private final FennoRiaBase tp;

    public RealmMigrationUseCase(FennoRiaBase tp) {
        this.tp = tp;
    }

    public boolean doRealmMigration(final Bundle savedInstanceState) {

        Context context = tp.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // 前回の Realm 関連処理の続きを確認する
        int realmMigrationStatus = pref.getInt("RealmMigrationStatus", 0);
        DebugLog.infoWithCaller("Realm migration[" + realmMigrationStatus + "]");
        // Status 0 checks the SQLite raw_data table; every other value, including 1 and 2, goes to
        // the Realm file check.
        switch (realmMigrationStatus) {
            case 0: {
                int rawDataCount = SQLiteUtil.getIntVal(MyDatabaseUtil.getReadableDatabase(tp), "SELECT count(*) FROM raw_data", null, 0);
                DebugLog.logDebug("realm, raw data count:[" + rawDataCount + "]");

                // Any row in raw_data counts as data still to migrate.
                if (rawDataCount > 0) {

                    // 未移行とみなして変換タスクを開始する
                    new MigrateToRealmTask(tp, new Runnable() {
                        @Override
                        public void run() {
                            // Setup continues here only when the migration task runs this
                            // callback.
                            tp.setupDelayed1AfterIntentDataLoaded(savedInstanceState);
                        }
                    }).parallelExecute();

                    // 変換タスク完了後に処理を続ける
                    return true;
                } else {
                    // RawDataがない場合は移行対象データなしとみなしてステータスを進める
                    SharedPreferences.Editor editor = pref.edit();
                    // With nothing to migrate, the status jumps straight to 2, and the break skips
                    // the Realm file check for this launch.
                    editor.putInt("RealmMigrationStatus", 2);
                    editor.apply();
                }
                break;
            }

            default: {
                // DBファイルの状態確認にかかる時間を計測する
                long t = System.nanoTime();
                boolean result = MyRawDataRealm.isValidDB(context);
                // Dividing nanoseconds by 1000 gives microseconds, e.g. 2,500,000 ns becomes 2500
                // us; the value is logged and, on failure, sent in the analytics path.
                long elapsedMicroSec = (System.nanoTime() - t) / 1000L;
                DebugLog.traceWithCaller("Realm DB File check[" + result + "] elapsed[" + elapsedMicroSec + "us]");
                if (!result) {
                    tp.getFirebaseAnalytics().selectContent("/error/recovery_from_invalid_realm_db?elapsedus=" + elapsedMicroSec);

                    // タブレコードを全件削除する
                    new FennoRiaBase.DeleteAllTabRecordsAndRunSetupDelayed1AfterTask(tp, savedInstanceState).parallelExecute();
                    // For an invalid Realm file, a task deletes all tab records and then runs the
                    // delayed setup, so the caller must not run that setup as well.
                    return true;
                } else if (realmMigrationStatus == 1) {
                    // A valid file at status 1 is promoted to 2; a valid file at any other
                    // non-zero status is left unchanged.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("RealmMigrationStatus", 2);
                    editor.apply();
                }
            }
        }
        return false;
    }
}
