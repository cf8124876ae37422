package jp.quasatro.util;

/**
 * デバッグモードの切りかえ.
 */
public final class DebugFlags {
	/**
	 * デバッグモード切りかえスイッチ.
	 * 
	 * ON時はデバッグログを出力する.
	 * OFF時はログファイルへの出力自体が行われなくなるので注意.
	 */
	public static boolean debugEnabled = false;
}
