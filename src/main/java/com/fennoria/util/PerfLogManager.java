package com.fennoria.util;

import com.fennoria.FennoRiaBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.StorageDirs;

/**
 * Debug timing log. setup(ms) starts a recording window; while it is open, addLogItem returns an
 * item that collects timed one-letter events of one task, otherwise null. dump writes the items to
 * perf_log.txt in StorageDirs.getFilesDir.
 */
public class PerfLogManager {

    private final ArrayList<LogItem> mItems = new ArrayList<>();
    private long mStartedAt = 0;
    private long mEndAt = 0;

    public synchronized void setup(int durationMillis) {
        mItems.clear();
        mStartedAt = System.currentTimeMillis();
        mEndAt = mStartedAt + durationMillis;
    }

    public synchronized void shutdown() {
        mEndAt = 0;
        mItems.clear();
    }

    public synchronized LogItem addLogItem(String title, String firstEvent) {
        if (System.currentTimeMillis() >= mEndAt) {
            return null;
        }
        LogItem item = new LogItem(title);
        item.addEvent(firstEvent);
        mItems.add(item);
        return item;
    }

    /** A single point in time, such as a tab switch. */
    public void addEvent(String title) {
        LogItem item = addLogItem(title, "E");
        if (item != null) {
            item.finish();
        }
    }

    public synchronized void dump(FennoRiaBase activity) {
        StringBuilder sb = new StringBuilder();
        for (LogItem item : mItems) {
            sb.append(item.toString(mStartedAt)).append('\n');
        }
        File dir = StorageDirs.getFilesDir(activity);
        if (dir == null) {
            return;
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "perf_log.txt")), "UTF-8")) {
            w.write(sb.toString());
        } catch (IOException e) {
            DebugLog.logErrorWithException(e);
        }
    }

    public static class LogItem {
        private final String mTitle;
        private final long mStartedAt = System.currentTimeMillis();
        private final StringBuilder mEvents = new StringBuilder();
        private long mFinishedAt = -1;

        LogItem(String title) {
            mTitle = title;
        }

        /** Null-safe form for callers whose item may be null when no log is recording. */
        public static void addEvent(LogItem item, String event) {
            if (item != null) {
                item.addEvent(event);
            }
        }

        public synchronized void addEvent(String event) {
            mEvents.append(' ').append(event).append('+').append(System.currentTimeMillis() - mStartedAt);
        }

        public synchronized void finish() {
            mFinishedAt = System.currentTimeMillis();
        }

        synchronized String toString(long base) {
            return "[" + (mStartedAt - base) + "ms] " + mTitle + ":" + mEvents
                    + (mFinishedAt < 0 ? " (running)" : " done+" + (mFinishedAt - mStartedAt) + "ms");
        }
    }
}
