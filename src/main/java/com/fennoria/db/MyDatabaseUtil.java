/*
 * Keeps the app's SQLite store in one tabtweets.db file, opened through a process-wide
 * DatabaseHelper singleton. account_tab_info maps an (account, tab key) pair to a tabid and an
 * unread did. tab_record lists each tab's entries, keyed by (tabid, row_type, did). raw_data holds
 * JSON per (row_type, did), and user_info caches users for keyword search. Methods taking a
 * Context fetch the database themselves, and several bracket their work with
 * Stats.sDBAccessingCount and Stats.incClosedDBAccessCount; methods taking a SQLiteDatabase leave
 * opening and transactions to the caller. A tabid from getTabIdOrCreate is the key for the
 * tab_record and unread-pointer calls.
 */
package com.fennoria.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.SystemClock;

import com.fennoria.debug.Stats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.User;

/**
 * データベースアクセスユーティリティ
 */
public class MyDatabaseUtil {

    /**
     * Owns the schema of tabtweets.db at version 4. onCreate builds every table at its newest
     * shape, while onUpgrade applies only the steps an older file lacks, so both paths must end
     * with the same tables and columns.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each new schema
         * step belongs both in onUpgrade and in createTables.
         */
        private final static int DB_VERSION = 4;
        /**
         * Set once by getInstance, so all callers share one helper and the database it opens.
         */
        private static DatabaseHelper sSingleton = null;

        private DatabaseHelper(Context context) {
            super(context, "tabtweets.db", null, DB_VERSION);
        }

        /**
         * Adds the column that addTabRecord writes. It must run once per file, because SQLite
         * rejects ADD COLUMN for a column that already exists.
         */
        private void alterTableTabRecordAddColumnTargetUserId(SQLiteDatabase db) {
            DebugLog.logInfo("ALTER TABLE tab_record ADD COLUMN target_user_id");
            db.execSQL("ALTER TABLE tab_record ADD COLUMN target_user_id INTEGER");
        }

        /**
         * The IF NOT EXISTS clauses let most statements here run on a file that already has some
         * tables. The final ALTER gives fresh files the same target_user_id column as files
         * upgraded to version 4.
         */
        private void createTables(SQLiteDatabase db) {
            DebugLog.logInfo("CREATE TABLE account_tab_info");
            db.execSQL("CREATE TABLE IF NOT EXISTS account_tab_info (" +
                    "tabid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "account_id INTEGER NOT NULL, " +
                    "tab_key TEXT NOT NULL, " +
                    "unread_did INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL " +
                    ")");
            DebugLog.logInfo("CREATE UNIQUE INDEX account_tab_info_uk1");
            // Allows one tab per (account_id, tab_key), the pair getTabId looks up to find an
            // existing tabid.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS account_tab_info_uk1 " +
                    " ON account_tab_info (account_id, tab_key)");

