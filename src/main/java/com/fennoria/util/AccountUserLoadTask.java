/*
 * Fetches a twitter4j User for each selectable account in doInBackground and passes the accounts
 * with a userId-to-User map to the subclass. Accounts come from the caller, from stored
 * configuration when null, or from an auto-making lookup when the list is empty. Failed lookups
 * are left out of the map, so subclasses must handle missing entries.
 */
package com.fennoria.util;

import android.app.Activity;

import com.fennoria.AccountConfig;
import com.fennoria.AccountLoadTaskUtil;
import com.fennoria.TPAccount;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.DialogAsyncTask;

import twitter4j.Twitter;
import twitter4j.User;

public abstract class AccountUserLoadTask extends DialogAsyncTask<Void, Void, Void> {
    protected final Activity mActivity;
    private List<TPAccount> mSelectableAccounts;
    private final HashMap<Long, User> mUserMap = new HashMap<Long, User>();

    public AccountUserLoadTask(Activity activity, List<TPAccount> selectableAccounts) {
        mActivity = activity;
        if (selectableAccounts == null) {
            mSelectableAccounts = AccountConfig.getAccountsWithNewInstance(activity);
        } else {
            mSelectableAccounts = selectableAccounts;
        }

        // アカウントが無ければ作成する
        if (mSelectableAccounts.size() == 0) {
            mSelectableAccounts = AccountConfig.getAccountsAutoMakeIfNoAccount(mActivity);
        }
    }

    @Override
    protected Void doInBackground(final Void... params_) {
        final Activity activity = mActivity;
        List<TPAccount> accounts = mSelectableAccounts;
        // One client built from the default credentials serves all lookups.
        Twitter twitter = AccountUtil.getTwitterInstance(activity);
        for (TPAccount twitterAccount : accounts) {
            User u = AccountLoadTaskUtil.loadTwitterAccountUser(activity, twitter, twitterAccount.screenName);
            // A null result adds no entry, so the map can be smaller than the account list.
            if (u != null) {
                mUserMap.put(twitterAccount.userId, u);
            }
        }

        return null;
    }

    // このクラス内でのPostExecute処理
    @Override
    protected final void onPostExecute(final Void result) {
        // Final, so subclasses can hook in only through the two-argument overload.
        super.onPostExecute(result);

        // サブクラスの onPostExecute() を呼び出す
        onPostExecute(mSelectableAccounts, mUserMap);
    }

    // サブクラスの onPostExecute()
    protected abstract void onPostExecute(List<TPAccount> accounts, HashMap<Long, User> userMap);
}
