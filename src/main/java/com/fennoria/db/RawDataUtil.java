package com.fennoria.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LruCache;

import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.sqlite.MyRawDataSQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.LapTimer;

import twitter4j.Status;
import twitter4j.DirectMessage;

/**
 * Routes raw tweet and direct-message JSON storage to one of two stores, chosen by
 * DBConfig.useRawDataStoreRealm, and adds helpers over tab_record rows. getDidOfFirstNItem picks
 * the dids around a list position, and loadStatuses loads those ids through loadRawDataToMap into
 * a caller's LRU cache. getAllTabRecordDid gathers every did referenced by any tab.
 */
public class RawDataUtil {
    public static String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase db) {
        // The flag is read on every call rather than cached, so each method picks its store at
        // call time.
        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.doRemoveOldAndNotRelatedRawData(context, db);
        } else {
            return MyRawDataSQLite.doRemoveOldAndNotRelatedRawData(context, db);
        }
    }

    /**
     * Reads did from every tab_record row into a set, so a did used by several tabs appears once.
     * The laps time the scan for the caller's LapTimer.
     */
    public static HashSet<Long> getAllTabRecordDid(LapTimer lapUtil, SQLiteDatabase db) {
        lapUtil.addLap("start gather dids (SQLite)");
        // 全 tab_record レコード
        Cursor queryCursor = db.rawQuery("SELECT did FROM tab_record", null);
        int size = queryCursor.getCount();
        // Sized from the row count to avoid rehashing while filling.
        HashSet<Long> tabRecordSet = new HashSet<Long>(size);
        if (size > 0) {
            queryCursor.moveToFirst();
            for (int i = 0; i < size; i++) {
                tabRecordSet.add(queryCursor.getLong(0));
                queryCursor.moveToNext();
            }
        }
        queryCursor.close();
        lapUtil.addLap("end [" + size + "]");
        return tabRecordSet;
    }

    /**
     * 指定位置以降のデータのうち、row_type が 0 または 1 のものの did を返す
     *
     * @param startPosition 開始位置
     * @return did のリスト (件数が TARGET_ITEM_COUNT を超えた時点で打ち切る)
     */
    public static ArrayList<Long> getDidOfFirstNItem(List<? extends TabRecordBase> dataList, int startPosition) {

        // Only row types 0 and 1 contribute; other rows are passed over but still advance i. The
        // count check runs after adding, so the loop stops once 21 dids are held: 30 type-0
        // records from position 0 give a list of 21.
        ArrayList<Long> dataIdList = new ArrayList<Long>();

        final int TARGET_ITEM_COUNT = 20;

        int listSize = dataList.size();

        int loadTargetCount = 0;
        // A startPosition at or past the list size returns an empty list.
        for (int i = startPosition; i < listSize; i++) {
            TabRecordBase record = dataList.get(i);

            switch (record.getRowType()) {
                case 0:
                case 1:
                    dataIdList.add(record.getDid());
                    loadTargetCount++;
                    break;
            }

            if (loadTargetCount > TARGET_ITEM_COUNT) {
                break;
            }
        }
        return dataIdList;
    }

    /**
     * id データのリストを一括ロード
     *
     * @param context context
     * @param dataIdList did リスト
     * @param retStatusHashmap output Status HashMap
     * @param retDmHashmap output DirectMessage HashMap
     * @return ロードした件数
     */
    public static int loadRawDataToMap(Context context, int rowType, ArrayList<Long> dataIdList,
                                       HashMap<Long, Status> retStatusHashmap,
                                       HashMap<Long, DirectMessage> retDmHashmap) {
        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.loadRawDataToMap(context, rowType, dataIdList,
                    retStatusHashmap, retDmHashmap);
        } else {
            return MyRawDataSQLite.loadRawDataToMap(context, rowType, dataIdList,
                    retStatusHashmap, retDmHashmap);
        }
    }

    public static String loadRawJson(Context context, int rowType, long did) {
        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.loadRawJson(context, rowType, did);
        } else {
            return MyRawDataSQLite.loadRawJson(context, rowType, did);
        }
    }

    /**
     * DBからstatusを読み込む。
     *
     * @param context context
     * @param targetStatusId targetStatusId
     * @param dataIdList dataIdList
     * @param statusCacheMap 読み込んだstatusの格納先
     * @return targetStatusIdにマッチしたステータス。見つからない場合はnull。
     */
    public static Status loadStatuses(
            Context context,
            long targetStatusId, ArrayList<Long> dataIdList, LruCache<Long, Status> statusCacheMap) {

        long start = System.currentTimeMillis();

        HashMap<Long, Status> readStatusMap = new HashMap<Long, Status>(dataIdList.size());

        // Row type 0 requests statuses only; the DM map is null because no direct messages are
        // expected back.
        int readCount = RawDataUtil.loadRawDataToMap(context, 0, dataIdList, readStatusMap, null);

        StringBuilder debugLog = new StringBuilder();

        Status targetStatus = null;

        // statusCacheMap に入れる
        for (Map.Entry<Long, Status> entry : readStatusMap.entrySet()) {
            Long id = entry.getKey();
            Status status = entry.getValue();
            statusCacheMap.put(id, status);

            // id is unboxed to a long here, so the comparison is by value.
            if (id == targetStatusId) {
                targetStatus = status;
            }
        }

        // A missing target is logged with the loaded and requested counts, and null is returned to
        // the caller.
        if (targetStatus == null) {
            DebugLog.warnWithCaller("status not found..."
                    + " loaded[" + readCount + "/" + dataIdList.size() + "]"
                    + ", target[" + targetStatusId + "]");
        }

        debugLog.append("loadStatuses: elapsed[{elapsed}ms], loaded[");
        debugLog.append(readCount);
        debugLog.append("/");
        debugLog.append(dataIdList.size());
        debugLog.append("]");

        DebugLog.logDebugElapsed(debugLog.toString(), start);

        return targetStatus;
    }

    /**
     * Json 保存
     *
     * @param context context
     * @param directMessages directMessages
     */
    public static int saveDMRawJson(Context context, List<DirectMessage> directMessages) {
        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.saveDMRawJson(context, directMessages);
        } else {
            return MyRawDataSQLite.saveDMRawJson(context, directMessages);
        }
    }

    public static void saveRawData(Context context, ArrayList<StatusDumpInfo> dumpList) {
        if (DBConfig.useRawDataStoreRealm) {
            MyRawDataRealm.saveRawData(context, dumpList);
        } else {
            MyRawDataSQLite.saveRawData(context, dumpList);
        }
    }

    /**
     * データからrawJSONを保存
     *
     * @param context context
     * @param rowType 行種別
     * @param id did
     * @param statusJson 生JSONテキスト
     * @return 保存成功時はtrue
     */
    public static boolean saveRawJson(Context context, int rowType, long id, String statusJson) {
        if (DBConfig.useRawDataStoreRealm) {
            return MyRawDataRealm.saveRawJson(context, rowType, id, statusJson);
        } else {
            return MyRawDataSQLite.saveRawJson(context, rowType, id, statusJson);
        }
    }
}
