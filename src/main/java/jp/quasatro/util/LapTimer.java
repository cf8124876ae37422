/*
 * Records named nanoTime checkpoints and reports the time between consecutive ones plus the total,
 * also logging the report at DEBUG. The no-argument constructor records only in debug mode, while
 * the byte-argument constructor always records; when disabled, addLap does nothing and report
 * returns an empty string.
 */
package jp.quasatro.util;

import java.util.ArrayList;

/**
 * ラップ計測ツール
 */
public final class LapTimer {
	private static String formatSeconds(long ns) {
		// Turns nanoseconds into milliseconds with three decimals, e.g. 1234567 ns is 1234 µs and
		// gives "1.234", and 5000 ns gives "0.005".
		ns /= 1000;	// usec
		long ms = ns / 1000;	// mSec
		ns = ns % 1000;
		String nsStr;
		if (ns < 10) {
			nsStr = "00" + ns;
		} else if (ns < 100) {
			nsStr = "0" + ns;
		} else {
			nsStr = "" + ns;
		}
		return ms +"."+nsStr;
	}

	/**
	 * Parallel lists: lapTimes[i] is the nanoTime taken with lapNames[i], and index 0 is "start".
	 */
	private final ArrayList<Long> lapTimes = new ArrayList<>(100);
	private final ArrayList<String> lapNames = new ArrayList<>(100);
	private boolean enabled = true;

    /**
     * ラップ計測を常に有効にして計測開始
     */
    public LapTimer(byte dummy) {
        reset(true);
    }

	/**
	 * 計測開始
	 * 
	 * デバッグモード時のみ有効
	 */
	public LapTimer() {
        reset(DebugFlags.debugEnabled);
	}

	private void reset(boolean enabled) {
		this.enabled = enabled;
		if (this.enabled) {
			lapTimes.clear();
			lapTimes.add(System.nanoTime());
			lapNames.clear();
			lapNames.add("start");
		}
	}
	public final void addLap(String lapName) {
		if (!enabled) {
			return;
		}
		lapTimes.add(System.nanoTime());		
		lapNames.add(lapName);
	}
	public final String report(final String reportIdentifierString) {
		if (!enabled) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder(reportIdentifierString);
		// Each line is the gap from the previous checkpoint, beginning after the "start" entry.
		for (int i=1; i<lapTimes.size(); i++) {
			final long diff = lapTimes.get(i) - lapTimes.get(i-1);
			sb.append("\n[").append(formatSeconds(diff)).append("ms] ").append(lapNames.get(i));
		}
		
		final long allDiff = lapTimes.get(lapTimes.size()-1) - lapTimes.get(0);
		sb.append("\nall = [").append(formatSeconds(allDiff)).append("ms]");
		
		DebugLog.logDebug(sb.toString());
		return sb.toString();
	}
}
