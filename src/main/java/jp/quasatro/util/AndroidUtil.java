/*
 * Static Android helpers: dp and sp to pixel conversion through display metrics, showing and
 * dismissing indeterminate progress dialogs, a version message built from package info,
 * query-string parsing, text sharing, registering image or video files in MediaStore, a cached
 * emulator check and fetching a text body through HttpUtil. Most failures are logged through
 * DebugLog and turned into null, a default value or a no-op instead of being thrown, so callers
 * need to check results such as the dialog or the fetched text for null.
 */
package jp.quasatro.util;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.fennoria.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Androidユーティリティ.
 */
public final class AndroidUtil {
	
	/////////////////////////////////////////////////////////////////////////
	// dimensions
	
	// UIパーツサイズからPixel値を取得する
	public static float dipToPixels(Context context, float dpValue) {
		// A null context returns the value unscaled, so 1dp is treated as 1px.
		if (context != null) {
			return resourcesDipToPixels(context.getResources(), dpValue);
		}
		return dpValue;
		
	}
	public static float resourcesDipToPixels(Resources resources, float dpValue) {
		if (resources != null) {
			// density is the dp-to-pixel factor, e.g. 16dp at density 2.0 gives 32.0 px.
			final float scale = resources.getDisplayMetrics().density;
			return dpValue * scale;
		}
		return dpValue;
	}
	public static float spToPixels(Context context, float spValue) {
		Resources resources = context.getResources();
		if (resources != null) {
			// scaledDensity is density times the user's font scale, e.g. 14sp at density 2.0 and
			// font scale 1.15 gives 32.2 px.
			final float scale = resources.getDisplayMetrics().scaledDensity;
			return spValue * scale;
		}
		return spValue;
	}

	public static int dipToPixelsInt(Context context, int value) {
		// The cast truncates, e.g. 7dp at density 1.5 is 10.5 px and becomes 10.
		return (int)dipToPixels(context, value);
	}

	/////////////////////////////////////////////////////////////////////////
	// dialogs

	/**
	 * Indeterminate型の
	 * プログレスダイアログを表示する。
	 */
	public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
		final ProgressDialog progDialog = new ProgressDialog(context);
		progDialog.setIndeterminate(true);
		progDialog.setMessage(message);
		progDialog.setCancelable(cancelable);

