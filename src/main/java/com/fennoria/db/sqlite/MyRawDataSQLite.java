/*
 * Keeps the raw JSON text of tweets (row_type 0) and direct messages (row_type 1) in one SQLite
 * table keyed by (row_type, did), and can read the rows back or prune them. Every write opens the
 * database through getWritableDatabaseWithRetry, which reuses one process-wide helper. Each
 * operation raises Stats.sDBAccessingCount before its work and calls Stats.incClosedDBAccessCount
 * in a finally block. Saves use INSERT OR REPLACE, so saving a key again overwrites the JSON and
 * resets both timestamps. Cleanup finds rows older than a week whose did is not in the set from
 * RawDataUtil.getAllTabRecordDid, then deletes them in transactions of up to 50 rows.
 */
package com.fennoria.db.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.debug.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.LapTimer;

import twitter4j.TwitterObjectFactory;
import twitter4j.Status;
import twitter4j.DirectMessage;

/*
raw JSON データを任意のタイミングで保存する汎用データベース
 */
public class MyRawDataSQLite {
    /**
     * Opens raw_data.db at schema version 1 through a lazily created singleton, so all callers
     * share one helper and one connection pool.
     */
    public static class RawDataDatabaseHelper extends SQLiteOpenHelper {
        private static final int DB_VERSION = 1;
        private static RawDataDatabaseHelper sSingleton = null;

        /**
         * Synchronized so two threads calling at once cannot build two helpers. Only the
         * application context reaches the helper, so the static field never holds the caller's own
         * context.
         */
        public static synchronized RawDataDatabaseHelper getInstance(Context context) {
            if (sSingleton == null) {
                sSingleton = new RawDataDatabaseHelper(context.getApplicationContext());
            }
            return sSingleton;
        }

