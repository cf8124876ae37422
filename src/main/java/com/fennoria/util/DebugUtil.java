package com.fennoria.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.LogConfig;
import jp.quasatro.util.StorageDirs;

public class DebugUtil {

    /**
     * Offers the debug log file (LogConfig.logFileName in StorageDirs.getFilesDir) to a mail or share
     * app. The log is flushed first; without a log file only the text is sent.
     */
    public static void sendDebugLog(Context context, String subject, String message) {
        DebugLog.closeStream();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, LogConfig.appName + " debug log: " + subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        File dir = StorageDirs.getFilesDir(context);
        File logFile = dir == null ? null : new File(dir, LogConfig.logFileName);
        if (logFile != null && logFile.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, TPUtil.getUriForFileProvider(context, logFile.getAbsolutePath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
