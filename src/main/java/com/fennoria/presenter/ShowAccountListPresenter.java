/*
 * Drives the account management dialogs. show() reads the current screen name from preferences,
 * loads the account list through AccountListLoadTask and reacts to its callbacks. Picking another
 * account switches to it, while picking the active one re-verifies its credentials. The right icon
 * opens a per-account submenu, or, on the add row where the account is null, a confirmation before
 * adding an account. The submenu keeps its menu items and AccountMenuAction values in two
 * index-aligned lists, so a clicked position maps straight to an action. A move dismisses the open
 * list dialog and reopens the list through a new presenter so the new order shows.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ListAdapter;
import android.widget.Toast;

import iconfont.Icon;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.main.DeleteAccountTask;
import com.fennoria.main.VerifyCredentialsTask;
import com.fennoria.util.AccountListLoadTask;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public final class ShowAccountListPresenter {
    /**
     * These are the actions the submenu can offer; the order they appear in the menu is set by
     * showAccountSubMenu, not by the order declared here.
     */
    public enum AccountMenuAction {
        DeleteAccount, VerifyCredentials, MoveDown, MoveUp;
    }

    /**
     * The dialog is titled "@" plus the screen name. Yes starts DeleteAccountTask in parallel, and
     * No has a null listener, so it only closes the dialog.
     */
    private final void showAccountDeleteConfirmDialog(final FennoRiaBase tp, final TPAccount account) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper((Context)tp);
        StringBuilder sb = new StringBuilder();
        sb.append("@");
        sb.append(account.screenName);
        builder.setTitle((CharSequence)sb.toString());
        builder.setMessage(R.string.account_delete_confirm);
        builder.setPositiveButton(R.string.common_yes, new android.content.DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                DebugLog.logDebug("DeleteAccountTask, execute");
                (new DeleteAccountTask(account, (Context)tp)).parallelExecute(new Void[0]);
            }
        });
        builder.setNegativeButton(R.string.common_no, (android.content.DialogInterface.OnClickListener)null);
        builder.create().show();
    }

    /**
     * position is the account's index in accountList and decides which move entries appear.
     * currentDialog is the list dialog, which is dismissed after a re-auth or a move and may be
     * null.
     */
    final void showAccountSubMenu(
            final FennoRiaBase tp,
            final TPAccount account,
            final String currentScreenName,
            final AlertDialogWrapper currentDialog,
            final int position,
            final List<TPAccount> accountList
    ) {
        AlertDialogWrapper.BuilderWrapper dialogBuilder = new AlertDialogWrapper.BuilderWrapper((Context)tp);
        StringBuilder sb = new StringBuilder();
        sb.append("@");
        sb.append(account.screenName);
        dialogBuilder.setTitle((CharSequence)sb.toString());
        dialogBuilder.setIcon((Drawable)MenuItemFactory.createIcon((Context)tp, (Icon)iconfont.EntypoIcon.USER));
        // Each items.add is paired with an actions.add so index i of both lists refers to the same
        // entry; adding to one list without the other would make clicks run the wrong action.
        final List<IconAlertDialogHelper.IconItem> items = (List)(new ArrayList());
        final List actions = (List)(new ArrayList());
        items.add(MenuItemFactory.createMenuItem((Context)tp,R.string.account_delete, (Icon)iconfont.EntypoIcon.ERASE, TPConfig.funcColorTwitterActionDelete));
        actions.add(AccountMenuAction.DeleteAccount);
        // With 3 accounts, position 0 offers Delete and Move down, position 2 offers Delete and
        // Move up, and position 1 offers Delete, Move up and Move down. With a single account only
        // Delete appears, plus re-auth when that account is the active one.
        if( accountList.size() >= 2 )  {  // 一つしかないときは移動しない
            if( position == 0 ) {
                // 先頭のときは下移動しか選択できない
                items.add(MenuItemFactory.createMenuItem((Context)tp, R.string.menu_move_down, (Icon)iconfont.EntypoIcon.DOWN, TPConfig.funcColorConfig));
                actions.add(AccountMenuAction.MoveDown);
            } else if( position == accountList.size() - 1 ) {
                // 末尾のときは上移動しか選択できない
                items.add(MenuItemFactory.createMenuItem((Context)tp, R.string.menu_move_up, (Icon)iconfont.EntypoIcon.UP, TPConfig.funcColorConfig));
                actions.add(AccountMenuAction.MoveUp);

            } else {
                // 上下移動
                items.add(MenuItemFactory.createMenuItem((Context)tp, R.string.menu_move_up, (Icon)iconfont.EntypoIcon.UP, TPConfig.funcColorConfig));
                actions.add(AccountMenuAction.MoveUp);

                items.add(MenuItemFactory.createMenuItem((Context)tp, R.string.menu_move_down, (Icon)iconfont.EntypoIcon.DOWN, TPConfig.funcColorConfig));
                actions.add(AccountMenuAction.MoveDown);
            }
        }
        SharedPreferences pref = TPConfig.getSharedPreferences((Context)tp);
        // The account counts as active when its userId equals the stored "TwitterUserId"; if the
        // key is absent, it is compared with 0.
        if (account.userId == pref.getLong("TwitterUserId", 0L)) {  // アクティブアカウントのみ再認証可能
            items.add(MenuItemFactory.createMenuItem((Context)tp, R.string.account_reauth, (Icon)iconfont.EntypoIcon.LOGIN,TPConfig.funcColorTwitterAction));
            actions.add(AccountMenuAction.VerifyCredentials);
        }
        dialogBuilder.setAdapter((ListAdapter)IconAlertDialogHelper.createAdapter((Context)tp, items), (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Guards the index before it is used to look up actions.
                if (0 <= which && which < items.size()) {
                    AccountMenuAction action = (AccountMenuAction)actions.get(which);

                    switch(action) {
                        case DeleteAccount:
                            // 現在アカウントは消せない
                            if (TextUtils.equals(account.screenName, currentScreenName)) {
                                Toast.makeText((Context)tp, R.string.cannot_delete_current_account, Toast.LENGTH_SHORT).show();
                            } else {
                                ShowAccountListPresenter.this.showAccountDeleteConfirmDialog(tp, account);
                            }
                            break;
                        case VerifyCredentials:
                            DebugLog.logInfo("再認証開始");
                            (new VerifyCredentialsTask((Context)tp, account.userId)).parallelExecute(new Void[0]);
                            // The re-auth runs in the background, and the list dialog is closed
                            // right away.
                            AlertDialogWrapper dialog = currentDialog;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            break;
                        case MoveDown:
                            // position + 1 is always in range here, because Move down is only
                            // offered when the account is not last.
                            AccountUtil.moveAccount((Context)tp, position, position + 1);
                            // The old list dialog is closed and a new presenter reloads the list,
                            // so the user sees the order that moveAccount saved.
                            dialog = currentDialog;
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            (new ShowAccountListPresenter()).show(tp);
                            break;
                        case MoveUp:
                            // position - 1 is always in range here, because Move up is only
                            // offered when position is above 0.
                            AccountUtil.moveAccount((Context)tp, position, position - 1);
                            dialog = currentDialog;
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            (new ShowAccountListPresenter()).show(tp);
                            break;
                    }
                }

            }
        }));
        dialogBuilder.create().show();
    }

    public final void show(final FennoRiaBase tp) {
        SharedPreferences pref = TPConfig.getSharedPreferences((Context)tp);
        // Falls back to "" when no screen name is stored; the value is passed to the load task and
        // later used to block deleting the current account.
        final String currentScreenName = pref.getString("TwitterScreenName", "");
        (new AccountListLoadTask((Activity)tp, currentScreenName, (AccountListLoadTask.AccountListener)(new AccountListLoadTask.AccountListener() {
            public void onSelected(TPAccount account) {
                SharedPreferences pref = TPConfig.getSharedPreferences((Context)tp);
                // Compares with the stored active user id (0 if absent). A different id reboots
                // into that account, and the same id only refreshes its credentials.
                if (account.userId != pref.getLong("TwitterUserId", 0L)) {
                    // 異なるアカウントが選択されたので切り替える
                    tp.rebootAfterChangeAccount(account);
                } else {
                    // 現在と同じアカウントなので認証情報を再取得する
                    DebugLog.logInfo("現在と同じアカウントなので認証情報を再取得する");
                    (new VerifyCredentialsTask((Context)tp, account.userId)).parallelExecute(new Void[0]);
                }
            }

            public void onClickRightIcon(final int position, final TPAccount account, List<TPAccount> accountList, AlertDialogWrapper currentDialog) {
                // A null account marks the add row of the list rather than a real account.
                if (account != null) {
                    // サブメニュー表示
                    ShowAccountListPresenter.this.showAccountSubMenu(tp, account, currentScreenName, currentDialog, position, accountList);
                } else {
                    // プラスの場合はアカウント登録
                    AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper((Context) tp);
                    builder.setMessage((CharSequence) tp.getString(R.string.add_account_without_login_message));
                    builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Passes true to addAccount when isApiLevelModern() holds and false
                            // otherwise, but only after the user confirms with OK.
                            if (TPUtil.isApiLevelModern()) {
                                tp.addAccount(position, true);
                            } else {
                                tp.addAccount(position, false);
                            }
                        }
                    }));
                    builder.setNegativeButton(R.string.common_cancel, (DialogInterface.OnClickListener) null);
                    builder.show();
                }
            }

            public void onAdd(int position) {
                // Adds right away with no confirmation dialog, passing false when
                // isApiLevelModern() holds and true otherwise.
                if (TPUtil.isApiLevelModern()) {
                    tp.addAccount(position, false);
                } else {
                    tp.addAccount(position, true);
                }
            }
        }))).parallelExecute(new Void[0]);
    }
}
