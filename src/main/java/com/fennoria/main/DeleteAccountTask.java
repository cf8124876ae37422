/*
 * Removes one account and its tab data. It takes a fresh copy of the account list, drops the first
 * entry whose screen name matches, and saves the remaining list. In one transaction it then
 * deletes every tab_record and account_tab_info row for the account's user id. When the task
 * completes, the app is restarted.
 */
package com.fennoria.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.AccountConfig;
import com.fennoria.TPAccount;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.debug.Stats;
import com.fennoria.util.TPUtil;

import java.util.List;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

public class DeleteAccountTask extends DialogAsyncTask<Void, Void, Void> {
    final TPAccount mAccount;

    /**
     * Held directly, not weakly, because it is also used after the background work to restart.
     */
    final Context mContext;

    public DeleteAccountTask(TPAccount account, Context context) {
        super();
        mAccount = account;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DebugLog.logDebug("DeleteAccountTask: start");
        long startTime = System.currentTimeMillis();

        // 新しいインスタンスでアカウント一覧を取得する
        List<TPAccount> accounts = AccountConfig.getAccountsWithNewInstance(mContext);

        // 該当のアカウントを探して削除する
        for (int i = 0; i < accounts.size(); i++) {
            TPAccount temp = accounts.get(i);
            if (temp.screenName.equals(mAccount.screenName)) {
                accounts.remove(i);// delete!!
                break;
            }
        }

        // 残りのアカウント情報を保存する
        AccountConfig.save(accounts, mContext);

        DebugLog.logDebugElapsed("DeleteAccountTask: accounts deleted. elapsed[{elapsed}ms]", startTime);

        // 該当のアカウントIDに関連したタブを削除する
        Stats.sDBAccessingCount++;
        SQLiteDatabase sdb = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        SQLiteUtil.beginTransactionNonExclusive(sdb);
        // Declared outside the try so the log below can read them; the log is reached only when
        // both deletes succeeded.
        int deletecount_tab_record;
        int deleteCount_account_tab_info;
        try {
            // tab_record
            deletecount_tab_record = sdb.delete("tab_record", "tabid IN (SELECT tabid FROM account_tab_info WHERE account_id=?)", new String[]{"" + mAccount.userId});
            deleteCount_account_tab_info = sdb.delete("account_tab_info", "account_id=?", new String[]{"" + mAccount.userId});
            sdb.setTransactionSuccessful();
        } finally {
            sdb.endTransaction();
            Stats.incClosedDBAccessCount();
        }
        DebugLog.logDebugElapsed("DeleteAccountTask: deleted tab_record[" + deletecount_tab_record + "records], account_tab_info[" +
                deleteCount_account_tab_info + "records] elapsed[{elapsed}ms]", startTime);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // アプリを再起動する
        TPUtil.doRestartAfter1Second(mContext);
    }

}
