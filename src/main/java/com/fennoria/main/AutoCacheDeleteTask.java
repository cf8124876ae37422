/*
 * Background cleanup that starts with a 0.5 s pause. It then deletes icon_ image cache files and
 * prefix-matched cache files older than three days. If write-storage permission is held, it clears
 * files from the older external layout with no age check. It then deletes internal html/txt/json
 * files older than three days and old tab database rows, and finally stores the finish time in
 * seconds. The context is held weakly, so all work is skipped if it is gone after the pause.
 * sRunning is the static flag other code can read while a run is in progress.
 */
package com.fennoria.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.fennoria.C;
import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.TPConfig;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.util.TPUtil;

import confirm.PermissionChecks;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.StorageDirs;

@SuppressLint("CommitPrefEdits")
public class AutoCacheDeleteTask extends DialogAsyncTask<Void, Void, Void> {

    /**
     * Shared by all instances. It is set true only once doInBackground has a live context, and it
     * is cleared by both onPostExecute and onCancelled.
     */
    public static boolean sRunning;
    /**
     * Re-read with get() at each use; a null result means the context has been collected and the
     * step is skipped.
     */
    protected final WeakReference<Context> mContextRef;

    public AutoCacheDeleteTask(Context context) {
        super();
        mContextRef = new WeakReference<>(context);
    }

    /**
     * Static, so it can also run without a task instance. It finds this account's mytweet_ and
     * favorite_ tabs created more than three days ago and leaves out any tab used by the saved
     * home pane layout. For the rest it deletes the tab_record rows and then the account_tab_info
     * rows, all in one transaction.
     */
    public static void deleteOldTabData(Context context) {
        long startTime = System.currentTimeMillis();

        // 過去の tab_record
        Stats.sDBAccessingCount++;
        // Paired with incClosedDBAccessCount in the finally block, so each open is matched by one
        // close even when a delete throws.
        SQLiteDatabase sdb = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        // Rows are committed only if setTransactionSuccessful is reached; an exception skips it,
        // and endTransaction then rolls back every delete.
        SQLiteUtil.beginTransactionNonExclusive(sdb);
        try {
            ArrayList<Long> deleteCandidateTabIdList = new ArrayList<Long>();

            // アカウント情報を取得する
            SharedPreferences pref = TPConfig.getSharedPreferences(context);
            // Defaults to 0 when no account is stored, and the query then matches account_id=0.
            long myId = pref.getLong("TwitterUserId", 0);

            // 3日以上前の自己ツイート・お気に入りタブの tabid を取得する
            String sql = "SELECT tabid FROM account_tab_info WHERE (tab_key LIKE 'mytweet_%' OR tab_key LIKE 'favorite_%') AND created_at < ? AND account_id=?";
            long baseTime = System.currentTimeMillis();
            // The cutoff is now minus 3×24×3600×1000 ms. For example, now = 1,000,000,000,000
            // gives a cutoff of 999,740,800,000, so created_at must be in milliseconds for the
            // comparison to hold.
            String[] args = {
                    String.valueOf(baseTime - 259200000L),
                    String.valueOf(myId)
            };
            Cursor cursor = sdb.rawQuery(sql, args);
            // With zero rows the loop below does not run, so getLong is never called on an empty
            // cursor.
            cursor.moveToFirst();
            int rows = cursor.getCount();

            deleteCandidateTabIdList.ensureCapacity(rows);

            DebugLog.logDebug("deleteOldTabData: found tabid count [" + rows + "]");
            for (int i = 0; i < rows; i++) {
                long tabId = cursor.getLong(0);
                deleteCandidateTabIdList.add(tabId);
                DebugLog.logDebug(" deleteOldTabData: tabid [" + tabId + "]");
                cursor.moveToNext();
            }
            cursor.close();

            // ホームタブとなっている tabid を取得する
            HashSet<Long> homeTabIdList = new HashSet<>();
            {
                // One layout per account id. If no layout is stored, nothing is excluded and every
                // candidate tab is deleted.
                String key = "HomePaneinfoJson_" + myId;
                String pref_pane_json = pref.getString(key, null);
                if (pref_pane_json != null) {
                    ArrayList<PaneInfo> homePaneList = new ArrayList<>();
                    PaneInfoFactory.loadFromJson(homePaneList, pref_pane_json);

                    for (PaneInfo paneInfo : homePaneList) {
                        String tabKey = paneInfo.getTabKey();
                        if (tabKey == null) continue;
                        // Only non-negative ids are treated as found and protected.
                        long tabId = MyDatabaseUtil.getTabId(sdb, myId, tabKey);
                        if (tabId >= 0) {
                            homeTabIdList.add(tabId);
                        }
                        DebugLog.logDebug(" ホームタブ tabid[" + tabId + "][" + paneInfo.getDefaultPageTitle(context) + "]");
                    }
                }
            }

            // 削除
            int deleteRecordCount = 0;
            int deleteTabCount = 0;
            for (long deleteCandidateTabId : deleteCandidateTabIdList) {
                if (homeTabIdList.contains(deleteCandidateTabId)) {
                    DebugLog.logDebug("deleteOldTabData: ホームタブに含まれるので削除しない [" + deleteCandidateTabId + "]");
                    continue;
                }

                // Deletes the records before the tab entry. Both counts are summed only for the
                // log line.
                deleteRecordCount += sdb.delete("tab_record", "tabid=?", new String[]{String.valueOf(deleteCandidateTabId)});
                deleteTabCount += sdb.delete("account_tab_info", "tabid=?", new String[]{String.valueOf(deleteCandidateTabId)});
            }
            DebugLog.logDebug("deleteOldTabData: deleted tab_record[" + deleteRecordCount + "], account_tab_info[" + deleteTabCount + "]");

            sdb.setTransactionSuccessful();
        } finally {
            sdb.endTransaction();
            Stats.incClosedDBAccessCount();
        }

        DebugLog.logDebugElapsed("deleteOldTabData: done [{elapsed}ms]", startTime);
    }

