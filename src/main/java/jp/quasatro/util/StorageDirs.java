/*
 * Returns app storage directories, preferring the external cache or files folders and otherwise
 * falling back through getFallbackDir to a folder at the external storage root, or to the internal
 * data folder's files subfolder when external storage is not mounted. Directories handed back are
 * created with mkdirs first. getExternalImageDir, getCacheDir and getFilesDir return null for a
 * null context.
 */
package jp.quasatro.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * ストレージ領域の管理
 */
public final class StorageDirs {

	/**
	 * アプリ名ディレクトリ
	 */
	public static String appDirName = "FennoRia";
    public static String downloadDirName = "download";

	/**
	 * 画像キャッシュフォルダ
	 */
	public static File getExternalImageDir(Context context) {
		// 外部キャッシュフォルダ直下に画像キャッシュフォルダを作成
		if (context == null) {
			return null;
		}
		final File appCacheDir = context.getExternalCacheDir();
		if (appCacheDir == null) {
			return getFallbackDir(appDirName + "/image", context);
		} else {
			File f = new File(appCacheDir, "image");
			f.mkdirs();
			return f;
		}
	}

	/**
	 * 外部ストレージ直下のディレクトリ（未マウント時はアプリデータ領域）.
	 * 
	 * @param appTypeName 種類[imageなど]
	 */
	private static File getFallbackDir(String appTypeName, Context context) {		
		// When mounted the context is not needed, e.g. "download" gives <external root>/download/;
		// when unmounted the context's dataDir/files/ is used and appTypeName is ignored.
		final boolean isCacheMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		final File appCacheDir;
		if (!isCacheMounted) {
			// フォールバック
			if (context == null) {
				return null;
			}
			appCacheDir = new File(context.getApplicationInfo().dataDir + "/files/");
		} else {
			appCacheDir = new File(Environment.getExternalStorageDirectory() + "/" + appTypeName + "/");
		}
		appCacheDir.mkdirs();

        return appCacheDir;
	}
	
	/**
	 * アプリキャッシュファイルフォルダ
	 */
	public static File getCacheDir(Context context) {
		if (context == null) {
			return null;
		}
		File appCacheDir = context.getExternalCacheDir();
		if (appCacheDir==null) {
			appCacheDir = getFallbackDir(appDirName, context);
		} else {
			appCacheDir.mkdirs();
		}
		return appCacheDir;
	}
	
	public static File getFilesDir(Context context) {
		if (context == null) {
			return null;
		}
		File appFilesDir = context.getExternalFilesDir(null);
		if (appFilesDir == null) {
			appFilesDir = getFallbackDir(appDirName, context);
		} else {
			appFilesDir.mkdirs();
		}
		return appFilesDir;

	}

    /**
     * The app directory at the external storage root, as used before KitKat; null when unmounted.
     */
    public static File getLegacyAppDir(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // Unlike getFallbackDir, an unmounted state yields null here rather than an internal
        // folder.
        final File dir = new File(Environment.getExternalStorageDirectory(), appDirName);
        dir.mkdirs();
        return dir;
    }

    public static File getAppDir(Context context) {
        return getFallbackDir(appDirName, context);
    }

    public static File getDownloadDir(Context context) {
        return getFallbackDir(downloadDirName, context);
    }

}
