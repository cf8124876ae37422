/*
 * Deletes cache files from one directory level that are older than a given number of seconds. Each
 * method returns how many deletes succeeded. Age is the whole seconds since the last modification,
 * and it must be strictly greater than the threshold. A null directory is logged and yields 0. Any
 * Throwable during a scan also yields 0, even if some files were already removed.
 */
package com.fennoria.main;

import android.os.SystemClock;

import com.fennoria.C;
import com.fennoria.util.TPUtil;

import java.io.File;

import jp.quasatro.util.DebugLog;

public class CacheDeleteTaskUtil {

    /**
     * イメージキャッシュファイルを削除する
     * @param dir 対象フォルダ
     * @param pastThresholdSeconds この秒数より古いファイルを削除する
     * @param sleepBetweenFiles ファイル間に sleep を入れる
     * @return 削除ファイル数
     */
    public static int deleteImageCacheFiles(File dir, long pastThresholdSeconds, boolean sleepBetweenFiles) {
        int count = 0;
        if (dir == null) {
            DebugLog.errorWithCaller("invalid directory(null)");
        } else {
            try {
                long currentTimeMillis = System.currentTimeMillis();

                // 期間を超えたイメージキャッシュファイルを削除する
                File[] files = dir.listFiles(TPUtil.getFileRegexFilter("icon_.+"));
                if (files != null && files.length > 0) {
                    for (File child : files) {
                        // 期間を超えたファイルなら削除対象とする
                        long diffSec = (currentTimeMillis - child.lastModified()) / 1000;
                        if (diffSec > pastThresholdSeconds) {
                            DebugLog.traceWithCaller(" delete(1)[" + diffSec + "][" + child.getName() + "]");
                            if (child.delete()) {
                                count += 1;
                            }
                            // The pause only follows a delete attempt, not every listed file.
                            if (sleepBetweenFiles) {
                                SystemClock.sleep(1);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                DebugLog.logInfoWithException(e.getMessage(), e);
                // Reset to 0, so the result does not count files removed before the failure.
                count = 0;
            }
        }
        return count;
    }

    /**
     * その他のキャッシュファイルを削除する
     *  - AUTO_CACHE_DELETE_FILE_PREFIXES で始まるファイルが対象
     * @param dir 対象ディレクトリ
     * @param pastThresholdSeconds この秒数より古いファイルを削除する
     * @param sleepBetweenFiles ファイル間に sleep を入れる
     * @return 削除ファイル数
     */
    public static int deleteOtherCacheFiles(File dir, @SuppressWarnings("SameParameterValue") long pastThresholdSeconds, boolean sleepBetweenFiles) {
        int count = 0;
        if (dir == null) {
            DebugLog.errorWithCaller("invalid directory(null)");
        } else {
            try {
                long currentTimeMillis = System.currentTimeMillis();

                // FennoRia directory
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    DebugLog.logInfo("delete: external files: " + files.length);
                    for (File child : files) {
                        String fileName = child.getName();
                        // The first matching prefix decides. The loop breaks even when the file is
                        // too young, so later prefixes are not checked.
                        for (String prefix : C.AUTO_CACHE_DELETE_FILE_PREFIXES) {
                            if (fileName.startsWith(prefix)) {
                                // 対象プレフィックスに一致したので期間を超えていたら削除対象とする
                                long diffSec = (currentTimeMillis - child.lastModified()) / 1000;
                                if (diffSec > pastThresholdSeconds) {
                                    DebugLog.traceWithCaller(" auto delete(2)[" + diffSec + "][" + child.getName() + "]");
                                    if (child.delete()) {
                                        count += 1;
                                    }
                                    if (sleepBetweenFiles) {
                                        SystemClock.sleep(1);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                DebugLog.logInfoWithException(e.getMessage(), e);
                count = 0;
            }
        }
        return count;
    }
}
