/*
 * Loads profiles for a given account list, or for all stored accounts when it is null, and then
 * shows a single-choice account dialog. Each row is labelled with the screen name, marked active
 * when it matches the current one, and uses the fetched profile image when there is one. A row
 * click dismisses the dialog and reports the matching account; this dialog has no add row or
 * right-icon action.
 */
package com.fennoria.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ListAdapter;

import iconfont.EntypoIcon;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.ui.AlertDialogWrapper.BuilderWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.IconAlertDialogHelper.IconItem;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.User;

public class AccountListLoadTaskSimple extends AccountUserLoadTask {
    private final String mCurrentScreenName;
    private final OnAccountSelectedListener mOnAccountSelectedListener;
    private AlertDialogWrapper mCurrentDialog = null;

    public AccountListLoadTaskSimple(final Activity activity, String currentScreenName, List<TPAccount> selectableAccounts, OnAccountSelectedListener listener) {
        // A null or empty list is resolved by the base class before loading.
        super(activity, selectableAccounts);
        mOnAccountSelectedListener = listener;
        mCurrentScreenName = currentScreenName;
    }

    private void onItemClick(int which, ArrayList<IconItem> items, List<TPAccount> accounts) {
        // Rows are built one per account in list order, so the item index equals the account
        // index; out-of-range values return before anything is dismissed.
        if (which < 0 || which >= items.size()) {
            return;
        }

        // アカウント選択ダイアログをクローズする
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }

        // 選択されたアカウントを通知する
        final TPAccount selected = accounts.get(which);
        mOnAccountSelectedListener.onSelected(selected);
    }

    // アカウント選択ダイアログ
    @Override
    protected void onPostExecute(final List<TPAccount> accounts, HashMap<Long, User> userMap) {
        final Activity activity = mActivity;
        final BuilderWrapper builder = new BuilderWrapper(activity);
        builder.setTitle(R.string.account_list);
        builder.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.USERS, 32, TPConfig.funcColorConfig));

        final ArrayList<IconItem> items = new ArrayList<IconItem>();

        for (TPAccount account : accounts) {
            String label = "@" + account.screenName;
            if (account.screenName.equals(mCurrentScreenName)) {
                label += " (active)";
            }

            // Grey placeholder icon, replaced by the profile image only if a User was fetched for
            // this userId.
            IconItem item = new IconItem(label, MenuItemFactory.createIcon(mActivity, EntypoIcon.USER, 48, 0xFF909090));
            User profile = userMap.get(account.userId);
            if (profile != null) {
                item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(profile);
                item.rounded = TPConfig.useRoundedThumbnail;
                item.thumbnailSize = 48;
            }

            items.add(item);
        }

        // Given to both the adapter and the builder, so either click source goes through
        // onItemClick.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onItemClick(which, items, accounts);
            }
        };

        // アダプタを設定してダイアログを表示する
        final ListAdapter adapter = IconAlertDialogHelper.createAdapter(activity, items, clickListener);

        builder.setAdapter(adapter, clickListener);

        AlertDialogWrapper dialog = builder.create();
        // A BadTokenException from a window that can no longer show dialogs is logged;
        // mCurrentDialog is set either way, so a later click still calls dismiss.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logErrorWithException(e);
        }
        // クローズ用に保持
        mCurrentDialog = dialog;
    }

    public interface OnAccountSelectedListener {
        public void onSelected(TPAccount account);
    }
}