		// show() throws BadTokenException when the window token is no longer valid, e.g. the
		// activity has finished; then null is returned, which safeDismiss accepts.
		try {
			progDialog.show();
			return progDialog;
		} catch (WindowManager.BadTokenException e) {
			DebugLog.logErrorWithException(e);
		}
		return null;
	}

	/////////////////////////////////////////////////////////////////////////
	// version

	/**
	 * アプリバージョン文字列作成.
	 */
	public static String buildVersionMessage(Context context) {

		PackageInfo packageInfo = null;
		try {
			final int flags = PackageManager.GET_META_DATA;
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logErrorWithException(e);
		}

		// Placeholders for a failed package lookup; the main_message string must contain %VER% and
		// %REV% for the values to appear.
		String version = "x.x.x";
		String rev = "?";
		if (packageInfo != null) {
			rev = String.valueOf(packageInfo.versionCode);
			version = packageInfo.versionName;
		}
		
		return context.getString(R.string.main_message)
				.replace("%VER%", version)
				.replace("%REV%", rev);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// others
	
	public static HashMap<String, String> parseQueryParams(String url) {
		HashMap<String, String> result = new HashMap<>();

		// ? 以降がパラメータ
		String params = TextUtil.findFirstGroup("\\?(.*)$", url, "");
		if (params.length() > 0) {
			String[] splitParams = params.split("&");
			for (String sp : splitParams) {
				int n = sp.indexOf('=');
				if (n < 0 || sp.length() < n+1) {
					continue;
				}
				
				// key-value
				final String key = sp.substring(0, n);
				final String value = sp.substring(n+1);
				
				result.put(key, value);
			}
		}
		return result;
	}
	
	public static void safeDismiss(ProgressDialog dialog) {

		// A null or already hidden dialog is only logged, so calling this twice or with
		// showProgressDialog's null result does nothing.
		if (dialog == null) {
			DebugLog.logDebug("safeCloseDialog: dialog is null");
			return;
		} 
		
		if (!dialog.isShowing()) {
			DebugLog.logWarn("safeCloseDialog: dialog is not showing");
			return;
		}
			
		// fall through...
		try {
			// dismiss throws IllegalArgumentException when the dialog's view is no longer attached
			// to the window manager, e.g. after its activity was destroyed; both caught exceptions
			// are only logged.
			DebugLog.logDebug("safeCloseDialog: dismiss");
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			DebugLog.logErrorWithException(e);
		} catch (IllegalStateException e) {
			DebugLog.logErrorWithException(e);
		}
	}


	/**
	 * テキストの共有.
	 */
	public static void shareText(final Context context, String text, String subject) {
		// ACTION_SEND with text/plain lets the user pick any app that receives shared text; the
		// subject extra is added only when given.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		context.startActivity(intent);
	}

	/**
	 * メディアの登録.
	 */
	public static void registerMediaFile(Context context, String path, String mimeType, String title, String description) throws IOException {
		final File f = new File(path);

		// Get ContentResolver
		final ContentResolver contentResolver = context.getContentResolver();

		// Build ContentValues
		final ContentValues contentValues = new ContentValues(7);
		// MIME types starting with "video" go to the video table and everything else is stored as
		// an image with orientation 0; title fills TITLE and description fills DISPLAY_NAME.
		if (mimeType.startsWith("video")) {
			contentValues.put(MediaStore.Video.Media.TITLE, title);
			contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, description);
			contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
			contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
			contentValues.put(MediaStore.Video.Media.DATA, f.getPath());
			contentValues.put(MediaStore.Video.Media.SIZE, f.length());
		} else {
			contentValues.put(MediaStore.Images.Media.TITLE, title);
			contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, description);
			contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
			contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
			contentValues.put(MediaStore.Images.Media.DATA, f.getPath());
			contentValues.put(MediaStore.Images.Media.SIZE, f.length());
		}
		
		if (mimeType.startsWith("video")) {
			// 動画の場合はdurationなどの追加情報を設定する
			MediaMetadataRetriever m = new MediaMetadataRetriever();
			// If setDataSource rejects the path the row is still inserted without duration or
			// resolution, and release runs in finally either way. Resolution is stored as width x
			// height, e.g. "1920x1080".
			try {
				m.setDataSource(path);
				
				final String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (duration != null) {
					contentValues.put(MediaStore.Video.Media.DURATION, duration);
				}

				final String width = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				final String height = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				if (width != null && height != null) {
					contentValues.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
				}

			} catch (IllegalArgumentException e) {
				DebugLog.logErrorWithCallerException(e);
			} finally {
				m.release();
			}
		}

		// Resolver failures are logged and swallowed, so callers cannot tell whether registration
		// succeeded.
		try {
			if (mimeType.startsWith("video")) {
				contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
			} else {
				contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
			DebugLog.traceWithCaller("ギャラリー登録完了["+contentValues +"]");
		} catch (IllegalArgumentException e) {
			DebugLog.logErrorWithException(e);
		} catch (SQLiteException e) {
			DebugLog.logErrorWithException(e);
		}
	}
	
	public static void setBackgroundCompat(View v, Drawable d) {
		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(d);
		} else {
			//noinspection deprecation
			v.setBackgroundDrawable(d);
		}
	}


	/**
	 * Lazy cache for isEmulator: emulatorChecked tells whether emulatorCache already holds the
	 * result.
	 */
	private static boolean emulatorChecked = false;
	private static boolean emulatorCache = false;

	/**
	 * エミュレータ上で動作しているかどうか（結果はキャッシュする）.
	 */
	public static boolean isEmulator() {
		if (!emulatorChecked) {
			emulatorCache = false;
			// A device counts as an emulator only when both DEVICE and BRAND are "generic"; this
			// is evaluated on the first call only.
			if (Build.DEVICE.equals("generic") && Build.BRAND.equals("generic")) {
				emulatorCache = true;
			}
			emulatorChecked = true;
		}
		return emulatorCache;
	}

	public static int getVersionCode(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logErrorWithException(e);
		}
		if (packageInfo != null) {
			return packageInfo.versionCode;
		}

		// 0 stands for a failed package lookup.
		return 0;
	}

	/**
	 * Returns the body as UTF-8 text with each line ended by '\n', e.g. "a\r\nb" becomes "a\nb\n";
	 * null comes back when redirects run out or any Throwable occurs, and the stream, once
	 * obtained, is passed to closeQuietly in finally.
	 */
	public static String fetchText(String displayUrl) {
		String result = null;

		InputStream response = null;
		try {
			// リクエスト送信
			response = HttpUtil.fetchStream(HttpUtil.getHttpClient(), displayUrl);
			if (response == null) {
				DebugLog.logError("response is null");
				return null;
			}

			final BufferedReader in = new BufferedReader(new InputStreamReader(response, "UTF-8"));

			StringBuilder sb = new StringBuilder();
			String str;
			while ((str = in.readLine()) != null) {
				sb.append(str).append("\n");
			}

			result = sb.toString();

		} catch (Throwable e) {
			DebugLog.logErrorWithException(e);
		} finally {
			IoUtil.closeQuietly(response);
		}

		return result;
	}
}
