/*
 * Logs to Logcat and, only when DebugFlags.debugEnabled is set, appends tab-separated lines with a
 * timestamp and level tag to a file in the app's external files folder. writeLog opens the output
 * lazily on its first call and keeps it in shared static streams until closeStream clears them;
 * rotateExternalLog closes them and deletes the file once it exceeds 1 MB, and the next write
 * starts a new one. setContext must be called before file output can happen; without a live
 * context, or with keepStreamOpen set, lines go to System.out instead. The caller variants prefix
 * the caller's simple class and method name taken from the stack.
 */
package jp.quasatro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * デバッグログ管理.
 */
public final class DebugLog {
	
	/**
	 * デバッグログをつねに閉じずにストリームを開きっぱなしにするかどうか.
	 */
	public static boolean keepStreamOpen = false;

	/**
	 * Shared output streams; null means writeLog opens them on its next call. All methods touching
	 * them are synchronized on the class.
	 */
	private static OutputStream fileStream = null;
	private static BufferedOutputStream bufferedStream = null;
	/**
	 * Time of the last flush check, so flushing happens about once per second at most.
	 */
	private static long lastFlushMillis = 0;
	/**
	 * Gives date and time with milliseconds, separated by a tab; SimpleDateFormat is not
	 * thread-safe and is only used inside synchronized writeLog.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd\tHH:mm:ss.SSS", Locale.US);
	/**
	 * Held weakly so the logger does not keep an Activity alive; once cleared, the next stream
	 * opening falls back to System.out.
	 */
	private static WeakReference<Context> contextRef = null;

	/**
	 * ログファイルのローテーション.
	 * 
	 * 指定サイズを超えていたら削除.
	 */
	public synchronized static void rotateExternalLog() {
		if (!DebugFlags.debugEnabled) {
			// SDカード出力の場合はリリース版では無視
			return;
		}
		
		// いったん閉じる
		closeStream();
		
		// ローテーション
		try {
			// Closing first releases the file so it can be deleted. If setContext was never
			// called, the dereference here throws and the catch below logs it to Logcat.
			final File appExternalDir = StorageDirs.getFilesDir(contextRef.get());
			if (appExternalDir != null) {
				final String logPath = appExternalDir.getAbsolutePath() + "/" + LogConfig.logFileName;
				final File logFile = new File(logPath);
				// 1 MB; a larger file is deleted whole rather than trimmed, so all earlier lines
				// are lost.
				final long limitSize = 1*1024*1024;	// [Byte]
				Log.i("FennoRia", "external log size check, size[" + logFile.length() + "], limit[" + limitSize +"]");
				if (logFile.length() > limitSize) {
					// 削除
					logFile.delete();
					
					// ログは戻さない
				}
			}
		} catch (Exception e) {
			Log.e("FennoRia", e.getMessage(), e);
		}
	}
	
	/**
	 * ログをファイルに書き込む.
	 * 
	 * 既存のログに追記
	 */
	@SuppressLint("SimpleDateFormat")
	private synchronized static void writeLog(int priority, String msg) {
		if (!DebugFlags.debugEnabled) {
			// リリース版では無視
			return;
		}

		try {
			if (fileStream == null || bufferedStream==null) {
				// With keepStreamOpen set output always goes to System.out, which closeStream then
				// leaves open.
				if (keepStreamOpen || contextRef == null || contextRef.get() == null) {
					fileStream = System.out;
					bufferedStream = new BufferedOutputStream(fileStream);
				} else {
					// 保存先：アプリ外部ファイルフォルダ
					final File appCacheDir = StorageDirs.getFilesDir(contextRef.get());
					if (appCacheDir == null) {
						return;
					}
					final String logPath = appCacheDir.getAbsolutePath()+"/" + LogConfig.logFileName;
					// true opens in append mode so earlier lines survive a reopen.
					fileStream = new FileOutputStream(logPath, true);
					bufferedStream = new BufferedOutputStream(fileStream);
				}
			}

			// A line reads date, time, level tag and message separated by tabs; a priority outside
			// the four cases writes no tag, leaving an empty field.
			bufferedStream.write(dateFormat.format(new Date()).getBytes());
			bufferedStream.write(("\t").getBytes());
			
			// priority
			switch (priority) {
			case Log.INFO:
				bufferedStream.write("[INFO]".getBytes());
				break;
				
			case Log.WARN:
				bufferedStream.write("[WARN]".getBytes());
				break;
				
			case Log.ERROR:
				bufferedStream.write("[ERROR]".getBytes());
				break;

			case Log.DEBUG:
				bufferedStream.write("[DEBUG]".getBytes());
				break;
			}
			bufferedStream.write(("\t").getBytes());
			bufferedStream.write(msg.getBytes("UTF-8"));
			bufferedStream.write(("\n").getBytes());

			// 1秒ごとにFlush
			final long now = System.currentTimeMillis();
			// Flushes only when more than 1000 ms have passed since the last check, so lines
			// written shortly after a flush can stay buffered until a later write or closeStream.
			if (now - lastFlushMillis > 1000L) {
				if (!keepStreamOpen) {
					bufferedStream.flush();
				}
				lastFlushMillis = now;
			}
				
		} catch (Exception e) {
			// 出力失敗は無視
		}
	}