        private RawDataDatabaseHelper(Context context) {
            super(context, "raw_data.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * IF NOT EXISTS makes a second run harmless. The composite primary key keeps a status and
         * a DM with the same numeric id as separate rows, so a REPLACE only collides when both
         * columns match. Both time columns hold epoch milliseconds.
         */
        private void createTables(SQLiteDatabase db) {
            DebugLog.infoWithCaller("CREATE TABLE raw_data");
            db.execSQL("CREATE TABLE IF NOT EXISTS raw_data (" +
                    "row_type INTEGER NOT NULL, " +
                    "did INTEGER NOT NULL, " +
                    "json TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL, " +
                    "PRIMARY KEY (row_type, did))");
        }

        /**
         * Only logs the versions, so raising DB_VERSION would leave the existing table and its
         * rows unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.infoWithCaller("oldVersion[" + oldVersion + "], newVersion[" + newVersion + "]");
        }
    }

    /**
     * Returns null only for a null context. Otherwise it tries up to 10 opens and sleeps 500 ms
     * after each of the first nine failures, blocking the caller for up to 4.5 s. The tenth
     * failure rethrows its SQLiteException instead of returning null.
     */
    public static SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        SQLiteDatabase db = null;
        if (context != null) {
            RawDataDatabaseHelper sqLite = RawDataDatabaseHelper.getInstance(context);

            final int retryCount = 10;
            final int retryInterval = 500;
            for (int i = 0; i < retryCount; i++) {
                try {
                    db = sqLite.getWritableDatabase();  // データベース接続・作成
                    break;
                } catch (SQLiteException e) {
                    DebugLog.logErrorWithException(e);
                    // On the last attempt the exception is rethrown before the sleep, so no time
                    // is wasted after the final failure.
                    if (i == retryCount - 1) {
                        throw e;
                    }
                    SystemClock.sleep(retryInterval);
                    DebugLog.logDebug("getWritableDatabaseWithRetry: retry[" + (i + 1) + "/" + retryCount + "]");
                }
            }
        }
        return db;
    }

    /**
     * No retry and no null check here, unlike the writable path.
     */
    public static SQLiteDatabase getReadableDatabase(Context context) {
        RawDataDatabaseHelper sqLite = RawDataDatabaseHelper.getInstance(context);
        return sqLite.getReadableDatabase();
    }

    /**
     * Writes every entry in one transaction. If setRawJson throws, setTransactionSuccessful is
     * skipped, so endTransaction rolls back the whole batch and the exception propagates after the
     * finally block. Entries with a null jsonText are logged and skipped, and they are not
     * counted.
     */
    public static void saveRawData(Context context, ArrayList<StatusDumpInfo> infos) {
        long start = System.currentTimeMillis();

        int statusCount = 0;
        long jsonSizeSum = 0L;
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);

        if (db == null) {
            return;
        }

        ++Stats.sDBAccessingCount;
        try {
            SQLiteUtil.beginTransactionNonExclusive(db);
            for (StatusDumpInfo info : infos) {
                if (info.jsonText != null) {
                    // row_type 0: Status
                    setRawJson(db, 0, info.id, info.jsonText);
                    // Counts UTF-16 chars from String.length, not stored bytes.
                    jsonSizeSum += info.jsonText.length();
                    ++statusCount;
                } else {
                    DebugLog.errorWithCaller("json is null, status[" + info.id + "]");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Errors from endTransaction are logged and dropped, so the caller gets no signal that
            // the commit failed.
            try {
                db.endTransaction();
            } catch (SQLiteDiskIOException e) {
                // ignore and quit
                DebugLog.logErrorWithException(e);
            } catch (SQLiteException e) {
                // ignore and quit
                DebugLog.logErrorWithException(e);
            }
            Stats.incClosedDBAccessCount();
        }
        DebugLog.logDebugElapsed("realm, saveStatusDumpInfo: [" + statusCount + "records][" + jsonSizeSum + "chars] elapsed[{elapsed}ms]", start);
    }

    /**
     * Joins the ids for an SQL IN list; for example, [3, 17, 42] becomes "3,17,42".
     */
    private static String getCommaSeparatedString(ArrayList<Long> dids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dids.size(); ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(dids.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns the LapTimer report text, or "cannot open db" when the writable handle is null.
     * readableDb is used only to collect the dids still referenced; all reads and deletes on
     * raw_data go through the writable handle.
     */
    public static String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase readableDb) {
        LapTimer lap = new LapTimer();
        HashSet<Long> allUsingDids = RawDataUtil.getAllTabRecordDid(lap, readableDb);
        lap.addLap("get all did from RORawData (with updatedAt cond.)");

        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        if (db == null) {
            return "cannot open db";
        }

        // raw_data に存在するデータを取得
        ArrayList<Long> dids = null;
        ArrayList<Integer> rowTypes = null;
        ++Stats.sDBAccessingCount;
        try {
            String where = "updated_at < ?";
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; for example, at now = 1,000,000,000,000
            // the cutoff is 999,395,200,000.
            final long oneWeekMSec = 1L * 7 * 24 * 60 * 60 * 1000;
            String[] whereArgs = new String[]{String.valueOf(System.currentTimeMillis() - oneWeekMSec)};
            final String sql = "SELECT did, row_type FROM raw_data WHERE " + where;
            Cursor cursor = db.rawQuery(sql, whereArgs);
            int resultRowCount = cursor.getCount();
            // dids stays null when nothing matches, which is what the early return below checks.
            if (resultRowCount > 0) {
                dids = new ArrayList<Long>(resultRowCount);
                rowTypes = new ArrayList<Integer>(resultRowCount);
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    dids.add(cursor.getLong(0));
                    rowTypes.add(cursor.getInt(1));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            lap.addLap("end [" + resultRowCount + "]");

        } finally {
            Stats.incClosedDBAccessCount();
        }
        lap.addLap("got [" + (dids == null ? 0 : dids.size()) + "]");
        if (dids == null) {
            // raw_data が０件
            lap.addLap("no records in raw_data");
            return lap.report("");
        }

        lap.addLap("start check dids (Java)");

        // collect the dids that no tab record refers to
        ArrayList<Long> notRelatedDids = new ArrayList<Long>();
        ArrayList<Integer> notRelatedRowTypes = new ArrayList<Integer>();
        // dids and rowTypes are parallel lists, so index i in both describes the same row.
        for (int i = 0; i < dids.size(); i++) {
            long did = dids.get(i);
            // The match is on did alone. A row of any row_type is kept whenever its did appears in
            // the in-use set.
            if (!allUsingDids.contains(did)) {
                notRelatedDids.add(did);
                notRelatedRowTypes.add(rowTypes.get(i));
            }
        }
        lap.addLap("end count[" + notRelatedDids.size() + "]");

        // remove not related did
        if (notRelatedDids.size() > 0) {
            // delete in chunks
            final int LIMIT = 50;
            ArrayList<Long> chunk = new ArrayList<Long>();
            ArrayList<Integer> chunkRowType = new ArrayList<Integer>();
            for (int i = 0; i < notRelatedDids.size(); ++i){
                chunk.add(notRelatedDids.get(i));
                chunkRowType.add(notRelatedRowTypes.get(i));

                // The check runs after each add, so a chunk is flushed exactly at 50. The leftover
                // rows are flushed after the loop.
                if (chunk.size() >= LIMIT) {
                    doDeleteDidTransaction(db, chunk, chunkRowType, lap);
                    chunk.clear();
                    chunkRowType.clear();
                }
            }
            if (chunk.size() > 0) {
                doDeleteDidTransaction(db, chunk, chunkRowType, lap);
            }

        } else {
            lap.addLap("no matches");
        }
        String log = lap.report("doRemoveOldAndNotRelatedRawData");
        DebugLog.logDebug(log);
        return log;
    }

    /**
     * Builds a WHERE clause such as "(row_type=0 AND did=5) OR (row_type=1 AND did=9)". It inlines
     * the numbers read from the table instead of binding them, which is why whereArgs is null.
     */
    private static void doDeleteDidTransaction(SQLiteDatabase db, ArrayList<Long> dids, ArrayList<Integer> rowTypes, LapTimer lap) {
        try {
            ++Stats.sDBAccessingCount;
            SQLiteUtil.beginTransactionNonExclusive(db);
            StringBuilder where = new StringBuilder();
            for (int i = 0; i < dids.size(); ++i) {
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append("(row_type=").append(rowTypes.get(i)).append(" AND did=").append(dids.get(i)).append(")");
            }
            int deleteCount = db.delete("raw_data",
                    where.toString(),
                    null);
            db.setTransactionSuccessful();
            lap.addLap("deleted[" + deleteCount + "]");
        } finally {
            // Rolls back unless setTransactionSuccessful was reached, so a failed delete removes
            // none of the chunk.
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }
    }

    /**
     * Sets created_at and updated_at to the same instant. Because REPLACE deletes the old row and
     * inserts a new one, an overwrite also resets created_at. It starts no transaction itself;
     * batching depends on the caller's transaction.
     */
    private static void setRawJson(SQLiteDatabase db, int rowType, long did, String json) {
        DebugLog.logDebug("REPLACE raw json [" + rowType + "] [" + did + "]");
        final long nowAt = System.currentTimeMillis();
        db.execSQL("INSERT OR REPLACE INTO raw_data(row_type, did, json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)",
                new Object[] {
                        rowType,
                        did,
                        json,
                        nowAt,
                        nowAt
                });
    }

    /**
     * Stores all DMs in one transaction and returns 0 on every path that returns. An SQLException
     * is logged and skips setTransactionSuccessful, so none of the batch is kept. Other exceptions
     * propagate after the finally block.
     */
    public static int saveDMRawJson(Context context, List<DirectMessage> dms) {
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);

        if (db == null) {
            return 0;
        }

        ++Stats.sDBAccessingCount;
        try {
            SQLiteUtil.beginTransactionNonExclusive(db);

            // raw_data テーブルへの保存
            for (DirectMessage dm : dms) {
                String json = TwitterObjectFactory.getRawJSON(dm);
                // row_type 1: DirectMessage
                setRawJson(db, 1, dm.getId(), json);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
        } finally {
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }
        return 0;
    }

    /**
     * Writes one row without an explicit transaction, so SQLite commits it on its own. Only
     * SQLException is turned into a false return.
     */
    public static boolean saveRawJson(Context context, int rowType, long did, String json) {
        boolean success = true;

        ++Stats.sDBAccessingCount;
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        try {
            // raw_data テーブルへの保存
            setRawJson(db, rowType, did, json);
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
            success = false;
        } finally {
            Stats.incClosedDBAccessCount();
        }

        return success;
    }

    /**
     * Returns the stored JSON, or null when no row has this key. The primary key allows at most
     * one match.
     */
    public static String loadRawJson(Context context, int rowType, long did) {
        DebugLog.logDebug("MyRawDataSQLite.loadRawJson");
        String json = null;
        ++Stats.sDBAccessingCount;
        try {
            SQLiteDatabase db = getReadableDatabase(context);
            String where = "row_type=? AND did=?";
            String[] whereArgs = new String[]{String.valueOf(rowType), String.valueOf(did)};
            final String sql = "SELECT json FROM raw_data WHERE " + where;
            Cursor cursor = db.rawQuery(sql, whereArgs);
            // On an empty cursor moveToFirst just returns false. The count check below keeps
            // getString from reading a missing row.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                json = cursor.getString(0);
            }
            cursor.close();
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return json;
    }

    /**
     * Fills only the map that matches rowType: statusHashMap for 0 and dmHashMap for 1. The other
     * map is never touched. Returns how many rows were parsed and stored. Rows whose JSON fails to
     * parse are logged and left out of the count. Any other rowType counts rows with non-null JSON
     * without parsing them.
     */
    public static int loadRawDataToMap(Context context, int rowType, ArrayList<Long> dids,
                                       HashMap<Long, Status> statusHashMap, HashMap<Long, DirectMessage> dmHashMap) {
        int recordCount = 0;

        ++Stats.sDBAccessingCount;
        try {
            SQLiteDatabase db = getReadableDatabase(context);
            // Only rowType is bound. For example, rowType 1 with dids [7, 8] gives "row_type=? AND
            // did IN (7,8)" with the single argument "1".
            String where = "row_type=? AND did IN (" + getCommaSeparatedString(dids) + ")";
            String[] whereArgs = new String[]{String.valueOf(rowType)};
            final String sql = "SELECT json, did FROM raw_data WHERE " + where;
            Cursor cursor = db.rawQuery(sql, whereArgs);
            cursor.moveToFirst();
            for (int i = 0, n = cursor.getCount(); i < n; ++i) {
                try {
                    String json = cursor.getString(0);
                    long did = cursor.getLong(1);
                    if (json != null) {
                        switch (rowType) {
                            case 0: // Status
                                try {
                                    Status status = TwitterObjectFactory.createStatus(json);
                                    statusHashMap.put(did, status);
                                    recordCount++;
                                } catch (Exception e) {
                                    DebugLog.logErrorWithException(e);
                                }
                                break;
                            case 1: // DM
                                try {
                                    DirectMessage dm = TwitterObjectFactory.createDirectMessage(json);
                                    dmHashMap.put(did, dm);
                                    recordCount++;
                                } catch (Exception e) {
                                    DebugLog.logErrorWithException(e);
                                }
                                break;
                            default:
                                recordCount++;
                                break;
                        }
                    }
                    cursor.moveToNext();
                } catch (OutOfMemoryError e) {
                    DebugLog.logErrorWithException(e);
                    cursor.close();
                    return recordCount;
                }
            }
            cursor.close();
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorWithException(e);
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return recordCount;
    }
}
