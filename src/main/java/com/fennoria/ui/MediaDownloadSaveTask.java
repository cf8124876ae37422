/*
 * Downloads one image or video from a URL and saves it through MediaDownloadUtil on a background
 * thread, then shows the returned message as a long toast. Two static starters build the task.
 * Both name the file after the current local time. The image starter guesses the MIME type and
 * extension from the URL, falling back to JPEG. The video starter picks the highest-bitrate
 * variant and uses its content type. The context is held weakly, so a pending task does not keep
 * the activity reachable.
 */
package com.fennoria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.fennoria.util.MediaDownloadUtil;
import com.fennoria.util.TwitterImageUrlUtil;

import java.lang.ref.WeakReference;
import java.util.Date;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;

import twitter4j.MediaEntity;

@SuppressWarnings("WeakerAccess")
public class MediaDownloadSaveTask extends DialogAsyncTask<String, Void, String> {

	/**
	 * get() returns null once the context has been collected, and onPostExecute then skips the
	 * toast.
	 */
	private final WeakReference<Context> mContextRef;

	private final String mUrl;
	private final String mMimeType;
	private final String mDisplayName;
	/**
	 * Extension without a leading dot, as returned by MimeTypeMap.getFileExtensionFromUrl, for
	 * example "jpg".
	 */
	private final String mFilenameExt;


	private MediaDownloadSaveTask(Context context, String urlString, String mimeType, String displayName, String filenameExt) {
		mContextRef = new WeakReference<>(context);
		mUrl = urlString;
		mMimeType = mimeType;
		mDisplayName = displayName;
		mFilenameExt = filenameExt;
	}

	@SuppressLint("DefaultLocale")
	public static void startImageLoadDumpTask(Activity activity, String imageUrlString) {

		Date date = new Date();
		// Date's year is offset by 1900 and its month is zero-based, so both are corrected before
		// each field is zero-padded into a yyyyMMdd-HHmmss name.
		String displayName = String.format("%4d%02d%02d-%02d%02d%02d",
				date.getYear() + 1900, date.getMonth() + 1, date.getDate(),
				date.getHours(), date.getMinutes(), date.getSeconds());


		String mimeType = "image/jpeg";
		String extension = "jpg";
		String ext = MimeTypeMap.getFileExtensionFromUrl(imageUrlString);
		MimeTypeMap m = MimeTypeMap.getSingleton();
		// Only an extension the platform map knows replaces the JPEG defaults; a URL ending in
		// ".png" gives "image/png" and "png".
		if (ext != null && m.hasExtension(ext)) {
			// 拡張子からMIMEタイプを取得する
			mimeType = m.getMimeTypeFromExtension(ext);
			extension = ext;
		}

		DebugLog.traceWithCaller("mimeType detected: [" + mimeType + "], [" + extension + "], url[" + imageUrlString + "]");

		new MediaDownloadSaveTask(activity, imageUrlString, mimeType, displayName, extension).parallelExecute();
	}

	@SuppressLint("DefaultLocale")
	public static void startVideoLoadDumpTask(Activity activity, MediaEntity mediaEntity) {
		Date date = new Date();

		MediaEntity.Variant videoVariant = TwitterImageUrlUtil.getMaxBitrateVideoVariant(mediaEntity);
		// The extension is taken from the chosen variant's URL as it is, without the map check
		// used for images.
		String ext = MimeTypeMap.getFileExtensionFromUrl(videoVariant.getUrl());
		String displayName = String.format("%4d%02d%02d-%02d%02d%02d",
				date.getYear() + 1900, date.getMonth() + 1, date.getDate(),
				date.getHours(), date.getMinutes(), date.getSeconds());

		new MediaDownloadSaveTask(activity, videoVariant.getUrl(), videoVariant.getContentType(), displayName, ext).parallelExecute();
	}

	@Override
	protected String doInBackground(String... args) {
		String urlString = mUrl;

		DebugLog.logDebug("ImageLoadDumpTask: start [" + urlString + "]");

		// Third-party image-host URLs are resolved to the actual image URL before downloading.
		if (TwitterImageUrlUtil.isTwitter3rdImageUrl(urlString)) {
			// 実際の画像URLを取得する
			urlString = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(urlString, true);
		}

		if (urlString == null) {
			DebugLog.errorWithCaller("url is null");
			return null;
		}

		return MediaDownloadUtil.downloadAndSaveTo(mContextRef.get(), urlString, mMimeType, mDisplayName, mFilenameExt);
	}

	@Override
	protected void onPostExecute(String resultMessage) {
		// A null message or a collected context means no toast; the superclass handler still runs
		// in both cases.
		if (resultMessage != null && mContextRef.get() != null) {
			Toast.makeText(mContextRef.get(), resultMessage, Toast.LENGTH_LONG).show();
		}

		super.onPostExecute(resultMessage);
	}
}
