/*
 * Stores raw JSON for statuses (row type 0) and direct messages (row type 1) as RORawData rows in
 * a Realm file named db.realm, keyed by a primary key built from the record id and the row type.
 * Every public entry point goes through runWithRealmInstance, which opens a Realm from a cached
 * configuration, runs a callback and then closes the instance. Writers either wrap the callback in
 * executeTransaction or manage their own batched transactions. Failures set a shared-preferences
 * flag through setFallbackToSQLiteFlag. A pruning routine deletes old Realm rows whose ids are
 * absent from the tab data read from SQLite.
 */
package com.fennoria.db.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.debug.Stats;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmException;
import io.realm.log.RealmLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.LapTimer;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;

public class MyRawDataRealm {

    /**
     * Preference key for the value below; MigrateToRealmTask writes that value after its copy
     * finishes.
     */
    static final String KEY_PREFERENCES_REALM_MIGRATION_STATUS = "RealmMigrationStatus";

    static final int REALM_RAW_DATA_MIGRATION_STATUS_SUCCESS = 1;

    // DB version に注意
    private static final long DB_VERSION = 2;

    // RealmConfiguration のキャッシュ
    private static RealmConfiguration myRealmConfiguration = null;
    /**
     * Holds the Context the cached configuration was built for; the weak reference keeps the cache
     * from pinning that Context in memory.
     */
    private static WeakReference<Context> myContextForConfigurationRef = null;