    /**
     * Clears the older external layout without using an age limit. In the image folder, icon_
     * files go through the same helper as the three-day pass, but with a threshold of 0. Any icon_
     * file at least one whole second old is therefore deleted. Then, in the app directory, any
     * prefix-matched file and any html/txt/json file is deleted, whatever its age.
     */
    private void deleteOldVersionInternalStorageDirectoryFiles(long startTime) {
        Context context = mContextRef.get();
        if (context != null) {
            // 以前の内部ストレージの外部保存領域を削除
            DebugLog.infoWithCaller("以前の内部ストレージディレクトリの外部画像ファイル、外部汎用ファイルの削除");
            {
                {
                    File imgDir = new File(StorageDirs.getAppDir(context), "image");
                    if (imgDir.exists()) {
                        int imageCount = CacheDeleteTaskUtil.deleteImageCacheFiles(imgDir, 0, true);

                        // delete the folder itself (succeeds only if empty)
                        if (imgDir.delete()) {
                            // The counter includes the folder itself when it could be removed.
                            imageCount += 1;
                        }
                        DebugLog.logInfoElapsed("[{elapsed}ms] old external image files deleted[" + imageCount + "]", startTime);
                    }
                }

                int count = 0;

                // FennoRia directory
                File pkgDir = StorageDirs.getAppDir(context);
                try {
                    File[] files = pkgDir.listFiles();
                    // listFiles returns null if the path is not a directory or cannot be read;
                    // that case is skipped.
                    if (files != null && files.length > 0) {
                        DebugLog.logInfo("delete: external files: " + files.length);
                        for (File child : files) {
                            String fileName = child.getName();
                            // Break after the first matching prefix. If the extension check below
                            // also matches an already-deleted file, delete() returns false and the
                            // count is not raised twice.
                            for (String prefix : C.AUTO_CACHE_DELETE_FILE_PREFIXES) {
                                if (fileName.startsWith(prefix)) {
                                    DebugLog.traceWithCaller(" auto delete(2)[" + fileName + "]");
                                    if (child.delete()) {
                                        count += 1;
                                    }
                                    SystemClock.sleep(1);
                                    break;
                                }
                            }

                            // foo.html, foo.txt など
                            if (fileName.matches(".+\\.(html|txt|json)")) {
                                DebugLog.traceWithCaller(" auto delete(3)[" + fileName + "]");
                                if (child.delete()) {
                                    count += 1;
                                }
                                SystemClock.sleep(1);
                            }
                        }
                    }
                } catch (Throwable e) {
                    DebugLog.logInfoWithException(e.getMessage(), e);
                }

                DebugLog.logInfoElapsed("[{elapsed}ms] old external cache files deleted[" + count + "]", startTime);
            }
        }
    }

