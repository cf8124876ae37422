/*
 * Finds an image's rotation in degrees, either from the EXIF Orientation tag of a file or from the
 * ORIENTATION column of MediaStore. -1 marks a lookup that produced no answer, leaving the
 * fallback to the caller. The MediaStore path on API 19 and up first tries to resolve a
 * DocumentsContract URI to a MediaStore image id, and otherwise queries the given URI directly.
 */
package jp.quasatro.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

/**
 * 画像ファイルの Orientation を取得する機能を提供します。
 */
public final class ImageOrientation {

    /**
     * Reads the orientation column of the first row; the result is -1 for a null context, a null
     * cursor or an empty result, but 0 when the query throws IllegalStateException or
     * IllegalArgumentException. The cursor is closed whenever one was returned.
     */
    static int queryOrientation(Uri uri, Context context) {
        DebugLog.traceWithCaller("start");

        int orientation = -1;

        if (context == null) {
            DebugLog.logWarn("_getOrientationBySimpleQuery: cannot query (context is null)");
        } else {
            Cursor query = null;
            try {
                query = doOrientationQuery(context, uri);
                if (query == null) {
                    DebugLog.logWarn("_getOrientationBySimpleQuery: cannot query (query is null)");
                } else if (query.moveToFirst()) {
                    orientation = query.getInt(0); // 0, 90, 180, 270 のいずれか
                    DebugLog.logDebug("_getOrientationBySimpleQuery: " + orientation);
                } else {
                    DebugLog.logWarn("_getOrientationBySimpleQuery: cannot query");
                }
            } catch (IllegalStateException e) {
                DebugLog.logErrorWithException(e);
                orientation = 0;
            } catch (IllegalArgumentException e) {
                DebugLog.logErrorWithException(e);
                orientation = 0;
            } finally {
                if (query != null) {
                    query.close();
                }
            }
        }

        return orientation;
    }

    /**
     * Maps the raw EXIF value to degrees: flips, transposes, undefined and any other value become
     * 0, and -1 remains only if the mapping itself throws.
     */
    static int getOrientation(String filePath) {

        int orientation = -1;

        try {
            int exif = readExifOrientation(filePath);
            switch (exif) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }
            DebugLog.logDebug("getOrientation: from ExifInterface: EXIF_ORIENTATION[" + exif + "]"
                    + ", orientation[" + orientation + "]");
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }

        return orientation;
    }

    /**
     * On API 19 and up a document URI is tried first; a null result there (not a document URI, or
     * a failed lookup) falls through to querying the URI itself. SQLiteException from that query
     * is logged and gives null.
     */
    private static Cursor doOrientationQuery(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();

        // for API >= 19 は決め打ちでこちらに分岐
        Cursor query = null;
        if (Build.VERSION.SDK_INT >= 19) {
            query = queryDocumentOrientation(context, uri);
            if (query != null) {
                return query;
            }
        }

        // for API < 19
        DebugLog.logDebug("__doOrientationQuery: Query with uri[" + uri + "]");
        try {
            query = cr.query(
                    uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                    null,
                    null,
                    null);
        } catch (final SQLiteException e) {
            DebugLog.logErrorWithException(e);
        }

        return query;
    }

    /**
     * 【指定したファイルの】Exif情報のうちOrientationを読み取る
     *
     * @param fileName 画像ファイル名
     * @return Exifのorientation値
     */
    private static int readExifOrientation(String fileName) {

        int orientation = 0;
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                ExifInterface exif = new ExifInterface(fileName);
                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        }

        return orientation;
    }

    /**
     * API >= 19 の DocumentsContract を用いて orientation を獲得する。
     */
    private static Cursor queryDocumentOrientation(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();

        Cursor query = null;
        try {
            // DocumentsContract.isDocumentUri をリフレクションで呼ぶ
            final Class<?> documentsContract = Class.forName("android.provider.DocumentsContract");
            final boolean isDocumentUri = (Boolean) documentsContract
                    .getMethod("isDocumentUri", Context.class, Uri.class)
                    .invoke(null, context, uri);
            if (isDocumentUri) {
                String documentId = (String) documentsContract
                        .getMethod("getDocumentId", Uri.class)
                        .invoke(null, uri);
                DebugLog.logDebug("__doOrientationQuery: Query with EXTERNAL_CONTENT_URI [" + documentId + "]");
                String[] split = documentId.split(":");
                String id = split[1];
                query = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                        "_id = ?",
                        new String[]{id},
                        null);
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }

        return query;
    }
}
