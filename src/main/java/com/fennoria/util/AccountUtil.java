/*
 * Static helpers for signed-in accounts: reading the main account id from shared preferences, and
 * building twitter4j clients for the default account, a given account or one chosen by id. They
 * also find an account by user id and save, add or reorder accounts. -1 marks no account
 * throughout; it is returned when no id is stored and selects the default credentials when passed
 * in. Writes go to two places: the current-account keys in shared preferences and the account list
 * saved through AccountConfig.
 */
package com.fennoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.AccountConfig;
import com.fennoria.PaneInfo;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;

import java.util.List;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class AccountUtil {
    public static long getMainAccountId(Context context) {
        SharedPreferences pref = TPConfig.getSharedPreferences(context);
        return getMainAccountId(pref);
    }

    public static long getMainAccountId(SharedPreferences pref) {
        // Returns -1 when the preferences object is null or holds no TwitterUserId.
        long accountId = -1;
        if (pref != null) {
            accountId = pref.getLong("TwitterUserId", -1);
        }
        return accountId;
    }

    public static Twitter getTwitterInstance(final Context context) {
        ConfigurationBuilder cb = OAuthUtil.getTwitterConfigurationBuilder(context);
        // Null when no configuration could be built, so callers must check the result.
        if (cb == null) {
            return null;
        }

        Configuration conf = cb.build();
        return new TwitterFactory(conf).getInstance();
    }

    public static Twitter getTwitterInstance(Context context, TPAccount account) {
        // A null account falls back to the default credentials instead of failing.
        if (account == null) {
            return getTwitterInstance(context);
        }

        // Uses the account's own token, secret and stored consumer key.
        ConfigurationBuilder cb = OAuthUtil.getTwitterConfigurationBuilder(context, account.token, account.tokenSecret, account.consumerKey);
        if (cb == null) {
            return null;
        }

        Configuration conf = cb.build();
        return new TwitterFactory(conf).getInstance();
    }

    public static Twitter getTwitterInstance(Context context, long accountId) {
        // -1 selects the default credentials; any other id must match a stored account, otherwise
        // an error is logged and null is returned.
        if (accountId == -1) {
            // 指定無し→デフォルトアカウント
            DebugLog.logDebug("getTwitterInstance: (default)");
            return getTwitterInstance(context);
        }

        TPAccount account = getAccountByUserId(context, accountId);
        if (account == null) {
            DebugLog.logError("getTwitterInstance: 指定されたアカウントがありませんでした[" + accountId + "]");
            return null;
        }

        DebugLog.logDebug("getTwitterInstance: [" + account.screenName + "][" + accountId + "]");
        return getTwitterInstance(context, account);
    }

    public static long getTabAccountIdOrMainAccountId(Context context, PaneInfo pi) {
        // The pane's own account id wins; -1 means the pane follows the main account.
        long accountId = pi.getAccountId();
        if (accountId != -1) {
            return accountId;
        }
        return getMainAccountId(context);
    }

    public static TPAccount getAccountByUserId(Context context, long id) {
        TPAccount findAccount = null;
        // Returns the first account in the shared list whose userId matches, or null if none does.
        List<TPAccount> accounts = AccountConfig.getAccountsShared(context);
        for (TPAccount account : accounts) {
            if (account.userId == id) {
                findAccount = account;
                DebugLog.logDebug("getAccountByUserId: found[" + findAccount.screenName + "]");

                break;
            }
        }
        return findAccount;
    }

    public static void saveCurrentAccountToSharedPreferences(final Context context, long id, String screenName, String token, String tokenSecret, String consumerKey) {
        DebugLog.logDebug("saveCurrentAccountToSharedPreferences: [" + id + "][" + screenName + "]");

        // アカウント情報を SharedPreferences に保存
        SharedPreferences.Editor pref = TPConfig.getSharedPreferences(context).edit();
        // All five keys are written in one editor; apply() updates memory at once and writes to
        // disk in the background.
        if (pref != null) {
            pref.putString("TwitterToken", token);
            pref.putString("TwitterTokenSecret", tokenSecret);
            pref.putLong("TwitterUserId", id);
            pref.putString("TwitterScreenName", screenName);
            pref.putString("TwitterConsumerKey", consumerKey);
            pref.apply();
        }
    }

    /**
     * Makes the new login the current account, storing the consumer key in use so the client can
     * be rebuilt later. It then merges the login into the saved list: the first entry with the
     * same userId is updated in place, otherwise a new entry is appended, and the whole list is
     * saved.
     */
    public static void addNewAccount(final Context context, long id, String screenName, String token, String tokenSecret) {
        // ConsumerKey も保存しておく
        String consumerKey = OAuthUtil.getCurrentConsumerKey(context);

        // SharedPreferences への保存
        saveCurrentAccountToSharedPreferences(context, id, screenName, token, tokenSecret, consumerKey);

        // アカウントリストに保存
        //  既存アカウントとマージする
        List<TPAccount> accounts = AccountConfig.getAccountsWithNewInstance(context);

        // 既存アカウントについては情報を更新しておく
        boolean updatedExistingAccount = false;
        for (TPAccount account : accounts) {
            if (account.userId == id) {
                account.token = token;
                account.tokenSecret = tokenSecret;
                account.userId = id;
                account.screenName = screenName;
                account.consumerKey = consumerKey;
                updatedExistingAccount = true;
                break;
            }
        }

        if (! updatedExistingAccount) {
            // まだ無いアカウント → 保存対象にする
            TPAccount account = new TPAccount();
            account.token = token;
            account.tokenSecret = tokenSecret;
            account.userId = id;
            account.screenName = screenName;
            account.consumerKey = consumerKey;
            accounts.add(account);
        }
        AccountConfig.save(accounts, context);
    }

    public static void moveAccount(final Context context, final int position, final int newPosition) {
        List<TPAccount> accounts = AccountConfig.getAccountsWithNewInstance(context);
        // Both indices must lie inside the list and differ; otherwise an IllegalArgumentException
        // is thrown before anything is saved.
        if (position < 0 || position >= accounts.size() || newPosition < 0 || newPosition >= accounts.size() || position == newPosition) {
            throw new IllegalArgumentException("invalid position [" + position + "], new[" + newPosition + "], size[" + accounts.size() + "]");
        }

        TPAccount moveAccount = accounts.get(position);

        // Remove and then insert into the shortened list; e.g. [A,B,C] moving 0 to 2 gives [B,C]
        // then [B,C,A], and moving 2 to 0 gives [C,A,B].
        accounts.remove(position);

        accounts.add(newPosition, moveAccount);


        AccountConfig.save(accounts, context);
    }
}
