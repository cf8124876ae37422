/*
 * Reads and writes tab_record rows for direct-message tabs. The two readers query the readable
 * database for a pair of tab ids. One returns a single user's thread records ordered by did, and
 * the other returns one summary row per conversation partner; each copies the cursor rows into a
 * presized list. The writer inserts messages inside a transaction on a writable database passed in
 * by the caller, skipping messages already stored. Each method increments the accessing counter
 * and then calls the closed-access counter in a finally block, which keeps the two statistics
 * paired.
 */
package com.fennoria.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.debug.Stats;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;

public class MessageDBUtil {
    public static List<TabRecord> getMessageThread(Context context, long tabid, long targetTabId, long target_user_id, boolean ascending) {
        DebugLog.logDebug("MyDatabaseUtil.getMessageThread");

        SQLiteDatabase rdb = MyDatabaseUtil.DatabaseHelper.getInstance(context).getReadableDatabase();

        ArrayList<TabRecord> records =  new ArrayList<>();
        try {
            Stats.sDBAccessingCount++;
            // The query ends at ORDER BY did so that the direction suffix can be appended.
            String tabSelect = "SELECT rid, row_type, did, updated_at FROM tab_record WHERE tabid IN (?,?) AND target_user_id=? ORDER BY did";
            String order = ascending ? " ASC" : " DESC";
            String sql = tabSelect + order;
            String[] args =  new String[] { String.valueOf(tabid), String.valueOf(targetTabId), String.valueOf(target_user_id)};
            Cursor cursor = rdb.rawQuery(sql, args);
            cursor.moveToFirst();
            int count = cursor.getCount();

            DebugLog.logDebug("MyDatabaseUtil.getMessageThread: [" + tabid + "," + targetTabId + "] count=" + count);

            records.ensureCapacity(count);
            // The loop is bounded by getCount, not by the result of moveToNext, so with zero rows
            // nothing is read even though moveToFirst failed.
            for (int i = 0; i < count; ++i) {
                TabRecord record = new TabRecord();
                record.rid        = cursor.getLong(0);
                record.rowType    = cursor.getInt(1);
                record.did        = cursor.getLong(2);
                record.updatedAt  = cursor.getLong(3);
                records.add(record);
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return records;
    }

    public static List<MessageThreadItem> getMessageThreadList(Context context, long tabid, long targetTabId) {
        DebugLog.logDebug("MyDatabaseUtil.getMessageThreadList");

        SQLiteDatabase rdb = MyDatabaseUtil.DatabaseHelper.getInstance(context).getReadableDatabase();

        ArrayList<MessageThreadItem> records =  new ArrayList<>();
        try {
            Stats.sDBAccessingCount++;

            long start = System.currentTimeMillis();

            // Groups rows by partner user id: max(did) gives the newest message id, and
            // count(DISTINCT did) counts a did that appears under both tab ids only once.
            String tabSelect = "SELECT target_user_id, max(did), count(DISTINCT did) FROM tab_record WHERE tabid IN (?,?) GROUP BY target_user_id";
            String order = " ORDER BY did DESC";
            String sql = tabSelect + order;
            String[] args =  new String[] { String.valueOf(tabid), String.valueOf(targetTabId)};
            Cursor cursor = rdb.rawQuery(sql, args);
            cursor.moveToFirst();
            int count = cursor.getCount();

            DebugLog.logDebug("MyDatabaseUtil.getMessageThreadList: [" + tabid + "," + targetTabId + "] count=" + count);

            records.ensureCapacity(count);
            for (int i = 0; i < count; ++i) {
                MessageThreadItem item = new MessageThreadItem();
                item.dmUserId = cursor.getLong(0);
                item.did      = cursor.getLong(1);
                item.count    = cursor.getInt(2);
                records.add(item);
                cursor.moveToNext();
            }
            cursor.close();

            DebugLog.logDebugElapsed("getMessageThreadList: loaded " + count + "records, elapsed[{elapsed}ms]", start);

        } finally {
            Stats.incClosedDBAccessCount();
        }
        return records;
    }

    /**
     * Returns how many messages were newly inserted; row type 1 is used for both the existence
     * check and the insert.
     */
    public static int saveDMTabRecords(SQLiteDatabase wdb, long tabid, List<DirectMessage> messageList, boolean sender) {
        int count = 0;
        Stats.sDBAccessingCount++;
        try {
            SQLiteUtil.beginTransactionNonExclusive(wdb);

            for (DirectMessage dm : messageList) {

                // DMが存在しなければトランザクション内で挿入
                if (!MyDatabaseUtil.hasTabRecord(wdb, tabid, 1, dm.getId())) {
                    // The stored partner is the sender when sender is true, otherwise the
                    // recipient.
                    MyDatabaseUtil.addTabRecord(wdb, tabid, 1, dm.getId(), sender ? dm.getSenderId() : dm.getRecipientId(), null);
                    ++count;
                }
            }

            // コミット
            wdb.setTransactionSuccessful();

        } finally {
            wdb.endTransaction();
            Stats.incClosedDBAccessCount();
        }

        return count;
    }
}
