/*
 * Loads an icon drawable for each selectable account in doInBackground, then gives the account
 * list and a userId-to-drawable map to the subclass. The list comes from the caller, from stored
 * configuration when null, or from an auto-making lookup when empty. The progress dialog opens
 * only when the icon loader signals through publishProgress, and it is closed before the subclass
 * callback runs.
 */
package com.fennoria.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import iconfont.EntypoIcon;
import com.fennoria.AccountConfig;
import com.fennoria.AccountLoadTaskUtil;
import com.fennoria.TPAccount;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.Twitter;

public abstract class AccountDrawableLoadTask extends DialogAsyncTask<Void, Void, Void> {
    protected final Activity mActivity;
    private List<TPAccount> mSelectableAccounts;
    /**
     * Filled in doInBackground and read in onPostExecute; keyed by userId, so two accounts with
     * one id keep the last drawable.
     */
    private final HashMap<Long, Drawable> mUserDrawable = new HashMap<>();
    private final int mIconSizeDip;

    public AccountDrawableLoadTask(Activity activity, List<TPAccount> accounts, int iconSizeDip) {
        mActivity = activity;
        if (accounts == null) {
            mSelectableAccounts = AccountConfig.getAccountsWithNewInstance(activity);
        } else {
            mSelectableAccounts = accounts;
        }
        mIconSizeDip = iconSizeDip;

        // アカウントが無ければ作成する
        if (mSelectableAccounts.size() == 0) {
            mSelectableAccounts = AccountConfig.getAccountsAutoMakeIfNoAccount(mActivity);
        }
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final Activity activity = mActivity;
        List<TPAccount> accounts = mSelectableAccounts;
        // One client built from the default credentials is used for every account's icon lookup.
        Twitter twitter = AccountUtil.getTwitterInstance(activity);
        for (TPAccount twitterAccount : accounts) {
            // The runnable lets the loader fire onProgressUpdate, which opens the dialog on
            // demand; a load that never calls it shows no dialog.
            Drawable drawable = AccountLoadTaskUtil.loadTwitterAccountIconDrawable(activity, twitter, twitterAccount.screenName, mIconSizeDip, new Runnable() {
                @Override
                public void run() {
                    publishProgress();
                }
            });
            // A failed load still gives the account an entry: the generic user icon at the same
            // size.
            if (drawable == null) {
                // 取得に失敗した場合はデフォルト画像とする
                drawable = MenuItemFactory.createIcon(activity, EntypoIcon.USER, mIconSizeDip);
            }

            mUserDrawable.put(twitterAccount.userId, drawable);
        }

        return null;
    }

    // このクラス内でのPostExecute処理
    @Override
    protected final void onPostExecute(final Void result) {
        super.onPostExecute(result);
        // The dialog is closed before the subclass sees the results.
        myCloseProgressDialog();

        // サブクラスの onPostExecute() を呼び出す
        onPostExecute(mSelectableAccounts, mUserDrawable);
    }

    // サブクラスの onPostExecute()
    protected abstract void onPostExecute(List<TPAccount> accounts, HashMap<Long, Drawable> userDrawable);

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        // Only the first progress signal opens the dialog; later ones find mDialog set and do
        // nothing.
        if (mDialog == null) {
            // 遅れて開始
            myShowProgressDialog(mActivity, "Loading...");
        }
    }
}