    /**
     * Recurses into subdirectories but never deletes a directory. Only regular files whose full
     * path ends in .html, .txt or .json are candidates. Age is measured against the passed time,
     * not a fresh clock reading.
     */
    public void deleteFiles(long currentTimeMillis, String path) {
        File dir = new File(path);

        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File child : files) {
                String filepath = child.getAbsolutePath();
                if (child.isDirectory()) {
                    deleteFiles(currentTimeMillis, filepath);
                } else if (filepath.matches(".+\\.(html|txt|json)")) {
                    // 3日以上前のファイルなら削除対象とする
                    long diffSec = (currentTimeMillis - child.lastModified()) / 1000;
                    if (diffSec > 259200L) {
                        DebugLog.logDebug(" auto delete(2)[" + diffSec + "][" + child.getName() + "]");
                        child.delete();
                    }
                    // Sleeps after every matching file, including files kept for being too young.
                    SystemClock.sleep(1);
                }
            }
        }
    }

    /**
     * キャッシュ削除
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Also serves as the reference time for deleteFiles, so age checks there exclude the 0.5 s
        // pause.
        long startTime = System.currentTimeMillis();

        // 0.5s 待つ
        SystemClock.sleep(500);

        Context context = mContextRef.get();
        if (context != null) {
            sRunning = true;

            ////////////////////////////////////////////////////////////////////////////
            // 外部ストレージ画像ファイル
            //  3日以上前のファイルを削除
            ////////////////////////////////////////////////////////////////////////////
            {
                // 259200 s is three days; files older than this are removed.
                int count = CacheDeleteTaskUtil.deleteImageCacheFiles(StorageDirs.getExternalImageDir(context), 259200L, true);
                DebugLog.logInfoElapsed("[{elapsed}ms] auto delete(1): external image files deleted[" + count + "]", startTime);
            }

            ////////////////////////////////////////////////////////////////////////////
            // 外部ストレージファイル
            //  3日以上前のファイルを削除
            ////////////////////////////////////////////////////////////////////////////
            {
                int count = CacheDeleteTaskUtil.deleteOtherCacheFiles(StorageDirs.getCacheDir(context), 259200L, true);
                DebugLog.logInfoElapsed("[{elapsed}ms] auto delete(2): external files deleted[" + count + "]", startTime);
            }

            /////////////////////////////////////////////////////////////////////////////
            // 以前の内部ストレージの外部保存領域を削除
            /////////////////////////////////////////////////////////////////////////////
            if (PermissionChecks.hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                deleteOldVersionInternalStorageDirectoryFiles(startTime);
            }

            ////////////////////////////////////////////////////////////////////////////
            // 内部ストレージファイル
            //   3日以上前の html/txt/json ファイルを削除
            ////////////////////////////////////////////////////////////////////////////
            try {
                String pathname = context.getApplicationInfo().dataDir + "/files/";
                deleteFiles(startTime, pathname);
                DebugLog.logInfoElapsed("[{elapsed}ms] auto delete(3): internal files deleted", startTime);
            } catch (Throwable e) {
                DebugLog.logInfoWithException(e.getMessage(), e);
            }

            // 古いタブデータを削除
            deleteOldTabData(context);

            // 終了
            SharedPreferences pref = TPConfig.getSharedPreferences(context);
            // If preferences are unavailable, the timestamp is not saved and the done log is
            // skipped.
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                // Stored in seconds (milliseconds divided by 1000); readers must compare it in
                // seconds.
                edit.putLong("LastAutoCacheDeleteTime", System.currentTimeMillis() / 1000);
                TPUtil.doSharedPreferencesEditorApplyOrCommit(edit);
                DebugLog.logInfoElapsed("[{elapsed}ms] auto delete: done", startTime);
            }
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cleared in both end paths, so the flag does not stay set after a cancel.
        sRunning = false;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        sRunning = false;
    }

}