    /**
     * Writes one batch in a single transaction that it opens and commits itself, so the caller
     * must not already be in a transaction. Every entry is stored as row type 0. The return value
     * is the total JSON length in chars, which the shown caller uses only for logging. Each
     * jsonText must be non-null, which saveRawData checks before queuing.
     */
    private static long commitStatusDumpInfo(Realm realm, ArrayList<StatusDumpInfo> statusDumpInfoList) {
        realm.beginTransaction();
        long totalLen = 0;
        for (StatusDumpInfo statusDumpInfo : statusDumpInfoList) {
            final String json = statusDumpInfo.jsonText;
            final long did = statusDumpInfo.id;
            // 0: status
            MyRawDataRealm.setRawJson(realm, 0, did, json);
            totalLen += json.length();
        }
        realm.commitTransaction();
        return totalLen;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static void compactRealmFile(Context context) {
        final RealmConfiguration realmConfig = getRealmConfiguration(context);
        // compactRealm does nothing and returns false while instances of this configuration are
        // open; that result is discarded here.
        Realm.compactRealm(realmConfig);
    }

    /**
     * Packs the row type into the last decimal digit: did 123 with saveType 1 gives 1231. Distinct
     * pairs stay distinct only while saveType is a single digit; the shown callers use 0 and 1.
     */
    private static long createPk(int saveType, long did) {
        // pk は save_type を下一桁とした did
        return did * 10 + saveType;
    }

    public static void deleteRealmFile(Context context) {
        DebugLog.traceWithCaller("deleteRealm");
        try {
            final RealmConfiguration realmConfig = getRealmConfiguration(context);
            // deleteRealm throws IllegalStateException while an instance is open; the exception is
            // logged and the existing file is kept.
            Realm.deleteRealm(realmConfig);
        } catch (IllegalStateException e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * dids and save_types are parallel lists of equal length and must not be empty, since with no
     * conditions the query would match every row. The only caller sends between one and five pairs
     * at a time.
     */
    private static void doDeleteDidTransaction(Realm realm, final ArrayList<Long> dids, final ArrayList<Integer> save_types, final LapTimer lapTimer) {

        final Realm.Transaction doDeleteTransaction = new Realm.Transaction() {
            @Override
            public final void execute(Realm realm) {

                lapTimer.addLap("make Realm query");

                RealmQuery<RORawData> baseQuery = realm.where(RORawData.class);

                for (int i = 0; i < dids.size(); i++) {
                    // PK生成
                    final long did = dids.get(i);
                    final int save_type = save_types.get(i);
                    // WHERE 句
                    if (i > 0) {
                        baseQuery = baseQuery.or();
                    }
                    // Chains one pk equality per pair with or(), so dids [5, 7] with types [0, 1]
                    // become pk == 50 OR pk == 71.
                    baseQuery = baseQuery.equalTo(RORawData.FIELD_PK, createPk(save_type, did));
                }
                lapTimer.addLap("prepared, querying");

                final RealmResults<RORawData> result = baseQuery.findAll();
                lapTimer.addLap("done, start deleting[" + result.size() + "]");
                final int size = result.size();
                // Removes every matched row inside the transaction opened below.
                result.deleteAllFromRealm();
                lapTimer.addLap("done[" + size + "]");
            }
        };

        //
        // execute
        //

        // Start {@link Realm} transaction.
        realm.beginTransaction();

        // The body runs inline inside this transaction. On any Throwable the transaction is
        // cancelled if it is still open, and the throwable is rethrown to the caller.
        try {
            // Execute the transaction.
            doDeleteTransaction.execute(realm);
            realm.commitTransaction();
        } catch (Throwable e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            } else {
                RealmLog.warn("Could not cancel transaction, not currently in a transaction.");
            }
            throw e;
        }
    }

    /**
     * Prunes Realm rows last updated more than a week ago whose did is not in the set returned by
     * RawDataUtil.getAllTabRecordDid, then calls SQLiteUtil.doRemoveRawData on the same db.
     * Returns the lap-timer report text, or null when a RealmException ends the Realm callback
     * early.
     */
    public static String doRemoveOldAndNotRelatedRawData(final Context context, final SQLiteDatabase db) {

        return runWithRealmInstance(context, new RunnableWithRealmInstance<String>() {
            @Override
            public String run(final Realm realm) {

                //
                // まず、TTL以前かつすべてのタブ、Favデータにも含まれないレコードを削除する。
                //
                final LapTimer lapTimer = new LapTimer();

                //
                // 全てのタブデータやDM、いいね一覧データのDIDを取得
                //
                HashSet<Long> allTabRecordDidList = RawDataUtil.getAllTabRecordDid(lapTimer, db);

                lapTimer.addLap("get all did from RORawData (with updatedAt cond.)");

                // UpdatedAtが7日以降のレコードを取得（結果多め想定）
                // TODO foobar 7日(1週間)を 1ヶ月にする
                final long referenceTime = System.currentTimeMillis() - 1000 * 3600 * 24 * 7;
                // Pairs deleted per transaction, which keeps each write transaction and its OR
                // query short.
                final long MAX_TRANSACTION_COUNT = 5;

                // TODO ここで取得結果の件数が多いとGCにより処理落ち発生の恐れあり

                final RealmResults<RORawData> userHomeTLRecords = realm
                        .where(RORawData.class)
                        .lessThan(RORawData.FIELD_UPDATED_AT, referenceTime)
                        .findAll();

                lapTimer.addLap("got [" + userHomeTLRecords.size() + "]");

                //
                // for文で全検索し、どのタブにも含まれないものを削除対象とする
                //

                lapTimer.addLap("start check dids (Java)");
                final ArrayList<Long> deleteDidList = new ArrayList<>();
                final ArrayList<Integer> deleteSaveTypeList = new ArrayList<>();
                for (int i = 0; i < userHomeTLRecords.size(); i++) {
                    final RORawData r = userHomeTLRecords.get(i);
                    long did = r.getDid();
                    // Membership is tested on did alone; the row type plays no part in deciding
                    // whether a record is kept.
                    final boolean isRelatedToAnyTab = allTabRecordDidList.contains(did);
                    if (!isRelatedToAnyTab) {
                        deleteDidList.add(did);
                        deleteSaveTypeList.add(r.getRowType());
                    }
                }
                lapTimer.addLap("end count[" + deleteDidList.size() + "]");
                // Deletion starts only after the scan, so userHomeTLRecords is no longer read
                // while rows are removed. Twelve candidates, for example, are deleted in
                // transactions of 5, 5 and 2.
                if (deleteDidList.size() > 0) {

                    //若干短時間のトランザクション

                    try {
                        ArrayList<Long> curDidList = new ArrayList<>();
                        ArrayList<Integer> curSaveTypeList = new ArrayList<>();

                        for (int i = 0; i < deleteDidList.size(); i++) {

                            curDidList.add(deleteDidList.get(i));
                            curSaveTypeList.add(deleteSaveTypeList.get(i));

                            // Flushes a full chunk; both lists are cleared together so their
                            // indexes stay paired.
                            if (curDidList.size() >= MAX_TRANSACTION_COUNT) {
                                // まとまったら一旦クリアして新規作成
                                doDeleteDidTransaction(realm, curDidList, curSaveTypeList, lapTimer);
                                curDidList.clear();
                                curSaveTypeList.clear();
                            }
                        }

                        // 残りを処理
                        if (curDidList.size() > 0) {
                            doDeleteDidTransaction(realm, curDidList, curSaveTypeList, lapTimer);
                        }
                    } catch (RuntimeException e) {
                        DebugLog.logErrorWithException(e);
                        // Chunks committed before the failure stay deleted. The flag is set and
                        // the exception rethrown; runWithRealmInstance turns a RealmException into
                        // a null result, while other exceptions reach the caller.
                        MyRawDataRealm.setFallbackToSQLiteFlag(context, e);
                        throw e;
                    } catch (Error e) {
                        DebugLog.logErrorWithException(e);
                        MyRawDataRealm.setFallbackToSQLiteFlag(context, e);
                        throw e;
                    }
                } else {
                    lapTimer.addLap("no matches");
                }

                //
                // 削除
                //
                SQLiteUtil.doRemoveRawData(db);
                // Reached only when every Realm delete chunk committed, because a thrown exception
                // skips the SQLite call above and this report.
                lapTimer.addLap("cleared raw_data");

                final String debugMessage = lapTimer.report("doRemoveOldAndNotRelatedRawData");
                DebugLog.logDebug(debugMessage);
                return debugMessage;
            }
        });
    }

    /**
     * Runs logic inside one transaction that is committed on success. On a RuntimeException or
     * Error the fallback flag is set, the transaction is cancelled and the throwable is rethrown.
     * runWithRealmInstance then turns a RealmException into a null result, or sets the flag again
     * and rethrows a RealmError.
     */
    private static <T> T executeTransaction(final Context context, final RunnableWithRealmInstance<T> logic) {
        return runWithRealmInstance(context, new RunnableWithRealmInstance<T>() {
            @Override
            public T run(Realm realm) {
                realm.beginTransaction();
                try {
                    final T result = logic.run(realm);
                    realm.commitTransaction();
                    return result;
                } catch (RuntimeException e1) {
                    MyRawDataRealm.setFallbackToSQLiteFlag(context, e1);
                    realm.cancelTransaction();
                    throw e1;
                } catch (Error e2) {
                    MyRawDataRealm.setFallbackToSQLiteFlag(context, e2);
                    realm.cancelTransaction();
                    throw e2;
                }
            }
        });
    }

    /**
     * Looks up by row type and did rather than by pk; returns the JSON of the first match, or null
     * when no row exists.
     */
    private static String getRawJson(Realm realm, int save_type, long did) {
        final RORawData roRawData = realm
                .where(RORawData.class)
                .equalTo(RORawData.FIELD_ROW_TYPE, save_type)
                .equalTo(RORawData.FIELD_DID, did)
                .findFirst();
        return roRawData == null ? null : roRawData.getJson();
    }

    private static RealmConfiguration getRealmConfiguration(Context context) {
        DebugLog.infoWithCaller("start");

        // The cache is reused only for the very same Context instance; a different or collected
        // Context builds a new configuration that replaces the cached one.
        if (myRealmConfiguration != null && myContextForConfigurationRef != null && myContextForConfigurationRef.get() == context) {
            DebugLog.infoWithCaller("use cached configuration");
            return myRealmConfiguration;
        }

        DebugLog.infoWithCaller("create new configuration");

        final RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name("db.realm");
        builder.schemaVersion(DB_VERSION);

        // configuration をキャッシュ
        myRealmConfiguration = builder.build();
        myContextForConfigurationRef = new WeakReference<>(context);

        return myRealmConfiguration;
    }

    /**
     * Realmデータベースファイルの容量を取得する
     *
     * @param context Context
     * @return バイト数
     */
    @SuppressWarnings("unused")
    public static long getRealmFileSize(Context context) {
        final RealmConfiguration configuration = getRealmConfiguration(context);
        final String databaseFilePath = configuration.getPath();

        final File realmFile = new File(databaseFilePath);
        // File.length() returns 0 when the file does not exist yet, so a store that was never
        // opened reports 0 bytes.
        return realmFile.length();
    }

    private static Realm getRealmInstance(Context context) {
        final RealmConfiguration config = getRealmConfiguration(context);
        return Realm.getInstance(config);
    }

    /**
     * Returns true only when a Realm instance opened and the callback ran. A RealmException yields
     * null and any other Throwable is caught here, and both give false.
     */
    public static boolean isValidDB(Context context) {
        try {
            final Long result = runWithRealmInstance(context,
                    new RunnableWithRealmInstance<Long>() {
                        @Override
                        public Long run(Realm realm) {
                            return (long) 1;
                        }
                    });
            return result != null && result == 1L;
        } catch (Throwable t) {
            DebugLog.logErrorWithException(t);
        }
        return false;
    }

    /**
     * Reads rows of one row type whose did is in dids. Each JSON is parsed into a Status (type 0)
     * or a DirectMessage (type 1) and put into the matching map keyed by did. Returns how many
     * rows with non-null JSON parsed without an exception, or 0 when a RealmException ended the
     * Realm callback.
     */
    public static int loadRawDataToMap(
            final Context context,
            final int save_type,
            final ArrayList<Long> dids,
            final HashMap<Long, Status> statusMap,
            final HashMap<Long, DirectMessage> dmMap) {
        // 件数分取得する

        final Integer result = runWithRealmInstance(context, new RunnableWithRealmInstance<Integer>() {
            @Override
            public Integer run(Realm realm) {
                // get query
                RealmQuery<RORawData> baseQuery = realm
                        .where(RORawData.class)
                        .equalTo(RORawData.FIELD_ROW_TYPE, save_type)
                        .beginGroup();

                // The did conditions sit between beginGroup and endGroup, so the query reads
                // rowType == t AND (did == a OR did == b ...) and the type filter applies to every
                // did.
                for (int i = 0; i < dids.size(); i++) {
                    final long did = dids.get(i);
                    // WHERE 句
                    if (i > 0) {
                        baseQuery = baseQuery.or();
                    }
                    baseQuery = baseQuery.equalTo(RORawData.FIELD_DID, did);
                }

                final RealmResults<RORawData> result = baseQuery.endGroup().findAll();

                final int size = result.size();

                // get (results)
                int successCount = 0;
                for (int i = 0; i < size; i++) {
                    final RORawData r = result.get(i);

                    final String json = r.getJson();
                    final long did = r.getDid();
                    if (json != null) {
                        try {
                            switch (save_type) {
                                case 0: {
                                    // status
                                    final Status status = TwitterObjectFactory.createStatus(json);
                                    statusMap.put(did, status);
                                    break;
                                }
                                case 1: {
                                    // DM
                                    final DirectMessage dm = TwitterObjectFactory.createDirectMessage(json);
                                    dmMap.put(did, dm);
                                    break;
                                }
                            }
                            // Counts any row whose parsing did not throw; for a save_type other
                            // than 0 or 1 no case matches, nothing is stored and the row still
                            // counts.
                            ++successCount;
                        } catch (Exception e) {
                            // ここでは落とさずにログだけに留める
                            DebugLog.logErrorWithException(e);
                        }
                    }
                }
                return successCount;
            }
        });
        if (result == null) {
            return 0;
        } else {
            return result;
        }
    }

    public static String loadRawJson(final Context context, final int saveType, final long did) {
        return MyRawDataRealm.runWithRealmInstance(
                context,
                new RunnableWithRealmInstance<String>() {
                    @Override
                    public String run(Realm realm) {
                        return MyRawDataRealm.getRawJson(realm, saveType, did);
                    }
                });
    }

    /**
     * Opens a Realm from the cached configuration, runs toBeRun and closes the instance in
     * finally, even when the callback throws. A RealmError sets the fallback flag and is rethrown.
     * A RealmException is logged and the method returns null, so callers treat null as failure.
     */
    static <T> T runWithRealmInstance(final Context context, final RunnableWithRealmInstance<T> toBeRun) {
        Realm realm = null;
        try {
            // Incremented before the instance is opened; incRealmAccessCount in the finally block
            // pairs with it on every exit.
            Stats.sRealmAccessingCount++;
            realm = getRealmInstance(context);
            return toBeRun.run(realm);
        } catch (RealmError e2) {
            DebugLog.logError("caught RealmError[" + e2.getClass().getCanonicalName() + "]");
            DebugLog.logError(" reason:[" + e2.getMessage() + "]");

            // とりあえず SQLite を使うように変更
            setFallbackToSQLiteFlag(context, e2);

            // 再スローする（打ち切り）
            DebugLog.logErrorWithException(e2);
            throw e2;
        } catch (RealmException e) {
            // RealmException は無視して処理継続
            DebugLog.logError("caught RealmException[" + e.getClass().getCanonicalName() + "]");
            DebugLog.logError(" reason:[" + e.getMessage() + "]");

            DebugLog.logErrorWithException(e);
        } finally {
            Stats.incRealmAccessCount();

            if (realm != null) {
                realm.close();
            }
        }

        return null;
    }

    /**
     * Saves every message as row type 1 in one transaction. Returns the loop count rather than
     * setRawJson's per-row result, or 0 when a RealmException ended the transaction.
     */
    public static int saveDMRawJson(final Context context, final List<DirectMessage> result) {
        final Integer insertedCount = executeTransaction(context, new RunnableWithRealmInstance<Integer>() {
            @Override
            public Integer run(Realm realm) {
                int count = 0;
                for (DirectMessage dm: result) {
                    // DB保存 (1: DM)
                    final String json = TwitterObjectFactory.getRawJSON(dm);
                    MyRawDataRealm.setRawJson(realm, 1, dm.getId(), json);
                    ++count;
                }

                // 保存した件数を返す
                return count;
            }

        });
        if (insertedCount == null) {
            return 0;
        } else {
            return insertedCount;
        }
    }

    /**
     * Stores the entries in batches of 50, each in its own transaction through
     * commitStatusDumpInfo; entries with null jsonText are logged and skipped. With 120 entries of
     * which 3 are null, 117 are queued and committed as 50, 50 and 17.
     */
    public static void saveRawData(final Context context, final ArrayList<StatusDumpInfo> statusDumpInfoList) {
        MyRawDataRealm.runWithRealmInstance(
                context,
                new RunnableWithRealmInstance<Void>() {
                    @Override
                    public Void run(Realm realm) {
                        long totalLen = 0;

                        final long startTick = System.currentTimeMillis();
                        final int count = statusDumpInfoList.size();

                        // Counts queued non-null entries, not loop passes, so the progress traces
                        // can show fewer than count.
                        int transactionCount = 0;

                        try {
                            final int batchSize = 50;
                            ArrayList<StatusDumpInfo> list = new ArrayList<>(batchSize);

                            for (StatusDumpInfo statusDumpInfo : statusDumpInfoList) {

                                if (statusDumpInfo.jsonText != null) {
                                    list.add(statusDumpInfo);
                                    ++transactionCount;
                                } else {
                                    DebugLog.logError("saveStatusDumpInfo: json is null, status[" + statusDumpInfo.id + "]");
                                }

                                // commit
                                if (list.size() >= batchSize) {
                                    totalLen += commitStatusDumpInfo(realm, list);
                                    list.clear();
                                    DebugLog.traceWithCaller("commit[" + transactionCount + "/" + count + "]");
                                }
                            }

                            // 残りを処理
                            if (list.size() > 0) {
                                totalLen += commitStatusDumpInfo(realm, list);
                            }

                            DebugLog.traceWithCaller("commit[" + count + "/" + count + "]");
                        } catch (RuntimeException e) {
                            // Batches committed before the failure remain stored; the fallback
                            // flag is set and the throwable is rethrown.
                            realm.cancelTransaction();
                            DebugLog.logErrorWithException(e);
                            // とりあえず SQLite を使うように変更
                            MyRawDataRealm.setFallbackToSQLiteFlag(context, e);
                            throw e;
                        } catch (Error e) {
                            realm.cancelTransaction();
                            DebugLog.logErrorWithException(e);
                            // とりあえず SQLite を使うように変更
                            MyRawDataRealm.setFallbackToSQLiteFlag(context, e);
                            throw e;
                        }

                        final String s1 = "realm, saveStatusDumpInfo: [" + transactionCount + "records]" +
                                "[" + totalLen + "chars] elapsed[\t{elapsed}\tms]";
                        DebugLog.logDebugElapsed(s1, startTick);
                        return null;
                    }
                });
    }

    /**
     * A null json is rejected before any Realm is opened. Otherwise returns setRawJson's result,
     * or false when a RealmException made the transaction return null.
     */
    public static boolean saveRawJson(final Context context, final int saveType, final long did, final String json) {
        if (json == null) {
            DebugLog.warnWithCaller("json is null");
            return false;
        }
        final Boolean successful = executeTransaction(context, new RunnableWithRealmInstance<Boolean>() {
            @Override
            public Boolean run(Realm realm) {
                return MyRawDataRealm.setRawJson(realm, saveType, did, json);
            }

        });
        if (successful == null) {
            return false;
        } else {
            return successful;
        }
    }

    /**
     * Sets the RealmOOMDetected preference to true for any throwable passed in, not only memory
     * errors; apply() writes it asynchronously. The message is also checked for "out of memory",
     * ignoring case, only to log an extra error line.
     */
    private static void setFallbackToSQLiteFlag(final Context context, final Throwable e) {
        // setFallbackToSQLiteFlag
        DebugLog.logInfo("setFallbackToSQLiteFlag");
        DebugLog.logInfo(" reason:[" + e.getMessage() + "]");

        final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean("RealmOOMDetected", true);
        ed.apply();

        final String message = e.getMessage();
        if (message != null) {
            // Both sides are upper-cased with Locale.US, so the match does not depend on the
            // device's default locale.
            if (message.toUpperCase(Locale.US).contains("Out of memory".toUpperCase(Locale.US))) {
                // OOM を検出した（ここでOOMってもどうしようもないことが多いけど）
                DebugLog.errorWithCaller("OOM Detected");
            }
        }
    }

    /**
     * Fills every field of an unmanaged or managed object. The pk is always derived from saveType
     * and did, so it matches the value createPk produces for deletes.
     */
    static void setRawDataFields(final RORawData raw, final int saveType, final long did, final String json, final long createdAt, final long updatedAt) {
        raw.setPk(createPk(saveType, did));

        raw.setRowType(saveType);
        raw.setDid(did);
        raw.setJson(json);

        raw.setCreatedAt(createdAt);
        raw.setUpdatedAt(updatedAt);
    }

    /**
     * Must run inside an open transaction. copyToRealmOrUpdate replaces any row with the same pk,
     * so saving the same did and type again overwrites that row and resets both createdAt and
     * updatedAt to the current time. Returns false only on a RealmException.
     */
    private static boolean setRawJson(Realm realm, int save_type, long did, String json) {
        try {
            final RORawData roRawData = new RORawData();

            final long curTime = System.currentTimeMillis();
            MyRawDataRealm.setRawDataFields(roRawData, save_type, did, json, curTime, curTime);

            // set to realm
            realm.copyToRealmOrUpdate(roRawData);

            return true;
        } catch (RealmException e) {
            DebugLog.logErrorWithException(e);
        }
        return false;
    }

    /**
     * Callback that receives an open Realm. runWithRealmInstance closes the instance after run
     * returns, so neither the instance nor managed objects read from it should be kept beyond the
     * call.
     */
    interface RunnableWithRealmInstance<T> {
        T run(Realm realm);
    }
}
