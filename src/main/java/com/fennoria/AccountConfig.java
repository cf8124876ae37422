/*
 * Keeps the signed-in accounts as one JSON array string in shared preferences and decodes it into
 * TPAccount lists, with a static cache for shared reads. getAccounts builds the list from the
 * default preferences. save writes through TPConfig's preferences and clears the cache, so the
 * next shared read decodes the new string. getAccountsAutoMakeIfNoAccount seeds the list from
 * separate single-account keys when no stored accounts exist.
 */
package com.fennoria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfig {

    private static final String PREF_KEY_ACCOUNT_LIST = "AccountList";

    /**
     * Null until a non-forced load fills it, and null again after each save. The same list object
     * goes to every shared caller, so an add or remove by one caller is seen by all the others.
     */
    private static List<TPAccount> sAccountsCache = null;

    private static List<TPAccount> getAccounts(Context context, boolean forceLoadFromPreference) {

        List<TPAccount> accountList;
        if (forceLoadFromPreference || sAccountsCache == null) {
            // no cache
            accountList = new ArrayList<>();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String jsonString = sp.getString(PREF_KEY_ACCOUNT_LIST, null);

            // JSON として保存されている値(String)を Array にデシリアライズ
            if (jsonString != null) {
                // getString and getLong throw JSONException when a required key is missing, and
                // that ends the loop. Accounts decoded before the bad entry are kept and later
                // ones are lost; for example, a third entry without token leaves two accounts.
                try {
                    JSONArray array = new JSONArray(jsonString);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);

                        TPAccount account = new TPAccount();

                        account.token = jo.getString("token");
                        account.tokenSecret = jo.getString("tokenSecret");
                        account.userId = jo.getLong("userId");
                        account.screenName = jo.getString("screenName");
                        // consumerKey is optional; entries written without it get the fixed
                        // default string.
                        account.consumerKey = jo.optString("consumerKey",
                                "YOUR_TWITTER_CONSUMER_KEY");

                        // フィルタ
                        if (account.userId != 0) {
                            // Entries with userId 0 are dropped here and are also skipped by save,
                            // so such an account never survives a round trip.
                            accountList.add(account);
                        }
                    }

                } catch (JSONException e) {
                    DebugLog.logErrorWithException(e);
                }
            }

            // A forced load therefore never replaces an existing cache, and its list belongs to
            // the caller alone.
            if (!forceLoadFromPreference) {
                // only cache only normal request
                sAccountsCache = accountList;
            }

            DebugLog.logDebug("AccountConfig.getAccounts: no cache[" + accountList.size() + "]");
        } else {
            // return cache
            accountList = sAccountsCache;
        }

        return accountList;
    }

    /**
     * アカウント保存
     */
    public static void save(List<TPAccount> accountList, Context context) {

        DebugLog.logDebug("AccountConfig.save");

        SharedPreferences.Editor editor = TPConfig.getSharedPreferences(context).edit();

        if (editor != null) {
            JSONArray array = new JSONArray();
            for (TPAccount account : accountList) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("token", account.token);
                    jsonObject.put("tokenSecret", account.tokenSecret);
                    jsonObject.put("userId", account.userId);
                    jsonObject.put("screenName", account.screenName);
                    jsonObject.put("consumerKey", account.consumerKey);
                } catch (JSONException e) {
                    DebugLog.logErrorWithException(e);
                }

                // Skipped accounts are left out of the written array, so the stored count can be
                // lower than accountList.size().
                if (account.userId != 0) {
                    array.put(jsonObject);
                }
            }

            // The whole stored list is replaced; an empty list writes an empty array.
            editor.putString(PREF_KEY_ACCOUNT_LIST, array.toString());
            editor.commit();

            // Clearing after the commit makes the next getAccountsShared decode what was just
            // written instead of returning the old list.
            sAccountsCache = null;

            TPConfig.setDataChangedBackupManager(context);

            DebugLog.logDebug("AccountConfig.save: saved " + array.length() + " accounts");
        }
    }

    /**
     * アカウント取得（シェアキャッシュ版）
     */
    public static List<TPAccount> getAccountsShared(Context context) {
        return getAccounts(context, false);
    }

    /**
     * アカウント取得（毎回新規に読み込む）
     */
    public static List<TPAccount> getAccountsWithNewInstance(Context context) {
        return getAccounts(context, true);
    }

    public static List<TPAccount> getAccountsAutoMakeIfNoAccount(final Activity activity) {
        // アカウント列挙
        List<TPAccount> accountList = getAccountsShared(activity);

        if (accountList.size() == 0) {
            // アカウントが１つもないなら、単一アカウント扱いで登録
            SharedPreferences sp = TPConfig.getSharedPreferences(activity);

            TPAccount account = new TPAccount();

            account.token = sp.getString("TwitterToken", "");
            account.tokenSecret = sp.getString("TwitterTokenSecret", "");
            account.userId = sp.getLong("TwitterUserId", 0);
            account.screenName = sp.getString("TwitterScreenName", "");

            // A missing TwitterUserId reads as 0, so nothing is added, but save still runs and
            // writes an empty array. Every later call with no accounts repeats this path.
            if (account.userId != 0) {
                accountList.add(account);
            }

            // save clears the cache, so the list returned is the former cached object rather than
            // a fresh decode.
            save(accountList, activity);
        }

        return accountList;
    }
}
