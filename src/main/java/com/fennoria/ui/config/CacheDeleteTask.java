/*
 * Clears cached data in the background while a six-step horizontal progress dialog tracks each
 * stage. doInBackground deletes matching files under the app's files directory and clears every
 * account's friend/follower id manager. It then clears and saves each no-retweets id manager,
 * deletes external image and other cache files through CacheDeleteTaskUtil, and finally clears the
 * in-memory ImageCache, publishing steps 1 to 6 as it goes. The total number of deleted files
 * becomes the toast text shown when the dialog closes.
 */
package com.fennoria.ui.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.ImageCache;
import com.fennoria.main.CacheDeleteTaskUtil;
import com.fennoria.util.NoRetweetsIdsManager;

import java.io.File;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.StorageDirs;

public class CacheDeleteTask extends AsyncTask<Void, Integer, String> {

    private final Context mContext;
    /**
     * Created in onPreExecute and dismissed and set to null in onPostExecute; onProgressUpdate
     * relies on it being present.
     */
    private ProgressDialog mDialog;

    public CacheDeleteTask(Context context) {
        mContext = context;
    }

    /**
     * Walks the tree recursively and deletes only files whose absolute path ends in .html, .txt or
     * .json, or whose name starts with friends_ or followers_; directories are kept. Only
     * successful deletions are counted, and a null listing adds zero. Example: a tree holding
     * a.json, friends_42 and notes.bin returns 2.
     */
    private int deleteFiles(File dir) {
        int count = 0;
        File[] cacheFiles = dir.listFiles();
        if (cacheFiles != null) {
            DebugLog.logInfo("delete: internal files: " + cacheFiles.length);
            if (cacheFiles.length > 0) {
                for (File file : cacheFiles) {
                    if (file.isDirectory()) {
                        count += deleteFiles(file.getAbsoluteFile());
                    } else {
                        String abstractPath = file.getAbsolutePath();

                        // ファイル名が所定のものならファイルを消す
                        // 例: ****.html, **.txt, **.json, friends_12345, followers_12345
                        if (abstractPath.matches(".+\\.(html|txt|json)") ||
                                file.getName().startsWith("friends_") ||
                                file.getName().startsWith("followers_")) {
                            DebugLog.logDebug(" delete file:" + abstractPath);
                            if (file.delete()) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    protected String doInBackground(Void... params) {
        long t = System.currentTimeMillis();

        int count = 0;

        // The files directory path is built by hand from the data directory; the trailing slash is
        // harmless to File.
        File internalCacheDir = new File(mContext.getApplicationInfo().dataDir + "/files/");
        count += deleteFiles(internalCacheDir);
        publishProgress(1); // progress update
        DebugLog.logDebugElapsed("[{elapsed}ms] CacheDeleteTask: delete internal files: done", t);

        // フレンド・フォロワーIDキャッシュを消す
        for (int i=0; i<App.sFriendFollowerIdsManagersForAccountId.size(); ++i) {
            App.sFriendFollowerIdsManagersForAccountId.valueAt(i).clear();
        }
        publishProgress(2); // progress update
        DebugLog.logDebugElapsed("[{elapsed}ms] CacheDeleteTask: clear friend follower ids: done", t);

        // RT非表示ユーザキャッシュを消す
        for (int i=0; i<App.sNoRetweetsIdsManagersForAccountId.size(); ++i) {
            NoRetweetsIdsManager idsManager = App.sNoRetweetsIdsManagersForAccountId.valueAt(i);
            long accountId = App.sNoRetweetsIdsManagersForAccountId.keyAt(i);
            idsManager.clear();
            // Each manager is saved right after it is cleared, under its own account id. The
            // friend/follower managers above get no such save call.
            idsManager.saveBlocking(mContext, accountId);
        }
        publishProgress(3); // progress update
        DebugLog.logDebugElapsed("[{elapsed}ms] CacheDeleteTask: clear no retweets ids: done", t);

        // 外部ストレージの画像キャッシュを削除する
        int externalCacheImageCount = 0;
        File externalCacheDirImage = StorageDirs.getExternalImageDir(mContext);
        {
            // Each count is added to the running total, so the toast covers internal, image and
            // other cache files together.
            externalCacheImageCount += CacheDeleteTaskUtil.deleteImageCacheFiles(externalCacheDirImage, 0, false);
            DebugLog.logInfoElapsed("[{elapsed}ms] external image files deleted[" + externalCacheImageCount + "]", t);
            count += externalCacheImageCount;
            publishProgress(4); // progress update
        }
        File externalCacheDirAll = StorageDirs.getCacheDir(mContext);
        {
            int externalCacheOtherCount;
            externalCacheOtherCount = CacheDeleteTaskUtil.deleteOtherCacheFiles(externalCacheDirAll, 0, false);
            DebugLog.logInfoElapsed("[{elapsed}ms] delete(2): external files deleted[" + externalCacheOtherCount + "]", t);
            count += externalCacheOtherCount;
            publishProgress(5); // progress update
        }

        // インメモリキャッシュもクリアする
        ImageCache.clear();
        publishProgress(6); // progress update
        DebugLog.logDebugElapsed("[{elapsed}ms] CacheDeleteTask: clear image cache: done", t);

        // Example: 3 internal files and 10 image files give "13 files deleted."; if nothing was
        // deleted, the text is "Cleared".
        return count == 0 ? "Cleared" : count + " files deleted.";
    }

    @Override
    protected void onPostExecute(String message) {
        AndroidUtil.safeDismiss(mDialog);
        mDialog = null;

        if (message != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(message);
    }

    @Override
    protected void onPreExecute() {
        // The null check keeps a repeated call from stacking dialogs. The dialog cannot be
        // cancelled, and its maximum of 6 matches the six publishProgress steps.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Cleaning...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(6);
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 0) {
            // Only the first value is used; it is the stage number, not a file count.
            mDialog.setProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }
}