            DebugLog.logInfo("CREATE TABLE tab_record");
            db.execSQL("CREATE TABLE IF NOT EXISTS tab_record (" +
                    "rid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "tabid INTEGER NOT NULL, " +
                    "row_type INTEGER NOT NULL, " +
                    "did INTEGER NOT NULL, " +
                    "record_data TEXT, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL " +
                    ")");
            DebugLog.logInfo("CREATE UNIQUE INDEX tab_record_uk1");
            // A did may appear once per tab and row type; hasTabRecord and the triple-key
            // deleteTabRecord address rows by this same triple.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tab_record_uk1 " +
                    " ON tab_record (tabid, row_type, did)");

            DebugLog.logInfo("CREATE TABLE raw_data");
            // raw_data has no surrogate key: the pair (row_type, did) identifies one stored JSON
            // text.
            db.execSQL("CREATE TABLE IF NOT EXISTS raw_data (" +
                    "row_type INTEGER NOT NULL, " +
                    "did INTEGER NOT NULL, " +
                    "json TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL, " +
                    "PRIMARY KEY (row_type, did)" +
                    ")");
            createUserInfo(db);

            alterTableTabRecordAddColumnTargetUserId(db);
        }

        /**
         * Public and guarded by IF NOT EXISTS, so onUpgrade and addUserInfoForUpdate can rebuild
         * user_info on its own when the table is missing.
         */
        public static void createUserInfo(SQLiteDatabase db) {
            DebugLog.logInfo("CREATE TABLE user_info");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_info (" +
                    "user_id INTEGER PRIMARY KEY NOT NULL, " +
                    "screen_name TEXT NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "profile_url TEXT NOT NULL, " +
                    "last_mentioned_at INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL" +
                    ")");
            DebugLog.logInfo("CREATE INDEX user_info_index");
            // Matches the ORDER BY last_mentioned_at DESC, updated_at DESC used by every
            // getUserInfoList query.
            db.execSQL("CREATE INDEX IF NOT EXISTS user_info_index " +
                    " ON user_info (last_mentioned_at, updated_at)");
        }

        /**
         * Synchronized so concurrent first calls create only one helper. The application context
         * is stored rather than the caller's context, so the singleton does not keep an Activity
         * alive.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (sSingleton == null) {
                sSingleton = new DatabaseHelper(context.getApplicationContext());
            }
            return sSingleton;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.logInfo("DatabaseHelper.onCreate");
            createTables(db);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * Runs steps by version range. Upgrading 1 to 4 creates user_info and then adds
         * target_user_id. Upgrading 3 to 4 only adds the column, since user_info exists from
         * version 2 on.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.logInfo("DatabaseHelper.onUpgrade: oldVersion[" + oldVersion
                    + "], newVersion[" + newVersion + "]");

            if (oldVersion == 1 && newVersion >= 2) {
                createUserInfo(db);
            }

            if (oldVersion <= 3 && newVersion == 4) {
                // version 4 : tab_record.target_user_id
                alterTableTabRecordAddColumnTargetUserId(db);
            }
        }
    }

    /**
     * Collects the ids already in the list so a later search pass can skip users it has already
     * returned.
     */
    private static HashSet<Long> makeUserIdSet(ArrayList<UserInfo> list) {
        HashSet<Long> userIdSet = new HashSet<Long>();
        for (UserInfo info : list) {
            userIdSet.add(info.userId);
        }
        return userIdSet;
    }

    /**
     * Runs one LIKE query with the keyword as its only bind argument and appends rows to infoList.
     * With userIdSet null, every row is added and the SQL LIMIT alone caps the count. With a set,
     * rows whose user_id is in it are skipped, and the loop stops once infoList holds limit
     * entries, counting those from earlier passes.
     */
    private static void myGetUserInfoListByQuery(ArrayList<UserInfo> infoList, SQLiteDatabase db,
                                                 String sql, String patternValueKeyword, int limit,
                                                 HashSet<Long> userIdSet) {
        long start = System.currentTimeMillis();

        Cursor cursor = db.rawQuery(sql, new String[]{patternValueKeyword});
        // moveToFirst runs before the loop and moveToNext ends every iteration, the skip branch
        // included, so the cursor stays in step with i.
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        DebugLog.logDebugElapsed("MyDatabaseUtil.getUserInfoList: [{elapsed}ms] ["
                + patternValueKeyword + "] limit=" + limit + ", count=" + rowCount, start);

        infoList.ensureCapacity(rowCount);
        for (int i = 0; i < rowCount; i++) {
            if (userIdSet != null && infoList.size() >= limit) {
                // 件数上限に達したら終了
                break;
            }
            UserInfo userInfo = new UserInfo();
            // user_id is read first so the duplicate check runs before the other columns are read.
            // Column indexes follow the SELECT order shared by all four queries.
            userInfo.userId = cursor.getLong(0/*user_id*/);

            if (userIdSet != null && userIdSet.contains(userInfo.userId)) {
                // 取得済みのユーザはスキップして次の行へ
                cursor.moveToNext();
                continue;
            }

            userInfo.screenName = cursor.getString(1/*screen_name*/);
            userInfo.name = cursor.getString(2/*name*/);
            userInfo.profileUrl = cursor.getString(3/*profile_url*/);
            userInfo.lastMentionedAt = cursor.getLong(4/*last_mentioned_at*/);
            userInfo.createdAt = cursor.getLong(5/*created_at*/);
            userInfo.updatedAt = cursor.getLong(6/*updated_at*/);

            infoList.add(userInfo);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * 指定tabidのtab_recordレコードを削除する。
     *
     * @param tabid  tabid
     * @param rowType row_type
     * @param did    data_id
     * @return 削除に成功した場合はtrue
     */
    public static boolean deleteTabRecord(final SQLiteDatabase db, long tabid, int rowType, long did) {
        // execSQL returns no row count, so true means the statement ran, not that a row was
        // removed. An SQLException is logged and becomes false.
        try {
            DebugLog.logDebug("DELETE [" + tabid + "][" + rowType + "][" + did + "]");

            db.execSQL("DELETE FROM tab_record WHERE " +
                            "tabid=? AND " +
                            "row_type=? AND " +
                            "did=?",
                    new Object[]{
                            tabid,
                            rowType,
                            did});
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
            return false;
        }
        return true;
    }

    /**
     * 指定tab_record_idのtab_recordレコードを削除する。
     *
     * @param rid    rid
     * @return 削除に成功した場合はtrue
     */
    public static boolean deleteTabRecord(final SQLiteDatabase db, long rid) {
        // Same contract as the triple-key overload, but it addresses the row by its primary key.
        try {
            DebugLog.logDebug("DELETE: rid[" + rid + "]");

            db.execSQL("DELETE FROM tab_record WHERE rid=?",
                    new Object[]{
                            rid});
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
            return false;
        }
        return true;
    }

    /**
     * The first open through the shared helper may run onCreate or onUpgrade before the database
     * is returned.
     */
    public static SQLiteDatabase getReadableDatabase(Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        return dbHelper.getReadableDatabase();
    }

    /**
     * TabIdの取得
     *
     * @param db
     * @param accountId
     * @param tabKey
     * @return 未登録の場合は -1
     */
    public static long getTabId(final SQLiteDatabase db, long accountId, String tabKey) {

        DebugLog.logDebug("MyDatabaseUtil.getTabId");
        // -1 comes back both when no row matches and when tabid is NULL. AUTOINCREMENT ids start
        // at 1, so -1 cannot clash with a real tabid.
        long tabId = SQLiteUtil.getLongVal(db,
                "SELECT tabid FROM account_tab_info WHERE account_id=? AND tab_key=?",
                new String[]{String.valueOf(accountId), tabKey},
                -1L);
        DebugLog.logDebug(" MyDatabaseUtil.getTabId:" + tabId);

        return tabId;
    }

    /**
     * TabIdの取得(未登録時には新規に作成して返す)
     *
     * @param context
     * @param accountId
     * @param tabKey
     * @return -1: 作成失敗
     */
    public static long getTabIdOrCreate(Context context, long accountId, String tabKey) {
        // Goes through the retry helper for a writable database, because a missing tab leads to an
        // insert.
        DebugLog.logDebug("MyDatabaseUtil.getTabIdOrCreate");
        Stats.sDBAccessingCount += 1;
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        long tabid = getTabIdOrCreate(db, accountId, tabKey);
        Stats.incClosedDBAccessCount();
        return tabid;
    }

    /**
     * Looks the tab up first and inserts only on a miss, so repeated calls for one (account_id,
     * tab_key) pair return the same tabid instead of hitting the unique index. The db must be
     * writable.
     */
    public static long getTabIdOrCreate(final SQLiteDatabase db, long accountId, String tabKey) {

        // 登録済みのtabidを取得
        long tabid = MyDatabaseUtil.getTabId(db, accountId, tabKey);
        if (tabid == -1) {
            // 未登録時には新規に作成して追加
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("tab_key", tabKey);
            // A new tab starts with unread_did -1, the same value getUnreadDataId returns when no
            // tab row exists.
            values.put("unread_did", -1);
            long now = System.currentTimeMillis();
            values.put("created_at", now);
            values.put("updated_at", now);

            // insert returns the new row id, which is the tabid, or -1 on failure without
            // throwing; that -1 is the failure value documented above.
            tabid = db.insert("account_tab_info", null, values);
        }
        return tabid;
    }

    /**
     * tab_record の取得
     *
     * @param context
     * @param tabid
     * @param tabKey
     * @param limit
     * @return did の降順に並んだ tab_record のリスト
     */
    public static List<TabRecord> getTabRecordList(Context context, long tabid, String tabKey,
                                                   int limit) {

        DebugLog.logDebug("MyDatabaseUtil.getTabRecordList");

        SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

        ArrayList<TabRecord> statusIdList = new ArrayList<TabRecord>();
        try {
            Stats.sDBAccessingCount += 1;
            // Returns the newest did first, capped at limit. limit is an int placed into the SQL
            // text, while tabid goes in as a bind argument.
            Cursor queryCursor = db.rawQuery(
                    "SELECT rid, row_type, did, record_data, updated_at FROM tab_record " +
                            "WHERE tabid=? " +
                            "ORDER BY did DESC " +
                            "LIMIT " + limit,
                    new String[]{String.valueOf(tabid)}
            );

            // With zero rows the loop never runs, so the result of moveToFirst needs no check.
            queryCursor.moveToFirst();

            // リストへの追加
            int rawDataCount = queryCursor.getCount();
            DebugLog.logDebug("MyDatabaseUtil.getTabRawJson: [" + tabid + "] count=" + rawDataCount);

            statusIdList.ensureCapacity(rawDataCount);
            for (int i = 0; i < rawDataCount; i++) {
                TabRecord tabRecord = new TabRecord();
                tabRecord.rid = queryCursor.getLong(0);             // rid
                tabRecord.rowType = queryCursor.getInt(1);          // row_type
                tabRecord.did = queryCursor.getLong(2);             // did
                tabRecord.data = queryCursor.getString(3);          // record_data

                tabRecord.updatedAt = queryCursor.getLong(4);       // updated_at

                statusIdList.add(tabRecord);

                queryCursor.moveToNext();
            }

            queryCursor.close();
        } finally {
            // Runs whether the query succeeds or throws, matching the increment above so the Stats
            // counters stay paired.
            Stats.incClosedDBAccessCount();
        }
        return statusIdList;
    }

    /**
     * 未読dataIdの取得
     *
     * @param context
     * @param tabid
     * @return -1: データがない場合
     */
    public static long getUnreadDataId(Context context, long tabid) {

        // Stays -1 when no account_tab_info row has this tabid. A tab created by getTabIdOrCreate
        // also stores -1 until setAccountTabUnreadDataId changes it.
        long unreadDataId = -1;

        try {
            Stats.sDBAccessingCount += 1;
            SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

            unreadDataId = SQLiteUtil.getLongVal(db,
                    "SELECT unread_did FROM account_tab_info WHERE tabid=?",
                    new String[]{String.valueOf(tabid)},
                    -1);

            DebugLog.logDebug("MyDatabaseUtil.getUnreadRecordId [" + tabid + "][" + unreadDataId + "]");

        } finally {
            Stats.incClosedDBAccessCount();
        }

        return unreadDataId;
    }

    /**
     * Fills up to limit users in four passes: screen_name prefix, screen_name substring, name
     * prefix, then name substring. Example with keyword "ab" and limit 5: three screen_name prefix
     * matches are taken first. The substring pass then skips those three ids and adds at most two
     * more. The name passes run only while fewer than 5 users are held.
     */
    public static ArrayList<UserInfo> getUserInfoList(Context context, String patternValueKeyword, int limit) {

        DebugLog.logDebug("MyDatabaseUtil.getUserInfoList");

        long start = System.currentTimeMillis();

        SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

        ArrayList<UserInfo> userInfoList = new ArrayList<>();
        try {
            Stats.sDBAccessingCount += 1;
            if (patternValueKeyword == null) {
                // Null becomes empty, so the prefix pattern '' || '%' matches every row and the
                // single pass returns the most recently mentioned users.
                patternValueKeyword = "";
            }

            // 最終メンション日時が最新のものを先頭に、同一のものは最終アップデートが最新のものを先頭に並べる
            // 1. 前方一致の screen_name
            String sql1 = "SELECT user_id, screen_name, name, profile_url, " +
                    "last_mentioned_at, created_at, updated_at " +
                    "FROM user_info " +
                    "WHERE screen_name LIKE ? || '%' " +
                    "ORDER BY last_mentioned_at DESC, updated_at DESC " +
                    "LIMIT " + limit;
            // The list is still empty here, so no skip set is needed and the SQL LIMIT caps this
            // pass.
            myGetUserInfoListByQuery(userInfoList, db, sql1, patternValueKeyword, limit, null);

            // An empty keyword stops after the first pass, since every later pattern would match
            // the same rows again.
            if (patternValueKeyword.length() > 0) {
                HashSet<Long> userIdSet;

                // 2. 中間一致の screen_name
                if (userInfoList.size() < limit) {
                    // Rebuilt before each pass so ids added by the previous pass are excluded too.
                    userIdSet = makeUserIdSet(userInfoList);
                    // ★ SQL インジェクション対策: 直接 ? パターンで pattern を評価する (? で回避する)
                    String sql2 = "SELECT user_id, screen_name, name, profile_url, " +
                            "last_mentioned_at, created_at, updated_at " +
                            "FROM user_info " +
                            "WHERE screen_name LIKE '%' || ? || '%' " +
                            "ORDER BY last_mentioned_at DESC, updated_at DESC " +
                            "LIMIT " + limit;
                    myGetUserInfoListByQuery(userInfoList, db, sql2, patternValueKeyword, limit, userIdSet);
                }

                // 3. 前方一致の name
                if (userInfoList.size() < limit) {
                    userIdSet = makeUserIdSet(userInfoList);
                    // ★ SQL インジェクション対策: 直接 ? パターンで pattern を評価する (? で回避する)
                    String sql3 = "SELECT user_id, screen_name, name, profile_url, " +
                            "last_mentioned_at, created_at, updated_at " +
                            "FROM user_info " +
                            "WHERE name LIKE ? || '%' " +
                            "ORDER BY last_mentioned_at DESC, updated_at DESC " +
                            "LIMIT " + limit;
                    myGetUserInfoListByQuery(userInfoList, db, sql3, patternValueKeyword, limit, userIdSet);
                }

                // 4. 中間一致の name
                if (userInfoList.size() < limit) {
                    userIdSet = makeUserIdSet(userInfoList);
                    // ★ SQL インジェクション対策: 直接 ? パターンで pattern を評価する (? で回避する)
                    String sql4 = "SELECT user_id, screen_name, name, profile_url, " +
                            "last_mentioned_at, created_at, updated_at " +
                            "FROM user_info " +
                            "WHERE name LIKE '%' || ? || '%' " +
                            "ORDER BY last_mentioned_at DESC, updated_at DESC " +
                            "LIMIT " + limit;
                    myGetUserInfoListByQuery(userInfoList, db, sql4, patternValueKeyword, limit, userIdSet);
                }
            }
        } finally {
            Stats.incClosedDBAccessCount();
        }

        DebugLog.logDebugElapsed("MyDatabaseUtil.getUserInfoList: done [{elapsed}ms]", start);
        return userInfoList;
    }

    /**
     * Tries getWritableDatabase up to 10 times, sleeping 500 ms after each of the first nine
     * failures (4.5 s in all), and rethrows the tenth SQLiteException. A null context returns null
     * without any attempt.
     */
    public static SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        if (context != null) {
            final int RETRY_COUNT = 10;
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            for (int i = 0; i < RETRY_COUNT; i++) {
                try {
                    return dbHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    // DB access error
                    DebugLog.logErrorWithException(e);

                    if (i == RETRY_COUNT - 1) {
                        // raise e
                        throw e;
                    }

                    // sleep and retry
                    SystemClock.sleep(500);
                    DebugLog.logDebug("getWritableDatabaseWithRetry: retry[" + (i + 1) + "/" + RETRY_COUNT + "]");
                }
            }
        }
        return null;
    }

    /**
     * 指定tabidのtab_recordレコードが存在するかチェックする
     *
     * @param tabid  指定tabid
     * @param rowType row_type
     * @param did    指定did
     * @return 存在する場合はtrue
     */
    public static boolean hasTabRecord(final SQLiteDatabase db, long tabid, int rowType, long did) {
        // Existence check only: any matching rid gives true, and the unique index on this triple
        // allows at most one.
        Cursor queryCursor = db.rawQuery(
                "SELECT rid FROM tab_record " +
                        "WHERE tabid=? " +
                        "AND row_type=? " +
                        "AND did=?",
                new String[]{String.valueOf(tabid), String.valueOf(rowType), String.valueOf(did)}
        );

        queryCursor.moveToFirst();
        boolean res = queryCursor.getCount() > 0;
        queryCursor.close();

        return res;
    }

    /**
     * Matches the did against tab_record rows of every tab and row type, so a did stored in any
     * tab counts as already read.
     */
    public static boolean isAlreadyReadStatus(Context context, long did) {
        long start = System.currentTimeMillis();

        try {
            Stats.sDBAccessingCount += 1;
            SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);
            int count = SQLiteUtil.getIntVal(db,
                    "SELECT count(rid) FROM tab_record WHERE did == ?",
                    new String[]{String.valueOf(did)},
                    0);

            DebugLog.logDebugElapsed("isAlreadyReadStatus: [" + count + "] elapsed[{elapsed}ms]", start);

            return count != 0;
        } finally {
            Stats.incClosedDBAccessCount();
        }
    }

    /**
     * 指定tabidのtab_recordレコードを追加する。
     *
     * @param db          DB
     * @param tabid       tabid
     * @param rowType     行種別
     * @param did         did
     * @param recordData  recordData
     * @param targetUserId ターゲットユーザ
     * @return 追加に成功した場合はTabRecord、失敗時はnull
     */
    public static TabRecord addTabRecord(final SQLiteDatabase db, long tabid, int rowType, long did,
                                         long targetUserId, String recordData) {
        TabRecord tabRecord = null;
        try {
            ContentValues values = new ContentValues();
            values.put("tabid", tabid);
            values.put("row_type", rowType);
            values.put("did", did);
            values.put("record_data", recordData);
            long now = System.currentTimeMillis();
            values.put("created_at", now);
            values.put("updated_at", now);
            values.put("target_user_id", targetUserId);

            // insert reports a failed write as -1 instead of throwing, so the record built below
            // then carries rid -1. Its updatedAt keeps the default.
            long _rid = db.insert("tab_record", null, values);

            tabRecord = new TabRecord();
            tabRecord.rid = _rid;
            tabRecord.rowType = rowType;
            tabRecord.did = did;
            tabRecord.data = recordData;

        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
        }
        return tabRecord;
    }

    /**
     * INSERT OR REPLACE on the user_id primary key overwrites the whole row, so the caller must
     * pass the timestamps it wants kept. addUserInfoForUpdate reads them first. SQL errors are
     * logged and dropped.
     */
    public static void addUserInfo(
            final SQLiteDatabase db, User user, long mentionedAt, long createdAt, long updatedAt) {
        try {
            // user_info へインサート
            db.execSQL("INSERT OR REPLACE INTO user_info(" +
                            "user_id, screen_name, name, profile_url, " +
                            "last_mentioned_at, created_at, updated_at" +
                            ") VALUES(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            user.getId(),
                            user.getScreenName(),
                            user.getName(),
                            user.getBiggerProfileImageURLHttps(),
                            mentionedAt,
                            createdAt,
                            updatedAt
                    });
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Upserts a user, keeping the stored last_mentioned_at and created_at and setting updated_at
     * to now. A user not yet stored gets last_mentioned_at 0 and created_at now.
     */
    public static void addUserInfoForUpdate(final SQLiteDatabase db, User user, long now) {
        // 既存レコード取得
        long lastMentionedAt = 0;
        long createdAt = now;
        try {
            Cursor cursor = db.rawQuery(
                    "SELECT last_mentioned_at, created_at FROM user_info WHERE user_id=?",
                    new String[]{"" + user.getId()});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // 最終メンション日時
                if (!cursor.isNull(0)) {
                    lastMentionedAt = cursor.getLong(0);
                    createdAt = cursor.getLong(1);
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            // A missing user_info table is rebuilt, and the user is then inserted with the
            // defaults. Any other SQLite error propagates to the caller.
            if (e.getMessage().contains("no such table: user_info")) {
                // テーブルを作り直す
                DebugLog.logInfo("force re-create 'user_info' table");
                DatabaseHelper.createUserInfo(db);
            } else {
                throw e;
            }
        }

        StringBuilder log = new StringBuilder();
        log.append(" saveUserInfo: [");
        log.append(user.getName());
        log.append("][");
        log.append(user.getScreenName());
        log.append("][");
        log.append(lastMentionedAt);
        log.append("]");
        if (createdAt == now) {
            log.append("[new]");
        }
        DebugLog.logDebug(log.toString());

        // 登録/更新
        addUserInfo(db, user, lastMentionedAt, createdAt, now);
    }

    /**
     * 指定tabidの未読状態のdata_idを設定する。
     *
     * @param tabid        対象tabid
     * @param unreadDataId 設定値
     * @return 設定に成功した場合はtrue
     */
    public static boolean setAccountTabUnreadDataId(Context context, long tabid, long unreadDataId) {

        DebugLog.logDebug("MyDatabaseUtil.setAccountTabUnreadDataId [" + tabid + "][" + unreadDataId + "]");
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        try {
            long now = System.currentTimeMillis();
            // Also refreshes updated_at. true means the UPDATE ran, even when no row has this
            // tabid.
            db.execSQL("UPDATE account_tab_info SET " +
                            "unread_did=?, " +
                            "updated_at=? " +
                            "WHERE tabid=?",
                    new Object[]{
                            unreadDataId,
                            now,
                            tabid});
        } catch (SQLException e) {
            DebugLog.logErrorWithException(e);
            return false;
        }
        return true;
    }
}
