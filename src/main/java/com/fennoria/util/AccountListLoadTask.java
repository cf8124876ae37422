/*
 * Fetches profiles for all stored accounts, then shows a dialog listing each account followed by
 * one add row. Each row shows the screen name, marks the account matching the current screen name
 * as active, and uses the profile image when a profile was fetched. Tapping a row's text dismisses
 * the dialog and reports the chosen account or the add request to the listener. Tapping a row's
 * right icon instead forwards the account, the whole list and the open dialog.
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
import jp.quasatro.util.IconAlertDialogHelper.IconItem.OnIconItemClickListener;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.User;

public class AccountListLoadTask extends AccountUserLoadTask {
    private final String mCurrentScreenName;
    private final AccountListener mListener;
    /**
     * Stored after show() and read by the click handlers to dismiss it; null until the dialog is
     * built.
     */
    private AlertDialogWrapper mCurrentDialog = null;

    public AccountListLoadTask(final Activity activity, String currentScreenName, AccountListener listener) {
        // A null list makes the base class load every stored account, or auto-make one when there
        // are none.
        super(activity, null);
        mListener = listener;
        mCurrentScreenName = currentScreenName;
    }

    private void onItemClick(int which, ArrayList<IconItem> items, List<TPAccount> accounts) {
        // Out-of-range indices are ignored, so no dialog is dismissed and no listener fires.
        if (which < 0 || which >= items.size()) {
            return;
        }

        // アカウント選択ダイアログをクローズする
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }

        // The add row is always appended last, so its index equals accounts.size(); e.g. with two
        // accounts, which == 2 calls onAdd(2) and 0 or 1 selects accounts.get(which).
        if (which == items.size() - 1) {
            // 「追加」選択
            mListener.onAdd(accounts.size());

        } else {
            // アカウント選択
            final TPAccount selected = accounts.get(which);
            mListener.onSelected(selected);
        }
    }

    // アカウント選択ダイアログ
    private void showAccountListDialog(final List<TPAccount> accounts, HashMap<Long, User> userMap, final Activity activity) {
        final BuilderWrapper builder = new BuilderWrapper(activity);
        builder.setTitle(R.string.account_list);
        builder.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.USERS, 32, TPConfig.funcColorConfig));

        final ArrayList<IconItem> items = new ArrayList<IconItem>();

        for (final TPAccount account : accounts) {
            String label = "@" + account.screenName;
            if (account.screenName.equals(mCurrentScreenName)) {
                label += " (active)";
            }

            OnIconItemClickListener l = new OnIconItemClickListener() {

                @Override
                public void onClickRightIcon(int position) {
                    // Passes mCurrentDialog as it is at click time, so the listener decides
                    // whether to dismiss it.
                    mListener.onClickRightIcon(position, account, accounts, mCurrentDialog);
                }

                @Override
                public void onClickText(int which) {
                    onItemClick(which, items, accounts);
                }
            };
            IconItem item = new IconItem(label, MenuItemFactory.createIcon(mActivity, EntypoIcon.USER, 48, 0xFF909090), l, EntypoIcon.NUMBERED_LIST);
            // Looked up by userId; accounts whose profile fetch failed have no entry and keep the
            // grey placeholder icon.
            User profile = userMap.get(account.userId);
            if (profile != null) {
                item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(profile);
                item.rounded = TPConfig.useRoundedThumbnail;
                item.thumbnailSize = 48;
            }

            items.add(item);
        }

        OnIconItemClickListener l = new OnIconItemClickListener() {

            @Override
            public void onClickRightIcon(int position) {
                // The add row's right icon reports a null account, which lets the listener tell it
                // apart from account rows.
                mListener.onClickRightIcon(position, null, accounts, mCurrentDialog);
            }

            @Override
            public void onClickText(int which) {
                onItemClick(which, items, accounts);
            }
        };
        items.add(new IconItem(mActivity.getString(R.string.account_add), MenuItemFactory.createIcon(mActivity, EntypoIcon.ADD_USER, 48, TPConfig.funcColorConfig), l, EntypoIcon.LOGIN));

        // The same listener goes to both the adapter and the builder, so either click source ends
        // in onItemClick.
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
        // A BadTokenException, raised when the window can no longer host a dialog, is logged and
        // not rethrown; the dialog is stored either way.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logErrorWithException(e);
        }
        // クローズ用に保持
        mCurrentDialog = dialog;
    }

    @Override
    protected void onPostExecute(List<TPAccount> accounts, HashMap<Long, User> userMap) {
        showAccountListDialog(accounts, userMap, mActivity);
    }

    public interface AccountListener {
        public void onClickRightIcon(int position, TPAccount account, List<TPAccount> accounts, AlertDialogWrapper dialog);
        public void onSelected(TPAccount account);
        public void onAdd(int accountCount);
    }
}
