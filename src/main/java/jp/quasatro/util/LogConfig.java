/*
 * Holds the application name and the log file name used by DebugLog.
 */
package jp.quasatro.util;

public final class LogConfig {

    /**
	 * アプリ名.
	 */
	public static String appName = "FennoRia";
	
	/**
	 * 外部ストレージ上のログファイル名.
	 */
	public static String logFileName = "log.txt";
}
