package com.fennoria.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.fennoria.R;
import com.fennoria.TPConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.HttpUtil;
import jp.quasatro.util.IoUtil;

/**
 * 画像ダウンロードユーティリティクラス
 */
public class MediaDownloadUtil {
    /**
     * 画像などのファイルダウンロードと保存
     * 
     * @param context Context
     * @param url ダウンロード対象URL
     * @param outputStream ダウンロード結果の保存先
     * @throws IOException
     */
    private static void _downloadAndSaveTo(Context context, String url, OutputStream outputStream) throws IOException {
        // Only this input stream is closed here; the output stream belongs to the caller.
        InputStream in = null;
        try {
            // DM画像の考慮
            String host;
            // A malformed URL throws MalformedURLException, an IOException, which the caller
            // reports as a save failure.
            host = new URL(url).getHost();
            // Any subdomain matches, for example ton.twitter.com. Without a context this branch is
            // skipped.
            if (host != null && host.endsWith("twitter.com") && context != null) {
                DebugLog.traceWithCaller("DM\u753b\u50cf\u8a8d\u8a3c");
                in = TPImageUtil.getDMImageAsStream(context, url);
            }
            // Also covers the case where the DM stream returned null: the generic fetch is then
            // tried.
            if (in == null) {
                in = HttpUtil.fetchStream(Twitter4JUtil.getOkHttpClient(context), url);
                if (in == null) {
                    // Thrown so that the caller's IOException handler produces the failure
                    // message.
                    throw new IOException("connection error[" + url + "]");
                }
            }
            
            // streamコピー(ContentResolver 系の場合はこの時点で書き込まれるはず)
            IoUtil.copyStream(in, outputStream);
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * URLの対象をローカルの指定のフォルダに保存する
     * 
     * @param context Context
     * @param url 対象URL
     * @param mimeType MimeType
     * @param baseName basename(拡張子を抜いたファイル名)
     * @param extension extension（filenameは「basename.extension」で構成される）
     * @return 保存結果
     */
    public static String downloadAndSaveTo(
            Context context,
            String url,
            String mimeType, String baseName, String extension) {
        // Used only for the elapsed time in the success trace.
        long start = System.currentTimeMillis();
        // 保存先の確認
        String folder = TPConfig.getImageSaveDirectory(context);
        // This message is a fixed literal, unlike the other results, which come from string
        // resources.
        if (folder == null) {
            // 保存先不明
            return "Cannot resolve image save directory";
        }
        String filename = baseName + "." + extension;
        String resultMessage;
        OutputStream outputStream = null;
        try {
            // Opening a plain file can throw FileNotFoundException, which the IOException handler
            // below catches.
            outputStream = getImageSaveOutputStream(folder, context, mimeType, baseName, filename);
            // Null when the plain file already exists or the document could not be created.
            if (outputStream == null) {
                DebugLog.errorWithCaller("output stream is null");
                resultMessage = context.getString(R.string.browser_save_image_cannot_save);
            } else {
                _downloadAndSaveTo(context, url, outputStream);

                // 出力内容の完了
                if (folder.startsWith("content://")) {
                    DebugLog.traceWithCaller("ContentResolver \u7d4c\u7531\u3067\u51fa\u529b\u3057\u3066\u3044\u308b\u306e\u3067\u30ae\u30e3\u30e9\u30ea\u30fc\u306e\u66f4\u65b0\u306f\u4e0d\u8981");
                } else {
                    // ギャラリーの更新
                    DebugLog.traceWithCaller("\u30ae\u30e3\u30e9\u30ea\u30fc\u306e\u66f4\u65b0");
                    String fullPath = folder + "/" + filename;
                    AndroidUtil.registerMediaFile(context, fullPath, mimeType, filename, filename);
                }

                // 終了
                DebugLog.traceElapsed("loaded, [" + filename + "] [" + url + "] elapsed[{elapsed}ms]", start);
                resultMessage = context.getString(R.string.browser_save_image_saved, filename);

                // 保存完了
            }
        } catch (IOException e) {
            // error
            DebugLog.logErrorWithCallerException(e);
            // The exception text is appended on a new line after the localized failure message.
            resultMessage = context.getString(R.string.browser_save_image_cannot_save) + "\n" + e.getMessage();
            if (outputStream != null && !folder.startsWith("content://")) {
                // 途中まで書き込まれたファイルを削除
                try { outputStream.close(); } catch (IOException e2) {}
                new File(folder + "/" + filename).delete();
            }
        } finally {
            try { if (outputStream != null) {
                outputStream.close();
            } } catch (IOException e) {}
        }
        return resultMessage;
    }

    /**
     * 保存先のStreamを取得する
     * 
     * @param folder 保存フォルダのフルパス
     * @param context Context
     * @param mimeType MimeType
     * @param baseName basename(拡張子を抜いたファイル名)
     * @param filename Filename
     * @return 結果
     * @throws FileNotFoundException
     */
    public static OutputStream getImageSaveOutputStream(
            String folder,
            Context context,
            String mimeType, String baseName, String filename) throws FileNotFoundException {
        OutputStream outputStream = null;
        // Treated as a document-tree URI; every other string is treated as a filesystem directory
        // path.
        if (folder.startsWith("content://")) {
            DocumentFile docDir = DocumentFile.fromTreeUri(context, Uri.parse(folder));
            // Gets only the MIME type and baseName; the extension is not passed on this path.
            DocumentFile newFile = docDir.createFile(mimeType, baseName);
            if (newFile == null) {
                DebugLog.errorWithCaller("\u4fdd\u5b58\u6a29\u9650\u304c\u306a\u3044\u306e\u3067\u4fdd\u5b58\u4e0d\u53ef");
            } else {
                // Uri の書き込み先を取得
                Uri uri = newFile.getUri();
                // Uri にファイルの内容を出力
                ContentResolver resolver = context.getContentResolver();
                outputStream = resolver.openOutputStream(uri);
            }
        } else {
            String fullPath = folder + "/" + filename;
            File out = new File(fullPath);
            // An existing file is never overwritten; the null return leads the caller to report
            // that the image cannot be saved.
            if (out.exists()) {
                DebugLog.errorWithCaller("\u65e2\u306b\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u3066\u3044\u308b\u306e\u3067\u4fdd\u5b58\u4e0d\u53ef[" + filename + "]");
            } else {
                outputStream = new FileOutputStream(fullPath);
            }
        }
        return outputStream;
    }
}