	/**
	 * コンテキストの指定.
	 */
	public static void setContext(Context context) {
		contextRef = new WeakReference<>(context);
	}
	
	/**
	 * DEBUGレベルのログ出力.
	 */
	public static void logDebug(String msg) {
		// Logcat DEBUG output needs debug mode or the emulator; writeLog applies its own
		// debugEnabled check for the file.
		if (DebugFlags.debugEnabled || AndroidUtil.isEmulator()) {
			Log.d("FennoRia", msg);
		}
		
		// ファイル出力
		writeLog(Log.DEBUG, msg);
	}

	/**
	 * 経過時間付きのDebugログ出力.
	 */
	public static void logDebugElapsed(final String msg, long startTime) {
		if (DebugFlags.debugEnabled || AndroidUtil.isEmulator()) {
			logDebug(formatElapsed(msg, startTime));
		}
	}

	/**
	 * 例外付きのInfoログ出力.
	 */
	public static void logInfoWithException(String msg, Throwable e) {
		Log.i("FennoRia", msg, e);

		// ファイル出力
		writeLog(Log.INFO, msg);
		// Message and stack trace become two separate file lines.
		writeLog(Log.INFO, Log.getStackTraceString(e));
	}

	/**
	 * 例外付きのWarnログ出力.
	 * 
	 * e.getMessage() は例外自体のメッセージ.
	 */
	public static void logWarnWithException(Throwable e) {
		Log.w("FennoRia", e.getMessage(), e);
		
		// ファイル出力
		writeLog(Log.WARN, Log.getStackTraceString(e));
	}

	public synchronized static void closeStream() {
		try {
			// With keepStreamOpen the streams are System.out and stay open, but the fields are
			// still cleared so the next write builds a new buffer.
			if (!keepStreamOpen) {
				if (bufferedStream != null) {
					bufferedStream.flush();
					bufferedStream.close();
				}
				if (fileStream != null) {
					fileStream.close();
				}
			}
		} catch (Exception ignore) {
		} finally {
			bufferedStream = null;
			fileStream = null;
		}
	}

	/**
	 * INFOレベルのログ出力.
	 */
	public static void logInfo(String msg) {
		Log.i("FennoRia", msg);
		
		// ファイル出力
		writeLog(Log.INFO, msg);
	}
	
	/**
	 * 経過時間付きのINFOログ出力.
	 */
	public static void logInfoElapsed(final String msg, long startTime) {
		logInfo(formatElapsed(msg, startTime));
	}
	
	/**
	 * 例外付きのErrorログ出力.
	 * 
	 * エラーメッセージ付き
	 */
	public static void logErrorWithMessage(String msg, Throwable e) {
		Log.e("FennoRia", msg, e);
		
		// ファイル出力
		writeLog(Log.ERROR, msg);
		writeLog(Log.ERROR, Log.getStackTraceString(e));
	}

	/**
	 * 簡易版のErrorログ出力.
	 * 
	 * e.getMessage() は例外自体のメッセージ.
	 */
	public static void logErrorWithException(Throwable e) {
		Log.e("FennoRia", e.getMessage(), e);

		// ファイル出力
		writeLog(Log.ERROR, Log.getStackTraceString(e));
	}
	
