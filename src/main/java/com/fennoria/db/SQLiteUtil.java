package com.fennoria.db;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import jp.quasatro.util.DebugLog;

/**
 * Small SQLite helpers: a transaction start that depends on the platform version, a whole-table
 * delete, VACUUM, and single-value queries that fall back to a default given by the caller.
 */
public class SQLiteUtil {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void beginTransactionNonExclusive(SQLiteDatabase db) {
        // Before Honeycomb only the exclusive beginTransaction exists, so older devices take that
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive();
        } else {
            db.beginTransaction();
        }
    }

    public static int doRemoveRawData(SQLiteDatabase rawDb) {
        // A null where clause removes every row of raw_data.
        return rawDb.delete("raw_data", null, null);
    }

    public static boolean doVacuum(SQLiteDatabase db) {

        DebugLog.logDebug("MyDatabaseUtil.doVacuum");
        try {
            // A failure is logged, and the method still returns true.
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
        }
        return true;
    }

    /**
     * Reads column 0 of the first row. An empty result and a NULL value both yield defaultValue,
     * so callers cannot tell them apart.
     */
    public static int getIntVal(SQLiteDatabase db, String sql, String[] bindArgs, int defaultValue) {
        int val = defaultValue;
        Cursor cursor = db.rawQuery(sql, bindArgs);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isNull(0)) {
                val = cursor.getInt(0);
            }
        }
        cursor.close();
        return val;
    }

    /**
     * Same rules as getIntVal, for a long result.
     */
    public static long getLongVal(SQLiteDatabase db, String sql, String[] bindArgs, long defaultValue) {
        long val = defaultValue;
        Cursor cursor = db.rawQuery(sql, bindArgs);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isNull(0)) {
                val = cursor.getLong(0);
            }
        }
        cursor.close();
        return val;
    }
}