	/**
	 * 呼び出し元情報・経過時間付きのDEBUGログ出力.
	 */
	public static void traceElapsed(final String msg, long startTime) {
		if (DebugFlags.debugEnabled || AndroidUtil.isEmulator()) {
			final String caller = callerName();
			logDebug(caller + " : " + formatElapsed(msg, startTime));
		}
	}

	/**
	 * 例外付きのWarnログ出力.
	 * 
	 * エラーメッセージ版
	 */
	public static void logWarnWithMessage(String msg, Throwable e) {
		Log.w("FennoRia", msg, e);

		// ファイル出力
		writeLog(Log.WARN, msg);
		writeLog(Log.WARN, Log.getStackTraceString(e));
	}

	/**
	 * 呼び出し元情報付きのErrorログ出力.
	 * 
	 * e.getMessage() は例外自体のメッセージ.
	 */
	public static void logErrorWithCallerException(final Throwable e) {
		final String caller = callerName();
		logErrorWithMessage(caller + " : " + e.getMessage(), e);
	}

	/**
	 * ERRORレベルのログ出力.
	 */
	public static void logError(String msg) {
		Log.e("FennoRia", msg);
		
		// ファイル出力
		writeLog(Log.ERROR, msg);
	}
	/**
	 * 経過時間つきのWARNログ出力（デバッグ時またはエミュレータ上のみ）.
	 */
	public static void logWarnElapsed(final String msg, long startTime) {
		if (DebugFlags.debugEnabled || AndroidUtil.isEmulator()) {
			logWarn(formatElapsed(msg, startTime));
		}
	}
	/**
	 * 呼び出し元情報付きのエラーログ出力.
	 */
	public static void logErrorWithCallerMessage(final String msg, final Throwable e) {
		final String caller = callerName();
		logErrorWithMessage(caller + " : " + msg, e);
	}

	/**
	 * {elapsed} を置き換える.
	 */
	private static String formatElapsed(final String msg, long startTime) {
		// Replaces each {elapsed} with milliseconds since startTime, e.g. a start 250 ms ago turns
		// "took {elapsed}ms" into "took 250ms".
		final String dest = "" + (System.currentTimeMillis() - startTime);
		return msg.replace("{elapsed}", dest);
	}

	/**
	 * 簡易版のDebugログ出力.
	 *
	 * 呼び出し元情報付き
	 * デバッグ時のみ呼び出し元情報付きでログ出力.
	 */
	public static void traceWithCaller(String msg) {
		// Unlike traceElapsed, running on the emulator alone does not enable this.
		if (!DebugFlags.debugEnabled) {
			return;
		}

		final String caller = callerName();

		logDebug(caller + " : " + msg);
	}

	/**
	 * 呼び出し元情報付きのINFOログ出力.
	 */
	public static void infoWithCaller(String msg) {
		final String caller = callerName();

		logInfo(caller + " : " + msg);
	}

	/**
	 * 呼び出し元情報付きのWarnログ出力.
	 */
	public static void warnWithCaller(String msg) {
		final String caller = callerName();

		logWarn(caller + " : " + msg);
	}

	/**
	 * 呼び出し元情報付きのERRORログ出力.
	 */
	public static void errorWithCaller(String msg) {
		final String caller = callerName();

		logError(caller + " : " + msg);
	}

	private static String callerName() {
		// The fixed index 4 depends on a set number of frames between the stack walk and the code
		// being named, so callerName must be called directly from the public DebugLog method that
		// the logged code calls; an extra wrapper layer would name a different frame. The class is
		// cut to its simple name, e.g. a.b.Foo with method run gives Foo.run.
		final StackTraceElement t = Thread.currentThread().getStackTrace()[4];
		String caller = t.getClassName();
		final int n = caller.lastIndexOf('.');
		if (n != -1) {
			caller = caller.substring(n + 1);
		}
		final String caller_method = t.getMethodName();
		caller = caller + "." + caller_method;
		return caller;
	}

	/**
	 * WARNレベルのログ出力.
	 */
	public static void logWarn(String msg) {
		Log.w("FennoRia", msg);
		
		// ファイル出力
		writeLog(Log.WARN, msg);
	}

}
